/*
 * Bootstraps the SDK once per main process and routes game requests and channel results between
 * the game and a channel plugin. init reads the sign, main and channel config assets into SdkData,
 * registers the lifecycle dispatcher and crash handler, and then creates the BaseChannel subclass
 * named by the channel config. Request methods (login, pay, role, protocol, exit, user center)
 * check SdkData state and then hand off to the platform or to a dialog on the main thread. The
 * channel reports back through the notify*End methods, which log, forward to DebugLoader, and fan
 * out to the registered BREventListeners on the main thread. getApplication and getPlatform return
 * null until init has run in the main process.
 */
package com.welvolor.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.brplug.brgame.BRNative;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.event.BREventListener;
import com.welvolor.android.event.BRLifecycleListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.platform.BaseChannel;
import com.welvolor.android.ui.BRUIAgreement;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.ui.ConfirmDialog;
import com.welvolor.android.ui.LogoutPage;
import com.welvolor.android.ui.OaidInitDialog;
import com.welvolor.android.ui.PayOrderDialog;
import com.welvolor.android.ui.RoleUploader;
import com.welvolor.android.ui.SplashDialog;
import com.welvolor.android.ui.UpdateDialog;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.CrashHandler;
import com.welvolor.android.utils.DebugLoader;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 渠道调用入口及逻辑核心
 */
public class SdkCore {

    /**
     * Created eagerly, so the constructor registers lifecycleListener with LifecycleDispatcher as
     * soon as the class loads.
     */
    private static SdkCore instance = new SdkCore();
    /**
     * Copy-on-write lets the notify loops iterate on the main thread while listeners are added or
     * removed from other threads, without a ConcurrentModificationException.
     */
    private List<BREventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Stays null until init reaches setPlatform; callers such as doLogin and requestExit
     * dereference it without a null check.
     */
    private BaseChannel platform;
    /**
     * Also serves as the "initialized" flag: init treats a non-null value as already done.
     */
    private Application application;

    private SdkCore() {
        LifecycleDispatcher.getInstance().addListener(lifecycleListener);
    }

    public static SdkCore getInstance() {
        return instance;
    }

    public static Application getApplication() {
        return getInstance().application;
    }

    public static BaseChannel getPlatform() {
        return getInstance().platform;
    }

    static void init(Application application) {
        // A second call, for example from onActivityCreated after explicit init, ends here, so
        // repeat calls cost only this check.
        if (BRUtils.isNotEmpty(getApplication())) {
            BRLogger.d("Repeat initialization");
            return;
        }
        // A null argument falls back to the Application that BRUtils.getApplication finds; if that
        // is also null, nothing is set.
        if (BRUtils.isEmpty(application)) {
            application = BRUtils.getApplication();
            if (BRUtils.isEmpty(application)) {
                BRLogger.d("Failed to reflect Context");
                return;
            }
        }
        // In a secondary process it returns before application is assigned, so every later lazy
        // init call there repeats this check and returns again.
        if (!BRUtils.isMainProcess(application)) {
            BRLogger.d("Disable non-main process initialization");
            return;
        }
        // Assigned before the config parsing, so helpers that call getApplication during the rest
        // of init already get a value.
        getInstance().application = application;

        // Parsed first because it fills configMap, including the "ddd" debug flag and URL
        // overrides, which the next line and the debug logging of later parse calls read.
        SdkData.getInstance().parseSignConfig(BRUtils.readAssetsString("welvolor_sign_config.json"));
        BRNative.set(SdkData.getUserPhoneUrl(""));
        SdkData.getInstance().parseChannelConfig(BRUtils.hasSignConfigAsset(application));
        // The main config is merged into the same configMap that the sign config has filled.
        SdkData.getInstance().parseConfig(BRUtils.readAssetsString(SdkConstants.CONFIG_FILE));
        // Only after this registration does the dispatcher receive activity callbacks and forward
        // them to lifecycleListener.
        application.registerActivityLifecycleCallbacks(LifecycleDispatcher.getInstance());
        CrashHandler.getInstance().install(SdkConstants.ApiPaths.PATH_CRASH);
        BRLogger.d("v%s", SdkConstants.SDK_VERSION_NAME);

        // Must come before loadPlugin, since the "brChannel" key in this file selects the plugin
        // class.
        SdkData.getInstance().parseChannelConfig(BRUtils.readAssetsString(SdkConstants.CHANNEL_FILE));

        // loadPlugin never returns null: any failure falls back to a plain BaseChannel.
        setPlatform(loadPlugin());
        loadStetho(application);
        DebugLoader.init(application);
    }

    // Load debugging plug-ins
    private static void loadStetho(Application application) {
        // Every failure is caught as a Throwable and logged as a warning: a missing asset, a
        // missing class or a reflection error. The shared HTTP client is then left unchanged and
        // init goes on.
        try {
            if (!SdkData.isDebugMode()) return;
            File path = application.getDir("brgame", Context.MODE_PRIVATE);
            File stetho = new File(path, "brplug-stetho-core.dex");
            BRUtils.copyAsset(application, stetho);
            // The app class loader is the parent, so the interceptor resolves the app's okhttp3
            // Interceptor type, which the cast below needs.
            DexClassLoader loader = new DexClassLoader(stetho.getAbsolutePath(), null, null, application.getClassLoader());
            Class<?> stethoClass = loader.loadClass("com.brplug.facebook.stetho.Stetho");
            Method method = stethoClass.getMethod("initializeWithDefaults", Context.class);
            method.invoke(null, application);
            BRLogger.d("Load facebook stetho success");
            Class<?> interceptorClass = loader.loadClass("com.brplug.facebook.stetho.okhttp3.StethoInterceptor");

            // OkHttpClient is immutable: newBuilder starts from the current client's settings, and
            // the rebuilt client replaces the shared one.
            OkHttpClient.Builder builder = BRUtils.getOkHttp().newBuilder();
            builder.addNetworkInterceptor((Interceptor) interceptorClass.newInstance());
            BRUtils.setHttpClient(builder.build());
            BRLogger.d("Load facebook stetho interceptor success");
        } catch (Throwable e) {
            BRLogger.w(e, "Load facebook failed");
        }
    }

    static void addListener(BREventListener listener) {
        SdkCore instance = getInstance();
        // The contains check keeps each listener once, so every notify call reaches a listener
        // exactly once.
        if (!instance.listeners.contains(listener)) {
            instance.listeners.add(listener);
        }
    }

    /**
     * Public, so code outside init can swap the channel after startup.
     */
    public static void setPlatform(BaseChannel channel) {
        getInstance().platform = channel;
    }

    static void removeListener(BREventListener listener) {
        getInstance().listeners.remove(listener);
    }

    // Create a third party plug-in
    private static BaseChannel loadPlugin() {
        // The class name comes from the channel config key "brChannel", with BaseChannel's own
        // name as the default. A missing class, a class that is not a BaseChannel, or one without
        // an accessible no-arg constructor all end in the catch.
        BaseChannel channel;
        try {
            String pluginName = SdkData.getChannelClassName();
            channel = (BaseChannel) Class.forName(pluginName).newInstance();
            BRLogger.d("Plugin: %s", pluginName);
        } catch (Throwable throwable) {
            BRLogger.e(throwable, "No third-party plugins found");
            channel = new BaseChannel();
        }
        return channel;
    }

    /**
     * Activity lifecycle hooks for initialization, the floating view and the splash
     */
    private final BRLifecycleListener lifecycleListener = new LifecycleDispatcher.EmptyLifecycleListener() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            init(activity.getApplication());
            // While logged in, the floating view is shown on create and resume and hidden on
            // pause; updateFloating drops calls that match the current state.
            if (SdkData.isLoggedIn()) {
                updateFloating(activity, true);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (SdkData.isLoggedIn()) {
                updateFloating(activity, true);
            }

            BRUtils.setKeepScreen(true);

            // A splash is scheduled on every resume except in the agreement activity;
            // SplashDialog.showSplash decides whether anything appears.
            if (!(activity instanceof BRUIAgreement)) {
                showSplashAfterDelay(null);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (SdkData.isLoggedIn()) {
                updateFloating(activity,false);
            }
        }
    };

    public void updateFloating(Activity activity, final boolean show) {
        // The runtime floatState is compared with the request, so only changes reach the channel.
        // Example: onCreate sets false to true (dispatched), onResume asks for true again
        // (skipped), onPause sets true to false (dispatched).
        if (show == SdkData.isFloating()) {
            BRLogger.d("[onFloating] Repeat %s", String.valueOf(show));
            return;
        }

        BRLogger.d("[onFloating] %s", String.valueOf(show));
        // The flag is written on the calling thread before posting, so a second call right after
        // this one already sees the new state and queues nothing.
        SdkData.getInstance().setFloating(show);

        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                getPlatform().doFloating(activity, show);
            }
        });
    }

    void dispatchConfiguration(Configuration configuration) {
        LifecycleDispatcher.getInstance().onConfiguration(configuration);
    }

    void showPayDialog(BRSdkPay pay) {
        // Login is checked on the calling thread; when not logged in, only a toast is shown and
        // notifyPayEnd is never called.
        if (!SdkData.isLoggedIn()) {
            BRUtils.shortToast(getApplication().getString(R.string.welvolor_not_login));
            return;
        }

        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                new PayOrderDialog(pay).createAndShow();
            }
        });
    }

    void submitRole(BRSdkRole role) {
        if (!SdkData.isLoggedIn()) {
            BRUtils.shortToast(getApplication().getString(R.string.welvolor_not_login));
            return;
        }

        // Reject roles without a valid server id or role id
        if (TextUtils.isEmpty(role.getServerId()) || TextUtils.isEmpty(role.getRoleId())
                || TextUtils.equals(role.getServerId(), "0") || TextUtils.equals(role.getRoleId(), "0")) {
            // Example: serverId "0" with roleId "1001" ends here with the role's JSON in a long
            // toast, and nothing is uploaded.
            BRUtils.longToast(getApplication().getString(R.string.welvolor_role_invalid, BRJson.toJson(role)));
            return;
        }

        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                new RoleUploader(role).createAndShow();
            }
        });
    }

    void doLogin(final boolean forceLogin) {
        // Retry until the initialization result is available
        if (BRUtils.isEmpty(SdkData.getInitResult())) {
            // Re-posts itself every 500 ms until parseInitResult has stored a result; there is no
            // retry cap.
            BRUtils.postDelayed(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    doLogin(forceLogin);
                }
            }, 500);
            return;
        }

        // Log in on the main thread
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // When an update is offered, login waits until the update dialog is dismissed;
                // otherwise the channel login starts at once.
                if (SdkData.getInitResult().isUpdateAvailable()) {
                    new UpdateDialog() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            super.onDismiss(dialog);
                            // Start login after the update dialog is closed
                            getPlatform().doLogin(forceLogin);
                        }
                    }.createAndShow();
                } else {
                    getPlatform().doLogin(forceLogin);
                }
            }
        });
    }

    /**
     * A 100 ms delay, then onFinished is handed to SplashDialog.showSplash, which decides when it
     * runs; resume passes null.
     */
    private void showSplashAfterDelay(final Runnable onFinished) {
        // Show the splash after a short delay
        BRUtils.postDelayed(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                SplashDialog.showSplash(onFinished);
            }
        }, 100);
    }

    public void requestPermissions(BRUIPermission.Permission[] permissions,
                                   BRValueListener<BRUIPermission.Permission[]> listener, boolean finishAuth) {
        // Lazy init, so a permission request made before any activity was created still finds an
        // Application.
        if (BRUtils.isEmpty(getApplication())) {
            init(BRUtils.getApplication());
        }
        BRUIPermission.request(permissions, listener, finishAuth);
    }

    /**
     * Same pattern as the other notify methods: log, call the DebugLoader hook of the same name,
     * then deliver to each listener on the main thread.
     */
    public void notifyInitEnd(final BRSdkState state) {
        BRLogger.d("[onInitEnd] (%s)", state.getCode());
        DebugLoader.invokeMethod("onInitEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) {
                    listener.onInitFinished(state);
                }
            }
        });
    }

    public void notifyLoginEnd(final BRSdkState state, final BRSdkUser sdkUser) {
        BRLogger.d("[onLoginEnd] (%s) %s", state.getCode(), BRJson.toJson(sdkUser));
        DebugLoader.invokeMethod("onLoginEnd", state, sdkUser);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) {
                    listener.onLoginFinished(state, sdkUser);
                }
                // On success the floating view follows the fresh login state; a result without a
                // token leaves it hidden.
                if (state.getCode() == BRSdkState.Code.success) {
                    updateFloating(null, SdkData.isLoggedIn());
                }
            }
        });
    }

    void checkProtocol() {
        if (BRUtils.isEmpty(getApplication())) {
            init(BRUtils.getApplication());
        }

        // Runs after the delayed splash check
        showSplashAfterDelay(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // The stored protocol flag decides the path: false starts the channel's protocol
                // flow, and true reports success right away with an empty message.
                if (!BRShared.getInstance().getProtocol()) {
                    getPlatform().protocol();
                } else {
                    notifyProtocolEnd(BRSdkState.success(""));
                }
            }
        });
    }

    public void notifyProtocolEnd(final BRSdkState state) {
        BRLogger.d("[onProtocolEnd] (%s)", state.getCode());
        DebugLoader.invokeMethod("onProtocolEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) {
                    listener.onProtocolEnd(state);
                }
            }
        });
    }

    public void notifyPayEnd(final BRSdkState state, final BRSdkPay sdkPay) {
        BRLogger.d("[onPayEnd] (%s) %s", state.getCode(), BRJson.toJson(sdkPay));
        DebugLoader.invokeMethod("onPayEnd", state, sdkPay);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) {
                    listener.onPayFinished(state, sdkPay);
                }
            }
        });
    }

    public void notifyUpRoleEnd(final BRSdkState state, final BRSdkRole sdkRole) {
        BRLogger.d("[onUpRoleEnd] (%s) %s", state.getCode(), BRJson.toJson(sdkRole));
        DebugLoader.invokeMethod("onUpRoleEnd", state, sdkRole);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) {
                    listener.onUpRoleFinished(state, sdkRole);
                }
            }
        });
    }

    void showUserCenter() {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                new LogoutPage().createAndShow();
            }
        });
    }

    void requestExit() {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                getPlatform().onExit();
            }
        });
    }

    public void notifyExitEnd(final BRSdkState state) {
        BRLogger.d("[onExitEnd] (%s)", state.getCode());
        DebugLoader.invokeMethod("onExitEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) {
                    listener.onExitFinished(state);
                }
                // Listeners get the exit result before the process is ended, and only a success
                // code exits.
                if (state.getCode() == BRSdkState.Code.success) {
                    BRUtils.exitApp();
                }
            }
        });
    }

    SdkData getSdkData() {
        return SdkData.getInstance();
    }

    public void notifyLogoutEnd(final BRSdkState state) {
        BRLogger.d("[onLogoutEnd] (%s)", state.getCode());
        DebugLoader.invokeMethod("onLogoutEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) {
                    listener.onLogoutFinished(state);
                }
                // The login result is cleared before the floating update, so isLoggedIn is already
                // false and the floating view gets hidden.
                if (state.getCode() == BRSdkState.Code.success) {
                    SdkData.getInstance().clearLoginResult();
                    updateFloating(null, SdkData.isLoggedIn());
                }
            }
        });
    }

    void showMissingParams() {
        if (BRUtils.isEmpty(getApplication())) {
            init(BRUtils.getApplication());
        }
        // After the splash delay, an empty AppId or AppKey shows an error dialog whose only button
        // exits the app; otherwise the OAID init dialog opens.
        showSplashAfterDelay(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // Show an error when AppId or AppKey is missing
                if (BRUtils.isEmpty(SdkData.getAppId()) || BRUtils.isEmpty(SdkData.getAppKey())) {
                    ConfirmDialog.createError(getApplication().getString(R.string.welvolor_params_empty))
                            .setPositiveButton(R.string.welvolor_close_text, dialog -> closeApp(dialog))
                            .createAndShow();
                } else {
                    new OaidInitDialog().createAndShow();
                }
            }

            // The dialog argument is ignored; the whole app exits.
            private static void closeApp(ConfirmDialog dialog) {
                // Close the software directly
                BRUtils.exitApp();
            }
        });
    }
}
