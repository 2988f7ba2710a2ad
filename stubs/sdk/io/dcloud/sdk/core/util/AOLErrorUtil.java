package io.dcloud.sdk.core.util;

/**
 * Stand-in for the host ad SDK's error messages (the host SDK can't be had): a message for each
 * code that the adapter reports.
 */
public class AOLErrorUtil {
    public static String getErrorMsg(int code) {
        switch (code) {
            case -51001:
                return "WeChat API not created";
            case -51002:
                return "WeChat not installed";
            case -51003:
                return "WeChat version not supported";
            case -51004:
                return "ad config missing";
            case -51005:
                return "invalid ad server response";
            case -5013:
                return "ad show failed";
            default:
                return "unknown error " + code;
        }
    }
}
