package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the WeChat app on the device (package com.tencent.mm), installed into Robolectric's
 * package manager: signed with the certificate that the OpenSDK checks (read from the SDK at run
 * time), the OpenSDK version it supports in its metaData, a launcher activity, and the provider
 * through which the OpenSDK hands it a mini program launch.
 */
public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";

    /** The selection args of the last mini program launch: appid, userName, path, type, extData. */
    public static volatile String[] launched;

    public static void install(int openSdkVersion) throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        Robolectric.setupContentProvider(SdkProvider.class, "com.tencent.mm.sdk.comm.provider");
        launched = null;
    }

    public static void uninstall() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(PACKAGE);
    }

    public static class SdkProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if ("/launchWXMiniprogram".equals(uri.getPath())) {
                launched = selectionArgs;
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
