/*
 * Public SDK facade: one instance, held by an enum and created on first use of getInstance. Most
 * calls log, hand their arguments to DebugLoader.debugLog, and then forward to SdkCore, SdkData or
 * LifecycleDispatcher. BRApplication calls onAttach, onAppCreate and onConfiguration. Activity
 * results and permission results go to LifecycleDispatcher. Init, login, pay, role and permission
 * requests go to SdkCore. The only state kept here is firstLogin, which lets SdkCore tell the
 * first login request from later ones.
 */
package com.welvolor.android.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.brplug.oaid.BROAID;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.event.BREventListener;
import com.welvolor.android.event.BROAIDListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.DebugLoader;

import java.util.Arrays;
import java.util.Locale;

public class BRSdkApi implements IBRSdkApi {

    /**
     * Starts true and turns false after the first onLogin whose doLogin call returns; nothing
     * resets it, so it lasts for the life of the singleton.
     */
    private boolean firstLogin = true;

    private BRSdkApi() {
    }

    /**
     * The JVM initialises this enum, and with it the single BRSdkApi, once and without explicit
     * locking, the first time getInstance touches it.
     */
    enum Instance {
        INSTANCE;
        BRSdkApi instance = new BRSdkApi();
    }

    /**
     * 获取sdk实例对象
     */
    public static IBRSdkApi getInstance() {
        return Instance.INSTANCE.instance;
    }

    @Override
    @Deprecated
    public void getOAID(BROAIDListener listener) {
        // No lookup is made: the listener is called back at once, on the caller's thread, with an
        // empty string.
        BRLogger.d("接口(getOAID)已废弃，请自行接入相关功能");
        listener.onFinished("");
    }

    SdkCore getSdkCore() {
        return SdkCore.getInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BRLogger.d("%d %d %s", requestCode, resultCode, data);
        DebugLoader.debugLog(requestCode, resultCode, data);
        LifecycleDispatcher.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAppCreate(Application application) {
        BRLogger.d("");
        SdkCore.init(application);
    }

    @Override
    public Context onAttach(Context base) {
        // Sets the process default Locale from BRUtils.getLocale(base), writes that locale into
        // base's configuration and returns a new context built from it. BRApplication hands that
        // context to attachBaseContext.
        BROAID.getInstance().onAttach(base);
        Locale.setDefault(BRUtils.getLocale(base));
        Configuration config = base.getResources().getConfiguration();
        // Both the locale field and setLocale are written, so code reading either form sees the
        // same locale.
        config.locale = Locale.getDefault();
        config.setLocale(config.locale);
        return base.createConfigurationContext(config);
    }

    @Override
    public void onConfiguration(Configuration newConfig) {
        BRLogger.d("");
        SdkCore.getInstance().dispatchConfiguration(newConfig);
    }

    @Override
    public void onExit() {
        BRLogger.d("");
        DebugLoader.debugLog();
        SdkCore.getInstance().requestExit();
    }

    @Override
    public void onInit() {
        BRLogger.d("");
        DebugLoader.debugLog();
        // Init only asks SdkCore to show missing parameters; the app id and key must already be in
        // SdkData, for example through the deprecated overload below.
        SdkCore.getInstance().showMissingParams();
    }

    @Override
    @Deprecated
    public void onInit(String appId, String appKey) {
        BRLogger.d("%s %s", appId, appKey);
        // The id and key are stored before onInit runs, so the missing-parameter check already
        // sees them.
        SdkData.getInstance().setAppId(appId);
        SdkData.getInstance().setAppKey(appKey);
        onInit();
    }

    @Override
    public void onLogin() {
        BRLogger.d("");
        DebugLoader.debugLog(firstLogin);
        // firstLogin is cleared after the call, so a throw from doLogin leaves it true for the
        // next attempt.
        SdkCore.getInstance().doLogin(firstLogin);
        firstLogin = false;
    }

    @Override
    public void onLogout() {
        BRLogger.d("");
        DebugLoader.debugLog();
        // Logout is forwarded to SdkCore.showUserCenter rather than to a separate logout call.
        SdkCore.getInstance().showUserCenter();
    }

    @Override
    public void onPay(BRSdkPay sdkPay) {
        // BRJson serialises the bean only for the log line; SdkCore receives the same object
        // unchanged.
        BRLogger.d("%s", BRJson.toJson(sdkPay));
        DebugLoader.debugLog(sdkPay);
        SdkCore.getInstance().showPayDialog(sdkPay);
    }

    @Override
    public void onPermission(BRUIPermission.Permission[] permissions, BRValueListener<BRUIPermission.Permission[]> listener) {
        // The two-argument form passes finish as true.
        onPermission(permissions, listener, true);
    }

    @Override
    public void onPermission(BRUIPermission.Permission[] permissions, BRValueListener<BRUIPermission.Permission[]> listener, boolean finish) {
        BRLogger.d("%s", Arrays.toString(permissions));
        DebugLoader.debugLog(permissions, listener, finish);
        SdkCore.getInstance().requestPermissions(permissions, listener, finish);
    }

    @Override
    public void onProtocol() {
        BRLogger.d("");
        DebugLoader.debugLog();
        // Both onProtocol and the deprecated showProtocol end here, at SdkCore.checkProtocol.
        SdkCore.getInstance().checkProtocol();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BRLogger.d("%d %s %s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
        DebugLoader.debugLog(requestCode, permissions, grantResults);
        LifecycleDispatcher.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onUpRole(BRSdkRole sdkUpRole) {
        BRLogger.d("%s", BRJson.toJson(sdkUpRole));
        DebugLoader.debugLog(sdkUpRole);
        // The role is logged as JSON and then handed as-is to SdkCore.submitRole; its event field
        // says which kind of report it is.
        SdkCore.getInstance().submitRole(sdkUpRole);
    }

    @Override
    public void removeListener(BREventListener listener) {
        BRLogger.d("");
        DebugLoader.debugLog(listener);
        // Listener registration goes through SdkCore's static add and remove methods, not through
        // an instance.
        SdkCore.removeListener(listener);
    }

    @Override
    public void setEventListener(BREventListener listener) {
        BRLogger.d("");
        DebugLoader.debugLog(listener);
        SdkCore.addListener(listener);
    }

    @Override
    @Deprecated
    public void showProtocol() {
        onProtocol();
    }
}
