package io.dcloud.sdk.core.adapter;

import android.app.Activity;

import io.dcloud.sdk.core.DCloudAOLManager;
import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;

/**
 * Stand-in for the host ad SDK's adapter interface (the host SDK can't be had): the methods an
 * adapter implements so that the host can load it.
 */
public interface IAdAdapter {
    DCBaseAOLLoader getAd(Activity activity, DCloudAOLSlot slot);

    void setPersonalAd(boolean personalAd);

    boolean isSupport();

    String getSDKVersion();

    String getAdapterSDKVersion();

    void updatePrivacyConfig(DCloudAOLManager.PrivacyConfig privacyConfig);
}
