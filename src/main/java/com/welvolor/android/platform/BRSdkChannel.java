/*
 * Wraps a third-party channel SDK behind the BaseChannel entry points and keeps the state that
 * orders init, login and logout calls. Each public entry point is final: it refreshes the tracked
 * main activity, updates flags, then calls an overridable onXxx hook that a subclass implements
 * against its own SDK. The subclass reports results back through the final onXxxSuccess and
 * onXxxFailure helpers, which update the same flags and forward to BaseChannel to notify SdkCore.
 * A login requested before init completes is held and replayed once onInitSuccess runs. Static
 * helpers post identity data and relayed requests to the SDK's server.
 */
package com.welvolor.android.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.brplug.base64.Base64;
import okhttp3.OkHttpClient;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.LifecycleDispatcher;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRLifecycleListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.ui.LoginPage;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * 第三方渠道接入抽象类
 *
 * @parent BaseChannel
 */
public abstract class BRSdkChannel extends BaseChannel {
    /**
     * Request style sent as the "type" field by onRedirect; the mode string is what the server
     * receives.
     */
    enum ReqMode {
        postJson("postJson"), postForm("postForm"), get("get");
        String mode;

        ReqMode(String mode) {
            this.mode = mode;
        }
    }

    /**
     * Status sent as the numeric "piStatus" field by onIdentify, from 0 for unknown to 3 for
     * failure.
     */
    enum PiStatus {
        unknown(0), success(1), process(2), failure(3);
        int code;

        PiStatus(int code) {
            this.code = code;
        }
    }

    /**
     * Main activity the channel SDK works with; set by the first checkMainActivity call and used
     * by subclasses, for example when they start SDK init.
     */
    protected Activity activity;
    protected String activityName;
    /**
     * Last payment and role passed in; the result helpers report against these, so only the latest
     * request of each kind is kept.
     */
    private BRSdkPay pay;
    private BRSdkRole role;
    /**
     * initialized is set only by onInitSuccess; initStarted blocks a second onInit while one is in
     * flight and is cleared on failure so init can be retried.
     */
    private boolean initialized = false;
    private boolean initStarted = false;
    /**
     * A doLogin made before init is stored here, and onInitSuccess replays it with the saved
     * autoLogin flag.
     */
    private boolean loginPending = false;
    private boolean pendingAutoLogin = false;
    /**
     * Set when a channel login starts and cleared by login failure or logout success, not by login
     * success; so after a successful login, logout goes through the channel's onLogout.
     */
    private boolean loggingIn = false;
    /**
     * Open id from the channel's last login success; while it is non-null, doLogin reports that id
     * again instead of calling the channel.
     */
    private String userId = null;
    /**
     * Shared client handed to subclasses by getOkHttp; hostnames are checked by the platform
     * default verifier, and connect and read each time out after 15 seconds.
     */
    private OkHttpClient okHttp = new OkHttpClient.Builder() //
            .hostnameVerifier((hostname, session) -> verifyHostname(hostname, session)) //
            .connectTimeout(15, TimeUnit.SECONDS) //
            .readTimeout(15, TimeUnit.SECONDS) //
            .build();

    /**
     * Delegates to HttpsURLConnection's default verifier so OkHttp applies the same hostname rule
     * as the platform.
     */
    static private boolean verifyHostname(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    protected static Activity getActivity() {
        return LifecycleDispatcher.getCurrentActivity();
    }

    /**
     * These static wrappers let subclasses reach the BRUtils networking and main-thread helpers
     * directly.
     */
    protected static void httpGet(String url, BRHashMap data, BRHttpListener listener) {
        BRUtils.httpGet(url, data, listener);
    }

    protected static void httpPost(String url, BRHashMap data, BRHttpListener listener) {
        BRUtils.httpPost(url, data, listener);
    }

    protected static void mainThread(BRUtils.Worker worker) {
        BRUtils.mainThread(worker);
    }

    @Deprecated
    protected static void onSendIdentify(String platformOpenId, String name, String idCard, String iab, PiStatus piStatus, BRValueListener<Boolean> listener) {
        onIdentify(platformOpenId, name, idCard, iab, piStatus, listener);
    }

    /**
     * Posts real-name data for a channel user to the identify path of the user API; the listener
     * gets true when the request succeeds, and false, after logging, on failure. piStatus is sent
     * as its code, for example PiStatus.process as 2.
     */
    protected static void onIdentify(String platformOpenId, String name, String idCard, String iab, PiStatus piStatus, BRValueListener<Boolean> listener) {
        httpPost(SdkData.getUserApiUrl(SdkConstants.ApiPaths.PATH_GAME_SDK_IDENTIFY), //
                new BRHashMap("platformOpenId", platformOpenId) //
                        .put("realName", name).put("identify", idCard).put("pi", iab).put("piStatus", piStatus.code), new BRHttpListener() {

                    @Override
                    protected void onFailure(Throwable err, String msg) {
                        listener.onValue(false);
                        BRLogger.w(err, msg);
                    }

                    @Override
                    protected void onSuccess(String data) throws Throwable {
                        listener.onValue(true);
                    }
                });
    }

    @Deprecated
    protected static void onReqRedirect(String url, ReqMode mode, Map<String, String> headers, Map<String, String> params, BRValueListener<String> callback, BRValueListener<String> errListener) {
        onRedirect(url, mode, headers, params, callback, errListener);
    }

    /**
     * Relays an arbitrary HTTP request through the SDK server: url, headers and body are each
     * Base64 encoded, and the server's urlResData field is Base64 decoded and handed to callback.
     * Request failures reach errListener with the failure message.
     */
    protected static void onRedirect(String url, ReqMode mode, Map<String, String> headers, Map<String, String> params, BRValueListener<String> callback, BRValueListener<String> errListener) {
        // A null or empty map becomes an empty string before encoding, so the server always
        // receives all three fields.
        String headersStr = BRUtils.isEmpty(headers) ? "" : new JSONObject(headers).toString();
        String bodyStr = BRUtils.isEmpty(params) ? "" : new JSONObject(params).toString();
        httpPost(SdkData.getUserPhoneUrl(SdkConstants.ApiPaths.PATH_HANDLE_REQUEST), //
                new BRHashMap("url", Base64.encode(url)) //
                        .put("headers", Base64.encode(headersStr)) //
                        .put("data", Base64.encode(bodyStr)) //
                        .put("type", mode.mode), new BRHttpListener() {
                    @Override
                    protected void onSuccess(String data) throws Throwable {
                        // The relayed response is read from the data object of the checked reply.
                        JSONObject result = checkSuccess(data).getData();
                        String value = Base64.decode(result.optString("urlResData"));
                        BRLogger.d(value);
                        callback.onValue(value);
                    }

                    @Override
                    protected void onFailure(Throwable err, String msg) {
                        errListener.onValue(msg);
                        BRLogger.w(err, msg);
                    }
                });
    }

    @Override
    public final void splash() {
        onSplash();
    }

    @Override
    public final void init(BRSdkState state) {
        BRLogger.d("%s", String.valueOf(initialized));
        checkMainActivity();
        // A repeat init after success reports success again at once and flushes any held login;
        // while the first onInit is still pending, repeat calls do nothing.
        if (initialized) {
            onInitSuccess();
        } else if (!initStarted) {
            initStarted = true;
            onInit(state);
        }
    }

    @Override
    public final void payment(BRSdkState state, BRSdkPay data) {
        checkMainActivity();
        // Stored before the hook runs so the channel's later onPaymentSuccess or onPaymentFailure
        // call can attach it.
        pay = data;
        super.payment(state, data);
    }

    @Override
    public final void upRole(BRSdkState state, BRSdkRole data) {
        checkMainActivity();
        // Stored so the later onUpRoleSuccess or onUpRoleFailure call can attach it.
        role = data;
        super.upRole(state, data);
    }

    protected void addOnLifecycleListener(BRLifecycleListener listener) {
        LifecycleDispatcher.getInstance().addListener(listener);
    }

    @Override
    public final void protocol() {
        onProtocol();
    }

    @Override
    public final void logout(BRSdkState state) {
        BRLogger.d("%s %s", String.valueOf(loggingIn), userId);
        checkMainActivity();
        // With no login in flight the logout completes locally; otherwise the flag is dropped and
        // the channel's onLogout must report back through onLogoutSuccess or onLogoutFailure.
        if (!loggingIn) {
            onLogoutSuccess();
        } else {
            loggingIn = false;
            onLogout(state);
        }
    }

    /**
     * The first call captures the current activity and its class name; later calls compare class
     * names and, on a mismatch, look the activity up again by the remembered name, so the channel
     * stays bound to the same main activity.
     */
    protected void checkMainActivity() {
        if (BRUtils.isEmpty(activity)) {
            activity = getActivity();
            activityName = activity.getClass().getName();
            BRLogger.d("%s %s", activityName, activity);
        } else {
            String name = activity.getClass().getName();
            if (!TextUtils.equals(activityName, name)) {
                activity = LifecycleDispatcher.findActivity(activityName);
                BRLogger.d("%s -> %s", name, activityName);
            }
        }
    }

    @Override
    public final void doFloating(Activity activity, boolean show) {
        checkMainActivity();
        BRLogger.d("Floating %s", String.valueOf(show));
        // Acts when no activity is given or the given one is the tracked main activity; calls for
        // any other activity are ignored.
        if (BRUtils.isEmpty(activity) || BRUtils.isNotEmpty(activity) && this.activity == activity) {
            onFloating(show);
        }
    }

    @Override
    public final void doLogin(boolean autoLogin) {
        BRLogger.d("%s", userId);
        checkMainActivity();
        // The order of the checks matters: a login before init is deferred, a known user is
        // answered from userId, and only one channel login runs at a time; a repeat call while
        // loggingIn is only logged.
        if (!initialized) {
            loginPending = true;
            pendingAutoLogin = autoLogin;
        } else if (BRUtils.isNotEmpty(userId)) {
            onLoginSuccess(userId);
        } else if (!loggingIn) {
            loggingIn = true;
            onLogin(autoLogin);
        } else {
            BRLogger.d("登录中(重复调用)...");
        }
    }

    /**
     * The fmtNull overloads fill null fields for channel SDKs through BRUtils.fmtNull: plain text
     * falls back to "无" and integer fields to "0".
     */
    protected String fmtNull(String value) {
        return fmtNull(value, false);
    }

    protected String fmtNull(String value, String valIfNull) {
        return BRUtils.fmtNull(value, valIfNull);
    }

    protected String fmtNull(String value, boolean forInteger) {
        String valIfNull = forInteger ? "0" : "无";
        return fmtNull(value, valIfNull);
    }

    protected <T> T getEnvironment(String key, T defVal) {
        return SdkData.getRuntimeValue(key, defVal);
    }

    protected String getMetaData(String key, String defVal) {
        return BRUtils.getMetaData(SdkCore.getApplication(), key, defVal);
    }

    protected OkHttpClient getOkHttp() {
        return okHttp;
    }

    /**
     * getParams and getSdkChannel read the same channel config; getSdkConfig reads the general SDK
     * config and getEnvironment reads runtime values.
     */
    protected <T> T getParams(String key, T defVal) {
        return SdkData.getChannelConfig(key, defVal);
    }

    protected <T> T getSdkChannel(String key, T defVal) {
        return SdkData.getChannelConfig(key, defVal);
    }

    protected <T> T getSdkConfig(String key, T defVal) {
        return SdkData.getConfig(key, defVal);
    }

    /**
     * Exit results from the channel's exit UI go to SdkCore through BaseChannel.onExit(state).
     */
    protected final void onExitCancel() {
        onExit(BRSdkState.cancel("cancel"));
    }

    protected final void onExitSuccess() {
        onExit(BRSdkState.success("success"));
    }

    @Override
    public void onExit() {
        super.onExit();
    }

    @Override
    protected void onFloating(boolean show) {
        BRLogger.d("Floating ready...");
        super.onFloating(show);
    }

    /**
     * Default hook for channels without their own init: it passes the incoming state on as success
     * or failure.
     */
    @Override
    protected void onInit(BRSdkState state) {
        if (!state.isSuccess()) {
            onInitFailure("");
        } else {
            onInitSuccess();
        }
    }

    @Deprecated
    protected final void onInitFailure(String data) {
        // The cast selects the Object overload; without it the call would resolve to this same
        // method and recurse.
        onInitFailure((Object) data);
    }

    protected final void onInitFailure(Object data) {
        // Clearing initStarted lets the next init call run onInit again.
        initStarted = false;
        super.onInit(BRSdkState.error(String.valueOf(data)));
    }

    protected final void onInitSuccess() {
        // The flag is set before notifying, so a doLogin made from the notification is not
        // deferred; a held login is then replayed once.
        initialized = true;
        super.onInit(BRSdkState.success("success"));
        if (loginPending) {
            loginPending = false;
            doLogin(pendingAutoLogin);
        }
    }

    @Deprecated
    protected final void onLoginFailure(String data) {
        // The cast selects the Object overload instead of recursing into this method.
        onLoginFailure((Object) data);
    }

    protected final void onLoginFailure(Object data) {
        // Clearing loggingIn lets the next doLogin start a new channel login; the user is reported
        // as null.
        loggingIn = false;
        super.onLogin(BRSdkState.error(String.valueOf(data)), null);
    }

    protected final void onLoginSuccess(String openId) {
        // userId is stored first so later doLogin calls can answer directly; the login page is
        // then built from the open id on the main thread.
        userId = openId;
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                LoginPage.loginByOpenId(openId).createAndShow();
            }
        });
    }

    protected final void onLogoutFailure() {
        // Leaves userId and loggingIn unchanged, so the user stays logged in.
        super.onLogout(BRSdkState.error("failure"));
    }

    protected final void onLogoutSuccess() {
        // Resets both login fields so the next doLogin starts a fresh channel login.
        loggingIn = false;
        userId = null;
        super.onLogout(BRSdkState.success("success"));
    }

    @Deprecated
    protected final void onPaymentFailure(BRSdkPay data) {
        // Ignores the argument and reports an empty message with the stored pay.
        onPaymentFailure("");
    }

    protected final void onPaymentFailure(Object data) {
        // String.valueOf turns a null argument into the text "null".
        super.onPayment(BRSdkState.error(String.valueOf(data)), pay);
    }

    @Deprecated
    protected final void onPaymentSuccess(BRSdkPay data) {
        onPaymentSuccess();
    }

    protected final void onPaymentSuccess() {
        super.onPayment(BRSdkState.success("success"), pay);
    }

    protected void onPermissions(BRUIPermission.Permission[] permissions, BRValueListener<BRUIPermission.Permission[]> callback, boolean finish) {
        SdkCore.getInstance().requestPermissions(permissions, callback, finish);
    }

    /**
     * Hooks behind the final protocol and splash methods; the defaults fall back to BaseChannel's
     * protocol dialog and empty splash.
     */
    public void onProtocol() {
        super.protocol();
    }

    public void onSplash() {
        super.splash();
    }

    /**
     * For a channel whose user switches: reports logout success, which clears userId, then keeps
     * the new open id so the next doLogin returns it without a channel login.
     */
    protected final void onSwitchSuccess(String openId) {
        onLogoutSuccess();
        userId = openId;
    }

    @Deprecated
    protected final void onUpRoleFailure(BRSdkRole data) {
        onUpRoleFailure("");
    }

    protected final void onUpRoleFailure(Object data) {
        super.onUpRole(BRSdkState.error(String.valueOf(data)), role);
    }

    @Deprecated
    protected final void onUpRoleSuccess(BRSdkRole data) {
        onUpRoleSuccess();
    }

    protected final void onUpRoleSuccess() {
        super.onUpRole(BRSdkState.success("success"), role);
    }

    protected void removeLifecycleListener(BRLifecycleListener listener) {
        LifecycleDispatcher.getInstance().removeListener(listener);
    }

    /**
     * Shows a short toast as "key:msg", so showMessage("pay", 3) shows "pay:3".
     */
    protected void showMessage(String key, Object msg) {
        BRUtils.shortToast(key + ":" + msg);
    }
}
