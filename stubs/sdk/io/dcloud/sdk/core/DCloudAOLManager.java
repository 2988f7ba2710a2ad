package io.dcloud.sdk.core;

/**
 * Stand-in for the host ad SDK's manager (the host SDK can't be had): only the privacy config type
 * that adapters receive.
 */
public class DCloudAOLManager {
    public static class PrivacyConfig {
    }
}
