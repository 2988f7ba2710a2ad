/*
 * Checks the WeChat mini program reward loader through the methods the host calls, under
 * Robolectric. It uses a local reward server and a WeChat package installed into the package
 * manager. Each test gets a new server, a set-up activity and a Host that records events. loader()
 * builds a type-9 loader around a config object that tests keep and edit between calls. Results
 * are read from four places: Host's event strings, the server's last body, request and reply,
 * WeChat's last launch arguments, and the values RequestUtils stores under "wm" and "lwmt".
 */
package io.dcloud.wxmini.reward;

import static io.dcloud.sdk.core.util.AOLErrorUtil.getErrorMsg;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;
import io.dcloud.sdk.core.util.RequestUtils;
import io.dcloud.sdk.poly.api.Platform;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.RewardServer;
import standin.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WxAdAdapterTest {
    static final String KEY = "0123456789abcdef";
    static final String IV = "fedcba9876543210";
    /**
     * The lowest OpenSDK version these tests install. Installing one less makes load fail with
     * -51003.
     */
    static final int WECHAT_API = 0x25010500;

    private RewardServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    private Host host;
    /**
     * The loader holds this same object, so a later config.put changes what the next load or show
     * uses without calling setConfig again.
     */
    private JSONObject config;

    @Before
    public void setUp() throws Exception {
        server = new RewardServer(KEY, IV, "ad-1");
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        host = new Host();
    }

    @After
    public void tearDown() {
        // setUp starts a new server on a free port for every test, so each one must be stopped
        // here.
        server.close();
    }

    /** A loader for a type-9 slot as the host sets it up, with a reward JSON on the server. */
    private DCBaseAOLLoader loader(String requestType) throws Exception {
        // The user id "a b" and extra "x=1" exercise URL encoding: they reach the mini program
        // query as userId=a+b and extra=x%3D1.
        DCBaseAOLLoader loader = new WxAdAdapter().getAd(activity, new DCloudAOLSlot(9, "a b", "x=1"));
        // miniType 2 is passed on to WeChat as the launch type "2". The tests that need another
        // type put it on this config later.
        config = new JSONObject().put("adpid", "ad-1").put("slotId", "gh_mini").put("path", "pages/reward")
                .put("miniType", 2).put("requestType", requestType).put("end", true);
        loader.setConfig(config);
        // With er set to "0" the request body is sent as plain JSON.
        loader.setPlatform(platform("/load", "/link", "0"), null);
        loader.setVideoAdCallback(host);
        loader.setLoadListener(host);
        return loader;
    }

    /**
     * A null path leaves that key out of the reward JSON. ec always names AES with the test key
     * and iv, while er decides whether the body is encrypted.
     */
    private Platform platform(String loadPath, String linkPath, String er) throws Exception {
        JSONObject reward = new JSONObject();
        if (loadPath != null) {
            reward.put("loadUrl", server.url(loadPath));
        }
        if (linkPath != null) {
            reward.put("url", server.url(linkPath));
        }
        String ec = new JSONObject().put("method", "AES").put("key", KEY).put("iv", IV).toString();
        return new Platform(reward, er, ec);
    }

    /**
     * The message comes from the host SDK's error table, so each test only has to choose the code.
     */
    private static String loadFail(int code) {
        return "loadFail " + code + " " + getErrorMsg(code);
    }

    /** Shows an ad through the OpenSDK and returns its reward dialog. */
    private Dialog shown(DCBaseAOLLoader loader) throws Exception {
        loader.show(activity);
        assertEquals("onShow", host.next());
        // Idling runs whatever show posted to the main looper before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RewardDialog && dialog.isShowing());
        return dialog;
    }

    /**
     * An empty requestType takes the OpenSDK path, which launches through WeChat's provider.
     * WeChat is installed first, so load and show can find it.
     */
    private DCBaseAOLLoader initialised() throws Exception {
        WeChatApp.install(WECHAT_API);
        DCBaseAOLLoader loader = loader("");
        loader.startInit("wx123", "aid");
        return loader;
    }

    @Test
    public void getAdGivesRewardLoaderForType9Only() {
        WxAdAdapter adapter = new WxAdAdapter();
        // "wm" is also the key under which startInit saves the appid, as the next test reads back.
        assertEquals("wm", adapter.getAd(activity, new DCloudAOLSlot(9, null, null)).getType());
        assertNull(adapter.getAd(activity, new DCloudAOLSlot(5, null, null)));
    }

    @Test
    public void initCreatesApiAndSavesAppid() throws Exception {
        WeChatApp.install(WECHAT_API);
        DCBaseAOLLoader loader = loader("");
        // An empty appid is still saved, but load then fails with -51001. The later startInit with
        // "wx123" overwrites it and load succeeds.
        loader.startInit("", "aid");
        assertEquals("", RequestUtils.get(activity, "wm"));
        loader.load();
        assertEquals(loadFail(-51001), host.next());

        loader.startInit("wx123", "aid");
        assertEquals("wx123", RequestUtils.get(activity, "wm"));
        loader.load();
        assertEquals("loadSuccess", host.next());
    }

    @Test
    public void loadThroughOpenSdkReportsEachFailure() throws Exception {
        DCBaseAOLLoader loader = loader("");
        loader.startInit("wx123", "aid");
        // With no WeChat installed the first failure is -51002. Each following step removes one
        // cause to reach the next: an old OpenSDK version gives -51003, an adpid the server
        // rejects gives -1 with its msg, a loadUrl that answers 404 gives -51005, and no loadUrl
        // gives -51004.
        loader.load();
        assertEquals(loadFail(-51002), host.next());

        WeChatApp.install(WECHAT_API - 1);
        loader.load();
        assertEquals(loadFail(-51003), host.next());

        WeChatApp.install(WECHAT_API);
        config.put("adpid", "ad-2");
        loader.load();
        assertEquals("loadFail -1 unknown adpid", host.next());

        loader.setPlatform(platform("/none", null, "0"), null);
        loader.load();
        assertEquals(loadFail(-51005), host.next());

        loader.setPlatform(platform(null, "/link", "0"), null);
        loader.load();
        assertEquals(loadFail(-51004), host.next());
    }

    @Test
    public void loadThroughSchemeNeedsPlatformAndWeChat() throws Exception {
        DCBaseAOLLoader loader = loader("scheme");
        // The scheme path is never given startInit here, yet it still fails with -51002 until
        // WeChat is installed.
        loader.load();
        assertEquals(loadFail(-51002), host.next());

        WeChatApp.install(WECHAT_API);
        loader.load();
        assertEquals("loadSuccess", host.next());
        assertEquals("scheme", server.lastRequest.getString("type"));

        // A null platform leaves no reward URLs and gives the same -51004 as a missing loadUrl.
        loader.setPlatform(null, null);
        loader.load();
        assertEquals(loadFail(-51004), host.next());
    }

    @Test
    public void requestIsEncryptedOnlyWhenErIs1() throws Exception {
        DCBaseAOLLoader loader = initialised();
        // With er set to "1" the body starts with edata=, and the server decrypts it with KEY and
        // IV into lastRequest. With er set to "0", lastBody parses as the JSON itself.
        loader.setPlatform(platform("/load", "/link", "1"), null);
        loader.load();
        assertEquals("loadSuccess", host.next());
        assertTrue(server.lastBody.startsWith("edata="));
        assertEquals("ad-1", server.lastRequest.getString("adpid"));

        loader.setPlatform(platform("/load", "/link", "0"), null);
        loader.load();
        assertEquals("loadSuccess", host.next());
        assertEquals("ad-1", new JSONObject(server.lastBody).getString("adpid"));
    }

    @Test
    public void showThroughOpenSdkLaunchesMiniProgram() throws Exception {
        DCBaseAOLLoader loader = initialised();
        shown(loader);
        // These are the provider's selection args: appid, userName (the slotId), path with query,
        // launch type, then extData.
        String[] launched = WeChatApp.launched;
        assertEquals("wx123", launched[0]);
        assertEquals("gh_mini", launched[1]);
        // The query has a fixed order: it starts with p=a&app=1, carries the encoded userId and
        // extra in between, and ends with the adpid.
        assertTrue(launched[2], launched[2].startsWith("pages/reward?p=a&app=1&"));
        assertTrue(launched[2], launched[2].contains("&userId=a+b&extra=x%3D1&"));
        assertTrue(launched[2], launched[2].endsWith("&adpid=ad-1"));
        assertEquals("2", launched[3]);
        // Showing stores a launch time under "lwmt", which launchTimeReachesNextLoad expects in
        // the following load request.
        assertFalse(RequestUtils.get(activity, "lwmt").isEmpty());

        // miniType 3 is not passed through, so WeChat receives type "0".
        config.put("miniType", 3);
        shown(loader);
        assertEquals("0", WeChatApp.launched[3]);

        // Once WeChat is removed the OpenSDK launch fails, and the -5013 message gets "(2)"
        // appended.
        WeChatApp.uninstall();
        loader.show(activity);
        assertEquals("onShowError -5013 " + getErrorMsg(-5013) + "(2)", host.next());
    }

    @Test
    public void showThroughSchemeOpensServerLink() throws Exception {
        WeChatApp.install(WECHAT_API);
        DCBaseAOLLoader loader = loader("scheme");
        loader.show(activity);
        assertEquals("onShow", host.next());
        assertEquals("pages/reward", server.lastRequest.getString("path"));
        assertTrue(server.lastRequest.getString("ext").contains("&userId=a+b&"));
        // The scheme path opens the server's openlink with an ACTION_VIEW intent rather than the
        // provider, and it still shows the reward dialog.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.lastReply.getJSONObject("data").getString("openlink"), intent.getDataString());
        assertFalse(RequestUtils.get(activity, "lwmt").isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        config.put("adpid", "ad-2");
        loader.show(activity);
        // When the server rejects the adpid, its ret -1 is appended to the -5013 message.
        assertEquals("onShowError -5013 " + getErrorMsg(-5013) + "-1", host.next());

        config.put("adpid", "ad-1");
        // Using /load as the url returns a reply without data.openlink, and the next case has no
        // url at all. Both give -5013 with nothing appended.
        loader.setPlatform(platform("/load", "/load", "0"), null);
        loader.show(activity);
        assertEquals("onShowError -5013 " + getErrorMsg(-5013), host.next());

        loader.setPlatform(platform("/load", null, "0"), null);
        loader.show(activity);
        assertEquals("onShowError -5013 " + getErrorMsg(-5013), host.next());
    }

    @Test
    public void rewardDialogContinuesOrCloses() throws Exception {
        DCBaseAOLLoader loader = initialised();
        Dialog dialog = shown(loader);
        // The dialog is not cancelable, so only its buttons end it. Continue (button1) reports
        // onVideoPlayEnd then onClose; close (button2) reports only onClose, and both dismiss the
        // dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(android.R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(asList("onVideoPlayEnd", "onClose"), host.rest());

        dialog = shown(loader);
        dialog.findViewById(android.R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("onClose"), host.rest());
    }

    @Test
    public void returnFromWeChatClosesAfterAcpt() throws Exception {
        DCBaseAOLLoader loader = initialised();
        // With acpt at 1000 ms, a return from WeChat closes the ad only once that much time has
        // passed since show. With end false, that close reports onClose alone.
        config.put("acpt", 1000).put("end", false);
        Dialog dialog = shown(loader);
        // idleFor advances Robolectric's clock. 500 ms is under acpt, while the 1500 ms after the
        // next show is past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.pause().resume();
        assertTrue(dialog.isShowing());
        assertEquals(Collections.emptyList(), host.rest());

        dialog = shown(loader);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        controller.pause().resume();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("onClose"), host.rest());

        // With acpt at 0, returning does not close the ad even after 1500 ms.
        config.put("acpt", 0);
        dialog = shown(loader);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        controller.pause().resume();
        assertTrue(dialog.isShowing());

        config.put("acpt", 1000);
        // The application's lifecycle callbacks are counted by reflection before show. Destroying
        // the activity must bring the count back, so whatever show registers is removed again.
        List<?> callbacks = ReflectionHelpers.getField(activity.getApplication(), "mActivityLifecycleCallbacks");
        int registered = callbacks.size();
        shown(loader);
        controller.pause().stop().destroy();
        assertEquals(registered, callbacks.size());
    }

    @Test
    public void weChatResultClosesMatchingAdOnce() throws Exception {
        DCBaseAOLLoader loader = initialised();
        Dialog dialog = shown(loader);
        // A result for ad-1 with isEnded set to true dismisses the dialog and reports
        // onVideoPlayEnd then onClose.
        Host.deliverWeChatResult("ad-1", true);
        assertFalse(dialog.isShowing());
        assertEquals(asList("onVideoPlayEnd", "onClose"), host.rest());

        dialog = shown(loader);
        // The ad-2 result does not match the adpid. Even the matching ad-1 result is expected to
        // leave this second show open, because a loader acts on WeChat's result only once.
        Host.deliverWeChatResult("ad-2", true);
        Host.deliverWeChatResult("ad-1", true);
        assertTrue(dialog.isShowing());
        assertEquals(Collections.emptyList(), host.rest());
    }

    @Test
    public void launchTimeReachesNextLoad() throws Exception {
        DCBaseAOLLoader loader = initialised();
        shown(loader);
        // The next load sends the stored lwmt value to the server unchanged.
        loader.load();
        assertEquals("loadSuccess", host.next());
        assertEquals(RequestUtils.get(activity, "lwmt"), server.lastRequest.getString("lwmt"));
    }
}
