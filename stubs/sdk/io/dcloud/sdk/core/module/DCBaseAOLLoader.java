package io.dcloud.sdk.core.module;

import android.app.Activity;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.poly.api.Platform;

import org.json.JSONObject;

/**
 * Stand-in for the host ad SDK's base loader (the host SDK can't be had). The host feeds in the
 * ad's config (setConfig), the video-ad callback and a load listener, then calls startInit, load
 * and show; the loader reads the config through the getters and reports through the callbacks.
 * Config keys: adpid (the DCloud id), slotId, path, miniType, requestType, acpt (ms), end, and
 * params (extra query pairs for the mini program).
 */
public abstract class DCBaseAOLLoader {
    public interface VideoAdCallback {
        void onShow();

        void onShowError(int code, String msg);

        void onClose();

        void onVideoPlayEnd();
    }

    public interface LoadListener {
        void onLoaded();

        void onLoadFailed(int code, String msg);
    }

    private final DCloudAOLSlot slot;
    private final Activity activity;
    private JSONObject config = new JSONObject();
    private VideoAdCallback videoAdCallback;
    private LoadListener loadListener;

    public DCBaseAOLLoader(DCloudAOLSlot slot, Activity activity) {
        this.slot = slot;
        this.activity = activity;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void setVideoAdCallback(VideoAdCallback videoAdCallback) {
        this.videoAdCallback = videoAdCallback;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /** The host's entry to the protected init. */
    public void startInit(String appid, String aid) {
        init(appid, aid);
    }

    public DCloudAOLSlot getSlot() {
        return slot;
    }

    public Activity getActivity() {
        return activity;
    }

    public JSONObject getParams() {
        return config.optJSONObject("params");
    }

    public String getDCloudId() {
        return config.optString("adpid");
    }

    public String getSlotId() {
        return config.optString("slotId");
    }

    public String getPath() {
        return config.optString("path");
    }

    public int getMiniType() {
        return config.optInt("miniType");
    }

    public String getMiniRequestType() {
        return config.optString("requestType");
    }

    public long getAcpt() {
        return config.optLong("acpt");
    }

    public boolean isEnd() {
        return config.optBoolean("end");
    }

    public VideoAdCallback getVideoAdCallback() {
        return videoAdCallback;
    }

    protected void loadSuccess() {
        if (loadListener != null) {
            loadListener.onLoaded();
        }
    }

    protected void loadFail(int code, String msg) {
        if (loadListener != null) {
            loadListener.onLoadFailed(code, msg);
        }
    }

    public abstract void load();

    public abstract void show(Activity activity);

    public abstract void setPlatform(Platform platform, String s);

    protected abstract void init(String appid, String aid);

    public abstract String getType();

    public abstract boolean isValid();

    public abstract void destroy();
}
