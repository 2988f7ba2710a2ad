package io.dcloud.wxmini.reward;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The host SDK's side of a loader in tests and the example: records and prints each thing the
 * host receives, one line each.
 */
class Host implements DCBaseAOLLoader.VideoAdCallback, DCBaseAOLLoader.LoadListener {
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private int read;

    private void receive(String event) {
        System.out.println("host received: " + event);
        events.add(event);
    }

    /** The next event, running the main looper until it arrives; null after 5 s. */
    String next() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events.size() > read) {
                return events.get(read++);
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The events that arrived since the last read, after the main looper has run. */
    List<String> rest() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rest = new ArrayList<>(events.subList(read, events.size()));
        read = events.size();
        return rest;
    }

    /** Hands WeChat's mini program result to the loaders, as the host's WeChat entry does. */
    static void deliverWeChatResult(String adpid, boolean isEnded) throws Exception {
        Object resp = Class.forName("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram$Resp").newInstance();
        resp.getClass().getField("extMsg").set(resp, new JSONObject().put("isEnded", isEnded).put("adpid", adpid).toString());
        FeatureMessageDispatcher.dispatchMessage(resp);
    }

    @Override
    public void onLoaded() {
        receive("loadSuccess");
    }

    @Override
    public void onLoadFailed(int code, String msg) {
        receive("loadFail " + code + " " + msg);
    }

    @Override
    public void onShow() {
        receive("onShow");
    }

    @Override
    public void onShowError(int code, String msg) {
        receive("onShowError " + code + " " + msg);
    }

    @Override
    public void onClose() {
        receive("onClose");
    }

    @Override
    public void onVideoPlayEnd() {
        receive("onVideoPlayEnd");
    }
}
