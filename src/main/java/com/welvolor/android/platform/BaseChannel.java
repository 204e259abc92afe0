/*
 * Provides the default channel behaviour: each public entry point forwards to an onXxx hook, and
 * the hooks either show the SDK's own UI (protocol dialog, login page, floating button, exit
 * dialog) or report a result to SdkCore. Subclasses replace the hooks to route calls to a
 * third-party SDK. Construction records the platform, payment and channel codes in SdkData through
 * setSdkCode.
 */
package com.welvolor.android.platform;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.data.BRSdkConfig;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.ui.BRUIFloating;
import com.welvolor.android.ui.ExitDialog;
import com.welvolor.android.ui.LoginPage;
import com.welvolor.android.ui.ProtocolDialog;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;

public class BaseChannel {
    /**
     * The no-argument form registers the main channel, whose channel code may be replaced in
     * setSdkCode.
     */
    public BaseChannel() {
        this(SdkConstants.CHANNEL_MAIN, SdkConstants.FLAVOR_TAG);
    }

    /**
     * setSdkCode is called from the constructor, so an override runs before the subclass's own
     * instance fields are initialized.
     */
    public BaseChannel(String platform, String paymentCode) {
        setSdkCode(platform, paymentCode);
    }

    protected static Application getContext() {
        return SdkCore.getApplication();
    }

    public void splash() {
        // no splash by default
    }

    public void init(BRSdkState state) {
        onInit(state);
    }

    public void payment(BRSdkState state, BRSdkPay data) {
        onPayment(state, data);
    }

    public void upRole(BRSdkState state, BRSdkRole data) {
        onUpRole(state, data);
    }

    public void protocol() {
        new ProtocolDialog().createAndShow();
    }

    public void logout(BRSdkState state) {
        onLogout(state);
    }

    public void doFloating(Activity activity, boolean show) {
        onFloating(show);
    }

    public void doLogin(boolean autoLogin) {
        onLogin(autoLogin);
    }

    protected void onFloating(boolean show) {
        BRUIFloating.getInstance().show(show);
    }

    protected void onInit(BRSdkState state) {
        SdkCore.getInstance().notifyInitEnd(state);
    }

    protected void onLogin(boolean autoLogin) {
        LoginPage.createWithFlag(autoLogin).createAndShow();
    }

    protected void onLogout(BRSdkState state) {
        SdkCore.getInstance().notifyLogoutEnd(state);
    }

    protected void onPayment(BRSdkState state, BRSdkPay data) {
        SdkCore.getInstance().notifyPayEnd(state, data);
    }

    /**
     * Saves protocol acceptance only for a success code, but forwards every state to SdkCore.
     */
    @Deprecated
    public void onProtocolEnd(BRSdkState state) {
        if (state.getCode() == BRSdkState.Code.success) {
            BRShared.getInstance().setProtocol(true);
        }
        SdkCore.getInstance().notifyProtocolEnd(state);
    }

    /**
     * true saves acceptance in BRShared and reports success; false reports cancel and stores
     * nothing.
     */
    public void onProtocolEnd(boolean check) {
        if (check) {
            BRShared.getInstance().setProtocol(true);
            SdkCore.getInstance().notifyProtocolEnd(BRSdkState.success(""));
        } else {
            SdkCore.getInstance().notifyProtocolEnd(BRSdkState.cancel(""));
        }
    }

    public void onRegister(BRLoginResult data) {
    }

    protected void onUpRole(BRSdkState state, BRSdkRole data) {
        SdkCore.getInstance().notifyUpRoleEnd(state, data);
    }

    public void onExit() {
        new ExitDialog().createAndShow();
    }

    public void onExit(BRSdkState state) {
        SdkCore.getInstance().notifyExitEnd(state);
    }

    /**
     * Public so login UI can report a result; the user is null when BRSdkChannel reports a login
     * failure.
     */
    public void onLogin(BRSdkState state, BRSdkUser user) {
        SdkCore.getInstance().notifyLoginEnd(state, user);
    }

    /**
     * Platform and payment code are stored as given; for the main channel, the channel code
     * becomes the value that BRUtils.getChannel reads for BRSdkConfig.walleChannel, if that value
     * is non-empty, and the platform otherwise.
     */
    protected void setSdkCode(String platform, String paymentCode) {
        SdkData.getInstance().setSdkPlatform(platform);
        SdkData.getInstance().setPaymentCode(paymentCode);
        if (TextUtils.equals(platform, SdkConstants.CHANNEL_MAIN)) {
            int channelId = BRSdkConfig.walleChannel;
            String channel = BRUtils.getChannel(getContext(), channelId);
            if (!TextUtils.isEmpty(channel)) platform = channel;
        }
        SdkData.getInstance().setChannelCode(platform);
    }
}
