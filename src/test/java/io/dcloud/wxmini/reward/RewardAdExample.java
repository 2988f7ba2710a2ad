/*
 * Runs the rewarded-ad flow end to end under Robolectric, printing each event that the host side
 * receives. It uses a local reward server and a WeChat package installed into Robolectric's
 * package manager. For each request type it wires a fresh loader and Host, then loads and shows
 * the ad. It finishes the ad differently on each path: on the opensdk path by dispatching WeChat's
 * result for ad-1, and on the scheme path by returning to the activity and pressing the dialog's
 * continue button.
 */
package io.dcloud.wxmini.reward;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;
import io.dcloud.sdk.poly.api.Platform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.RewardServer;
import standin.WeChatApp;

/**
 * The start: does the host SDK's part for a rewarded ad on both paths, under Robolectric, with the
 * reward server and WeChat app stand-ins, and prints what the host receives.
 * Run: mvn -B test -Dtest=RewardAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardAdExample {
    @Test
    public void showRewardedAd() throws Exception {
        // The same key and iv go to the server and into the ec config. With er set to "1" below,
        // the loader encrypts its request and the server can decrypt it.
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        // Try-with-resources stops the server only after both paths have run.
        try (RewardServer server = new RewardServer(key, iv, "ad-1")) {
            // A single install serves both paths. 0x28000000 is above the 0x25010500 that
            // WxAdAdapterTest uses as the lowest accepted version, so the version check passes.
            WeChatApp.install(0x28000000);
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            for (String requestType : new String[]{"opensdk", "scheme"}) {
                System.out.println("== " + requestType + " path");
                Host host = new Host();
                // Slot type 9 is the type for which getAd returns a loader. The user id and extra
                // are passed on into the mini program query.
                DCBaseAOLLoader loader = new WxAdAdapter().getAd(controller.get(), new DCloudAOLSlot(9, "user 7", "level=3"));
                loader.setConfig(new JSONObject().put("adpid", "ad-1").put("slotId", "gh_mini")
                        .put("path", "pages/reward").put("requestType", requestType).put("end", true));
                JSONObject reward = new JSONObject().put("loadUrl", server.url("/load")).put("url", server.url("/link"));
                String ec = new JSONObject().put("method", "AES").put("key", key).put("iv", iv).toString();
                loader.setPlatform(new Platform(reward, "1", ec), null);
                loader.setVideoAdCallback(host);
                loader.setLoadListener(host);
                // startInit with a non-empty appid must come before load, because an empty appid
                // makes load fail with -51001.
                loader.startInit("wx123", "aid");
                loader.load();
                // The result is not checked here; Host has already printed it. next() waits up to
                // 5 s while running the main looper.
                host.next();
                loader.show(controller.get());
                host.next();
                if ("scheme".equals(requestType)) {
                    // Pausing and resuming the activity acts as the return from WeChat. Idling
                    // then runs the posted main-looper work before the latest dialog's continue
                    // button is clicked.
                    controller.pause().resume();
                    shadowOf(Looper.getMainLooper()).idle();
                    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
                } else {
                    // Dispatching WeChat's result with isEnded set to true for ad-1 is what
                    // finishes the ad on the opensdk path.
                    Host.deliverWeChatResult("ad-1", true);
                }
            }
        }
    }
}
