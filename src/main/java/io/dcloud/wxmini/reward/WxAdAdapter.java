/*
 * Supplies a rewarded ad for slots of type 9 that sends the user into a WeChat mini program
 * instead of playing a video in the app. getMiniRequestType() picks one of two routes. The
 * "scheme" route posts to URLs from the platform's reward JSON and opens the returned openlink
 * with an ACTION_VIEW intent. The other route reaches the WeChat OpenSDK only through reflection,
 * using the wxApi that init creates. After a launch the loader saves the time, may watch for the
 * app returning to the foreground and shows a RewardDialog; the SDK route also registers a
 * message-listener proxy. Whichever of the dialog, the resume check or the mini program's reply
 * acts first reports the end to the video callback.
 */
package io.dcloud.wxmini.reward;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import io.dcloud.sdk.core.DCloudAOLManager;
import io.dcloud.sdk.core.adapter.IAdAdapter;
import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;
import io.dcloud.sdk.core.util.AOLErrorUtil;
import io.dcloud.sdk.core.util.MainHandlerUtil;
import io.dcloud.sdk.core.util.RequestUtils;
import io.dcloud.sdk.poly.api.Platform;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信激励广告
 */
public class WxAdAdapter implements IAdAdapter {
    /**
     * Only slot type 9 gets a loader; every other type returns null, so the caller gets no ad from
     * this adapter.
     */
    @Override
    public DCBaseAOLLoader getAd(Activity activity, DCloudAOLSlot slot) {
        if (slot.getType() == 9) {
            return new WxRewardLoader(slot, activity);
        }
        return null;
    }

    @Override
    public void setPersonalAd(boolean personalAd) {

    }

    @Override
    public boolean isSupport() {
        return true;
    }

    @Override
    public String getSDKVersion() {
        return null;
    }

    @Override
    public String getAdapterSDKVersion() {
        return "";
    }

    @Override
    public void updatePrivacyConfig(DCloudAOLManager.PrivacyConfig privacyConfig) {
    }

    /**
     * Holds state across load, show and closing: platform comes from setPlatform, wxApi from init,
     * extParams and dialog from show, and listenerProxy and unregisterMethod from a successful
     * SDK-route send.
     */
    class WxRewardLoader extends DCBaseAOLLoader {
        /**
         * Rebuilt by buildQueryParams at the start of every show, so its value never carries over
         * between shows.
         */
        private String extParams =  "";
        private Platform platform;
        private Object wxApi;
        /**
         * Both stay null until the SDK route looks up the dispatcher methods; unregisterListener
         * checks unregisterMethod, so earlier calls do nothing.
         */
        private Object listenerProxy;
        private Method unregisterMethod;

        private RewardDialog dialog;

        public WxRewardLoader(DCloudAOLSlot slot, Activity activity) {
            super(slot, activity);
        }
        /**
         * Starts from getParams() or a new object, adds p=a, app=1, the URL-encoded device id, the
         * user id and extra when non-empty, the oaid and adpid, then joins every key=value with
         * "&". Each optional lookup has its own catch, so a failure drops only that key. Since put
         * overwrites, a same-named key from getParams() is replaced. Example: userId "u 1" is
         * stored as "u+1", because URLEncoder turns a space into "+".
         */
        private void buildQueryParams() {
            JSONObject params = getParams();
            if (params == null) {
                params = new JSONObject();
            }
            try {
                params.put("p", "a");
                params.put("app", 1);
                try {
                    // Encoding keeps an "&" or "=" inside the value from splitting the joined
                    // query string.
                    params.put("did", URLEncoder.encode(RequestUtils.getDid(getActivity()), "UTF-8"));
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(getSlot().getUserId())) {
                    try {
                        params.put("userId", URLEncoder.encode(getSlot().getUserId(), "UTF-8"));
                    } catch (Exception e) {
                    }
                }
                if (!TextUtils.isEmpty(getSlot().getExtra())) {
                    try {
                        params.put("extra", URLEncoder.encode(getSlot().getExtra(), "UTF-8"));
                    } catch (Exception e) {
                    }
                }
                try {
                    // Unlike did, userId and extra, the oaid is put without URL encoding.
                    params.put("oaid", RequestUtils.getOid(getActivity()));
                } catch (Exception e) {
                }
                params.put("adpid", getDCloudId());
            } catch (Exception e) {
            }
            // Values are read back with optString, so app=1 becomes the text "1". The key order
            // follows JSONObject's iteration, giving a string such as
            // "p=a&app=1&did=...&adpid=...".
            Iterator<String> keys = params.keys();
            List<String> list = new ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = params.optString(key);
                list.add(key + "=" + value);
            }
            extParams = TextUtils.join("&", list);
        }

        /**
         * Only decides whether loading may go ahead; on the success path requestRewardUrl reports
         * loadSuccess or loadFail later, from a posted task.
         */
        @Override
        public void load() {
            // The scheme route needs platform, because requestRewardUrl reads the reward JSON and
            // encryption settings from it.
            if ("scheme".equalsIgnoreCase(getMiniRequestType())) {
                if (platform == null) {
                    loadFail(-51004, AOLErrorUtil.getErrorMsg(-51004));
                    return;
                }
                // A null launch intent for the package is treated as WeChat not installed.
                boolean hasWx = getActivity().getPackageManager().getLaunchIntentForPackage("com.tencent.mm")!=null;
                if (hasWx) {
                    requestRewardUrl();
                } else {
                    // 未安装微信
                    loadFail(-51002, AOLErrorUtil.getErrorMsg(-51002));
                }

            } else {
                if (wxApi != null) {
                    try {
                        // The IWXAPI methods are called by reflection, so a missing OpenSDK class
                        // or any invoke failure lands in the catch and reports -51001, the same
                        // code as a wxApi that was never created.
                        if ((boolean) Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI").getMethod("isWXAppInstalled").invoke(wxApi)) {
                            //已安装微信

                            int wxSdkVersion = (int) Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI").getMethod("getWXAppSupportAPI").invoke(wxApi);
                            // The supported-API value from the app is compared with a fixed
                            // threshold; anything lower fails with -51003.
                            if (wxSdkVersion >= 0x25010500) {
                                requestRewardUrl();
                            } else {
                                // 不支持的微信版本
                                loadFail(-51003, AOLErrorUtil.getErrorMsg(-51003));
                            }

                        } else {
                            // 未安装微信
                            loadFail(-51002, AOLErrorUtil.getErrorMsg(-51002));
                        }

                    } catch (Exception e) {
                        loadFail(-51001, AOLErrorUtil.getErrorMsg(-51001));
                    }
                } else {
                    // 微信API未创建
                    loadFail(-51001, AOLErrorUtil.getErrorMsg(-51001));
                }
            }
        }

        /**
         * Sends p, did, oaid, adpid, the request type, the last launch time "lwmt" saved by show,
         * and mc, passed through encryptData, to the reward JSON's loadUrl. A missing or empty
         * loadUrl fails with -51004 without any request. Only ret 0 in the reply means success; a
         * non-zero ret is passed on as the error code with the reply's msg; an empty body or
         * unreadable JSON gives -51005.
         */
        private void requestRewardUrl() {
            JSONObject jsonParam = new JSONObject();
            // A JSONException stops the later puts, but the request is still sent with the keys
            // already added.
            try {
                jsonParam.put("p", "a");
                try {
                    jsonParam.put("did", RequestUtils.getDid(getActivity()));
                } catch (Exception e) {
                }
                try {
                    jsonParam.put("oaid", RequestUtils.getOid(getActivity()));
                } catch (Exception e) {
                }
                jsonParam.put("adpid", getDCloudId());
                jsonParam.put("type", getMiniRequestType());
                // show stores "lwmt" after each launch, so the first load sends whatever
                // RequestUtils.get returns before anything was saved.
                jsonParam.put("lwmt", RequestUtils.get(getActivity(), "lwmt"));
                jsonParam.put("mc", RequestUtils.mc(getActivity()));
            } catch (JSONException e) {

            }
            String data = encryptData(jsonParam.toString());
            JSONObject rewardJson = platform.getRewardJson();
            if (rewardJson != null && rewardJson.has("loadUrl")) {
                String url = rewardJson.optString("loadUrl");
                if (TextUtils.isEmpty(url)) {
                    loadFail(-51004, AOLErrorUtil.getErrorMsg(-51004));
                    return;
                }
                // The post runs in the runnable given to RequestUtils.postMessage, so load returns
                // before the result is known.
                RequestUtils.postMessage(() ->{
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                    byte[] response = RequestUtils.httpPost(url, data, headers);
                    if (response != null && response.length > 0) {
                        try {
                            JSONObject result = new JSONObject(new String(response));
                            // getInt throws when "ret" is missing, and that case is reported as
                            // -51005 rather than as a server code.
                            if (result.getInt("ret") == 0) {
                                loadSuccess();
                            } else {
                                loadFail(result.optInt("ret", -1), result.optString("msg"));
                            }
                        } catch (JSONException e) {
                            loadFail(-51005, AOLErrorUtil.getErrorMsg(-51005));
                        }
                    } else {
                        loadFail(-51005, AOLErrorUtil.getErrorMsg(-51005));
                    }
                });
            } else {
                loadFail(-51004, AOLErrorUtil.getErrorMsg(-51004));
            }
        }

        /**
         * Changes the body only when platform.getEr() is "1": the JSON from getEc() supplies key
         * and iv to RequestUtils.getPost, and the result is URL-encoded and sent as the form field
         * "edata=...". Otherwise, or if any step in the try throws, the input is returned
         * unchanged and posted as is. If only the URL encoding fails, the unencoded result is
         * still used.
         */
        private String encryptData(String edata) {
            if("1".equals(platform.getEr())) {
                try {
                    JSONObject ec = new JSONObject(platform.getEc());
                    String post = RequestUtils.getPost(edata, ec.optString("key"), ec.optString("iv"));
                    try {
                        post = URLEncoder.encode(post, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    edata = "edata=" + post;
                } catch (Exception e) {
                }
            }
            return edata;
        }

        /**
         * Set from the scheme reply just before posting the main-thread runnable that reads it.
         */
        private String openLink;
        /**
         * Rebuilds extParams, then branches. The scheme route always returns early and reports
         * only through its posted runnable; only the SDK route reaches the sendSuccess block at
         * the end.
         */
        @Override
        public void show(Activity activity) {
            buildQueryParams();
            boolean sendSuccess = false;
            if ("scheme".equalsIgnoreCase(getMiniRequestType())) {
                // JSON text with adpid, the ext query string and path, built by string
                // concatenation rather than JSONObject.
                String edata = "{\"adpid\":\""+getDCloudId()+"\",\"ext\":\""+ extParams +"\",\"path\":\""+ getPath() +"\"}";
                String data = encryptData(edata);
                JSONObject rewardJson = platform.getRewardJson();
                // Needs a reward JSON with a non-empty "url"; if not, control falls through to the
                // onShowError -5013 below.
                if (rewardJson != null && rewardJson.has("url")) {
                    String url = rewardJson.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        RequestUtils.postMessage(() -> {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                            byte[] response = RequestUtils.httpPost(url, data, headers);
                            if (response != null && response.length > 0) {
                                try {
                                    JSONObject result = new JSONObject(new String(response));
                                    // Only ret 0 with a non-empty data.openlink opens anything.
                                    // Ret 0 without an openlink, a non-zero ret, unreadable JSON
                                    // and an empty body each report onShowError -5013.
                                    if (result.getInt("ret") == 0) {
                                        JSONObject openInfo = result.optJSONObject("data");
                                        String openUrl = "";
                                        if (openInfo != null && openInfo.has("openlink")) {
                                            openUrl = openInfo.optString("openlink");
                                        }
                                        if (!TextUtils.isEmpty(openUrl)) {
                                            openLink = openUrl;
                                            // startActivity and the dialog run on the main
                                            // handler; after the link opens, the same bookkeeping
                                            // as the SDK route follows: resume watch, saved lwmt
                                            // time, onShow and the close dialog.
                                            MainHandlerUtil.getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(openLink));
                                                    try {
                                                        getActivity().startActivity(intent);
                                                        registerLifecycle();
                                                        RequestUtils.save(getActivity(), "lwmt", String.valueOf(System.currentTimeMillis()));
                                                        if (getVideoAdCallback() != null) {
                                                            getVideoAdCallback().onShow();
                                                        }
                                                        showCloseDialog();
                                                    } catch (Exception e) {
                                                        if (getVideoAdCallback()!=null) {
                                                            getVideoAdCallback().onShowError(-5013, AOLErrorUtil.getErrorMsg(-5013) + "-" + AOLErrorUtil.getErrorMsg(-51002));
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            if (getVideoAdCallback()!=null) {
                                                getVideoAdCallback().onShowError(-5013, AOLErrorUtil.getErrorMsg(-5013));
                                            }
                                        }
                                    } else {
                                        if (getVideoAdCallback()!=null) {
                                            // The ret is appended straight to the text, so ret 7
                                            // gives the -5013 message followed by "7".
                                            getVideoAdCallback().onShowError(-5013, AOLErrorUtil.getErrorMsg(-5013) + result.getInt("ret"));
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (getVideoAdCallback()!=null) {
                                        getVideoAdCallback().onShowError(-5013, AOLErrorUtil.getErrorMsg(-5013));
                                    }
                                }
                            } else {
                                if (getVideoAdCallback()!=null) {
                                    getVideoAdCallback().onShowError(-5013, AOLErrorUtil.getErrorMsg(-5013));
                                }
                            }
                        });
                        // Returning here skips the sendSuccess block, so the scheme route never
                        // registers the message listener; only the dialog or the resume check can
                        // close it.
                        return;
                    }
                }
                if (getVideoAdCallback()!=null) {
                    getVideoAdCallback().onShowError(-5013, AOLErrorUtil.getErrorMsg(-5013));
                }
                return;

            } else {
                // Builds a WXLaunchMiniProgram.Req by reflection: userName is the slot id, path is
                // set only when getPath() is non-empty, and miniprogramType only for 0 to 2,
                // otherwise the Req's default stays. Any reflection failure leaves sendSuccess
                // false.
                try {
                    Class<?> reqClass = Class.forName("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram$Req");
                    Object req = reqClass.newInstance();
                    Field userName = reqClass.getField("userName");
                    userName.set(req, getSlotId());

                    if (!TextUtils.isEmpty(getPath())) {
                        Field path = reqClass.getField("path");
                        // Example: path "pages/a" with extParams "p=a&app=1" becomes
                        // "pages/a?p=a&app=1"; an empty extParams leaves a bare trailing "?".
                        path.set(req, getPath() + "?" + (TextUtils.isEmpty(extParams) ? "" : extParams));
                    }
                    if (getMiniType() >= 0 && getMiniType() < 3) {//只有0,1,2是有效的
                        Field miniprogramType = reqClass.getField("miniprogramType");
                        miniprogramType.set(req, getMiniType());
                    }
                    // sendReq's boolean return alone decides whether the show counts as started.
                    sendSuccess = (boolean) Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI").getMethod("sendReq", Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq")).invoke(wxApi, req);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // The saved lwmt time is sent by the next requestRewardUrl. Listener registration
            // comes last and its failures are ignored, so if the dispatcher class is missing only
            // the dialog and the resume check can close the ad.
            if (sendSuccess) {
                RequestUtils.save(getActivity(), "lwmt", String.valueOf(System.currentTimeMillis()));
                registerLifecycle();

                if (getVideoAdCallback() != null) {
                    getVideoAdCallback().onShow();
                }
                showCloseDialog();
                try {
                    Class<?> messageDispatcherClass = Class.forName("io.dcloud.common.DHInterface.FeatureMessageDispatcher");
                    Class<?> messageListenerClass = Class.forName("io.dcloud.common.DHInterface.FeatureMessageDispatcher$MessageListener");
                    InvocationHandler handler = new WxMessageListener(this);
                    // The MessageListener interface is known only by name at runtime, so a dynamic
                    // proxy implements it and sends every call to WxMessageListener.invoke.
                    listenerProxy =  Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{messageListenerClass}, handler);
                    Method register = messageDispatcherClass.getMethod("registerListener", messageListenerClass);
                    // Looked up before register is invoked and stored, so unregisterListener can
                    // later remove the same proxy; both are static, hence the null receiver.
                    unregisterMethod = messageDispatcherClass.getMethod("unregisterListener", messageListenerClass);
                    register.invoke(null, listenerProxy);
                } catch (Exception e) {
                }

            } else {
                if (getVideoAdCallback() != null) {
                    // The "(2)" suffix marks a failed SDK-route send, apart from the scheme
                    // route's -5013 errors.
                    getVideoAdCallback().onShowError(-5013, AOLErrorUtil.getErrorMsg(-5013) + "(2)");
                }
            }
        }

        /**
         * Taken from elapsedRealtime, which counts milliseconds since boot and ignores wall-clock
         * changes, and compared in checkAndClose.
         */
        private long resumeTime = 0;

        /**
         * Does nothing when getAcpt() is 0 or less. Each launch registers a new callbacks object,
         * which removes itself on the first resume or destroy of the loader's activity.
         */
        private void registerLifecycle() {
            if (getAcpt()> 0) {
                resumeTime = SystemClock.elapsedRealtime();
                getActivity().getApplication().registerActivityLifecycleCallbacks(new WxAdAdapter.ActivityResumeCallbacks(this));
            }
        }

        /**
         * The dialog can't be dismissed with back or an outside touch, so the user must pick a
         * button. Showing is posted to the main handler, so it works whichever thread show ran on.
         */
        protected void showCloseDialog() {
            dialog = new RewardDialog(getActivity());
            // The continue button goes through onAdClosed, which can report onVideoPlayEnd; the
            // close button below only reports onClose.
            dialog.setOnContinueListener(view -> {
                dialog.dismiss();
                onAdClosed();
            });
            dialog.setOnCloseListener( view -> {
                dialog.dismiss();
                if (getVideoAdCallback() != null) {
                    getVideoAdCallback().onClose();
                }
                unregisterListener();
            });

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            MainHandlerUtil.getMainHandler().post(dialog::show);
        }

        /**
         * Reports play end only when isEnd() is true, then onClose, then removes the message
         * proxy; with no callback set, it only removes the proxy.
         */
        protected void onAdClosed() {
            if (getVideoAdCallback() != null) {
                if (isEnd()) {
                    getVideoAdCallback().onVideoPlayEnd();
                }
                getVideoAdCallback().onClose();
            }
            unregisterListener();
        }

        /**
         * Does nothing before the SDK route has looked up unregisterMethod; reflection errors are
         * ignored.
         */
        protected void unregisterListener() {
            try {
                if (unregisterMethod != null) {
                    unregisterMethod.invoke(null, listenerProxy);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Runs on the first resume after launch. Example: acpt 15000 and a return after 20 s gives
         * 20000 > 15000, so the ad closes; after 10 s, or exactly 15000 ms, nothing happens and
         * the dialog stays for the user. When dismissDialog has already cleared the dialog, as the
         * message listener does, onAdClosed is not run again.
         */
        protected void checkAndClose() {
            if (SystemClock.elapsedRealtime() - resumeTime > getAcpt()) {
                if (dialog != null) {
                    onAdClosed();
                }
                dismissDialog();
            }
        }

        /**
         * Clears the field only when the dialog is showing; a dialog whose show is still queued on
         * the main handler stays referenced.
         */
        protected void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }

        /**
         * The second argument is ignored; platform is read by load's scheme check,
         * requestRewardUrl, show and encryptData.
         */
        @Override
        public void setPlatform(Platform platform, String s) {
            this.platform = platform;
        }

        /**
         * Creates the IWXAPI by reflection with WXAPIFactory.createWXAPI(activity, appid); on
         * failure wxApi stays null and SDK-route load reports -51001. The appid is still saved
         * under "wm", the same key getType returns. An empty appid does nothing.
         */
        @Override
        protected void init(String appid, String aid) {
            if (!TextUtils.isEmpty(appid)) {
                //create wx api;
                try {
                    Class<?> wxApiFactory = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
                    Method createApi = wxApiFactory.getMethod("createWXAPI", Context.class, String.class);
                    wxApi = createApi.invoke(null, getActivity(), appid);
                } catch (Exception e) {
                }
                RequestUtils.save(getActivity(), "wm", appid);
            }
        }

        @Override
        public String getType() {
            return "wm";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * 监听页面返回前台
     */
    class ActivityResumeCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Lifecycle callbacks are application-wide, so events from every activity arrive and are
         * matched by identity against this loader's activity.
         */
        WxRewardLoader loader;

        public ActivityResumeCallbacks(WxRewardLoader loader) {
            this.loader = loader;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Unregistering right after the check means only the first return from the mini
            // program is timed; an early return leaves closing to the dialog.
            if (loader.getActivity() == activity) {
                loader.checkAndClose();
                loader.getActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The loader's activity can be destroyed without resuming, so the callback is removed
            // here too.
            if (loader.getActivity() == activity) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }
    }

    /**
     * Handles calls on the MessageListener proxy. For onReceiver, a WXLaunchMiniProgram.Resp of
     * type 19 has its extMsg JSON read for isEnded and adpid; only when adpid matches the loader's
     * DCloud id, ignoring case, does it dismiss the dialog and report play end and close.
     * Malformed extMsg keeps the defaults, so no play end is reported. The proxy is unregistered
     * after any onReceiver call, whatever it held. Every other method except equals returns null.
     */
    class WxMessageListener implements InvocationHandler {

        /**
         * Loader whose dialog, callback and listener registration this handler acts on.
         */
        WxRewardLoader loader;
        public WxMessageListener(WxRewardLoader loader) {
            this.loader = loader;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            if (method.getName().equals("onReceiver")) {
                //接收消息
                if (args.length > 0) {
                    Object resp = args[0];
                    if (resp.getClass().getName().equals("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram$Resp")) {
                        int type = (int)resp.getClass().getMethod("getType").invoke(resp);
                        if (type == 19) {
                            String extMsg = (String)resp.getClass().getField("extMsg").get(resp);
                            boolean isEnded = false;
                            String adpid = "";
                            try {
                                JSONObject extMsgJson = new JSONObject(extMsg);
                                isEnded = extMsgJson.optBoolean("isEnded");
                                adpid = extMsgJson.optString("adpid");
                            } catch (Exception e1) {
                            }
                            if (adpid.equalsIgnoreCase(loader.getDCloudId())) {
                                loader.dismissDialog();
                                if (loader.getVideoAdCallback() != null) {
                                    if (isEnded) {
                                        loader.getVideoAdCallback().onVideoPlayEnd();
                                    }
                                    loader.getVideoAdCallback().onClose();
                                }
                            }
                        }
                    }
                }
                // Runs for every onReceiver call, matching or not, so the proxy is removed after
                // its first message.
                loader.unregisterListener();
            } else if (method.getName().equals("equals")) {
                //代理对象只与自身相等
                return proxy == args[0];
            }

            return null;
        }
    }
}
