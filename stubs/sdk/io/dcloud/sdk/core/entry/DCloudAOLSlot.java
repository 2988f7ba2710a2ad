package io.dcloud.sdk.core.entry;

/**
 * Stand-in for the host ad SDK's ad slot (the host SDK can't be had): the slot type, and the user
 * id and extra that the host passes on to the ad.
 */
public class DCloudAOLSlot {
    private final int type;
    private final String userId;
    private final String extra;

    public DCloudAOLSlot(int type, String userId, String extra) {
        this.type = type;
        this.userId = userId;
        this.extra = extra;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra() {
        return extra;
    }
}
