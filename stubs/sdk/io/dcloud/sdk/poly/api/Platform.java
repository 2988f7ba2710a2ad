package io.dcloud.sdk.poly.api;

import org.json.JSONObject;

/**
 * Stand-in for the host ad SDK's platform config (the host SDK can't be had): the reward JSON
 * (loadUrl, url), whether requests are encrypted (er) and how (ec: method, key, iv).
 */
public class Platform {
    private final JSONObject rewardJson;
    private final String er;
    private final String ec;

    public Platform(JSONObject rewardJson, String er, String ec) {
        this.rewardJson = rewardJson;
        this.er = er;
        this.ec = ec;
    }

    public JSONObject getRewardJson() {
        return rewardJson;
    }

    public String getEr() {
        return er;
    }

    public String getEc() {
        return ec;
    }
}
