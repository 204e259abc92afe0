/*
 * Connects the SDK's channel flow to HuoUnionHelper. The constructor registers the instance as a
 * lifecycle listener, so activity results, permission results and the main activity's start reach
 * the HuoUnion SDK. onInit hands HuoUnionHelper one callback object, through which results of all
 * later login, logout, payment, role and exit calls come back; it maps them onto BRSdkChannel's
 * success and failure helpers, which keep the login state and notify SdkCore. Init must therefore
 * run before the other hooks can report anything.
 */
package com.welvolor.android.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.huosdk.huounion.sdk.HuoUnionHelper;
import com.huosdk.huounion.sdk.domain.pojo.UserToken;
import com.huosdk.huounion.sdk.pay.Order;
import com.huosdk.huounion.sdk.plugin.IHuoUnionSDKCallback;
import com.huosdk.huounion.sdk.user.HuoUnionUserInfo;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.event.BRLifecycleListener;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.util.Arrays;

/**
 * 7xun客户端SDK
 */
public class QiXunChannel extends BRSdkChannel implements BRLifecycleListener {
    /**
     * setSdkCode uses FLAG as the platform and, with "_sdk" appended, as the payment code.
     */
    static final String FLAG = "br52w";
    static final String TAG = "奇讯";

    /**
     * Runs after BaseChannel's constructor has already called setSdkCode; registration keeps the
     * instance on LifecycleDispatcher.
     */
    public QiXunChannel() {
        addOnLifecycleListener(this);
        BRLogger.d("BRSDK.CHANNEL: %s", TAG);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        BRLogger.d("onActivityCreated...start...%s...%s", activity, savedInstanceState);
        if (activity == this.activity && BRUtils.isNotEmpty(activity)) {

        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        BRLogger.d("onActivityDestroyed...start...%s", activity);
        if (activity == this.activity && BRUtils.isNotEmpty(activity)) {
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        BRLogger.d("onActivityPaused...start...%s", activity);
        if (activity == this.activity && BRUtils.isNotEmpty(activity)) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BRLogger.d("onActivityResult...start...%d...%d...%s", requestCode, resultCode, data);
        HuoUnionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        BRLogger.d("onActivityResumed...start...%s", activity);
        if (activity == this.activity && BRUtils.isNotEmpty(activity)) {
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        BRLogger.d("onActivitySaveInstanceState...start...%s...%s", activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        BRLogger.d("onActivityStarted...start...%s", activity);
        if (activity == this.activity && BRUtils.isNotEmpty(activity)) {
            // Only the tracked main activity triggers the SDK's restart handling; other activities
            // are only logged.
            HuoUnionHelper.getInstance().onRestart();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        BRLogger.d("onActivityStopped...start...%s", activity);
        if (activity == this.activity && BRUtils.isNotEmpty(activity)) {
        }
    }

    @Override
    public void onConfiguration(Configuration config) {
        BRLogger.d("onConfiguration...start...%s", config);
    }

    @Override
    public void onExit() {
        BRLogger.d("onExit...start...");
        // Shows the HuoUnion exit UI; its answer arrives in onExitGameResult.
        HuoUnionHelper.getInstance().showDefaultExitUI();
        BRLogger.d("onExit....end....");
    }

    @Override
    public void onFloating(boolean show) {
        BRLogger.d("onFloating...start...%s", String.valueOf(show));
        if (show) {
            HuoUnionHelper.getInstance().showFloatButton();
        } else {
            HuoUnionHelper.getInstance().hideFloatButton();
        }
    }

    @Override
    public void onInit(BRSdkState state) {
        BRLogger.d("onInit...start...");
        // Uses the activity captured by checkMainActivity in init; the last argument is true when
        // the screen is not portrait.
        HuoUnionHelper.getInstance().init(activity, new IHuoUnionSDKCallback() {
            @Override
            public void onExitGameResult(int code) {
                BRLogger.d("%d", code);
                // Code 0 reports cancel, 1 reports success, and any other code falls back to the
                // SDK's own exit dialog; QiXunChannel.super is needed there because a plain
                // onExit() would call this class's override and open the HuoUnion exit UI again.
                if (code == 0) {
                    onExitCancel();
                } else if (code == 1) {
                    onExitSuccess();
                } else {
                    QiXunChannel.super.onExit();
                }
            }

            @Override
            public void onInitResult(int code, String msg) {
                BRLogger.d("%d %s", code, msg);
                // Only code 1 counts as success; any other code reports failure with the message,
                // which also lets a later init retry.
                if (code == 1) {
                    QiXunChannel.super.onInitSuccess();
                } else {
                    QiXunChannel.super.onInitFailure(msg);
                }
            }

            @Override
            public void onLoginFail(int code, String msg) {
                BRLogger.d("%d %s", code, msg);
                QiXunChannel.super.onLoginFailure(msg);
            }

            @Override
            public void onLoginSuccess(UserToken token) {
                BRLogger.d("%s", token);
                // The qualified call reaches BRSdkChannel's helper, since an unqualified
                // onLoginSuccess here would resolve to this callback's own method of that name;
                // the token's cp_mem_id becomes the stored open id.
                QiXunChannel.super.onLoginSuccess(token.cp_mem_id);
            }

            @Override
            public void onLogoutFinished(int code) {
                BRLogger.d("%d", code);
                // Every code is reported as logout success, which clears the stored user.
                QiXunChannel.super.onLogoutSuccess();
            }

            @Override
            public void onPayFail(int code, String msg) {
                BRLogger.d("%d %s", code, msg);
                // The failure is reported with an empty message; the code and message appear only
                // in the log.
                QiXunChannel.super.onPaymentFailure("");
            }

            @Override
            public void onPaySuccess() {
                BRLogger.d("");
                QiXunChannel.super.onPaymentSuccess();
            }

            @Override
            public void submitRoleEventResult(int code, String msg) {
                BRLogger.d("%d %s", code, msg);
                // Every code is reported as role upload success against the stored role.
                QiXunChannel.super.onUpRoleSuccess();
            }
        }, !BRUtils.isPortrait());
        BRLogger.d("onInit....end....");
    }

    @Override
    public void onLogin(boolean autoLogin) {
        BRLogger.d("onLogin...start...%s", String.valueOf(autoLogin));
        HuoUnionHelper.getInstance().login();
        BRLogger.d("onLogin....end....");
    }

    @Override
    public void onLogout(BRSdkState state) {
        BRLogger.d("onLogout...start...");
        HuoUnionHelper.getInstance().logout();
        BRLogger.d("onLogout....end....");
    }

    @Override
    public void onPayment(BRSdkState state, BRSdkPay data) {
        BRLogger.d("onPayment...start...%s", BRJson.toJson(data));
        // Builds a HuoUnion order from the payment: the order number serves as both CP order id
        // and ext, and null text fields fall back through fmtNull.
        Order order = new Order();
        order.setIsStandard(2);
        order.setCurrency("CNY");
        order.setCpOrderId(data.getOrderNum());

        // The integer price is divided by 100 as a float, so 600 becomes 6.0.
        order.setProductPrice(BRUtils.fmtInt(data.getProductPrice()) / 100f);
        order.setProductId(fmtNull(data.getProductId()));
        order.setProductCnt(BRUtils.fmtInt(data.getProductCount()));
        order.setProductName(fmtNull(data.getProductName()));
        order.setProductDesc(fmtNull(data.getProductDesc()));
        order.setExt(fmtNull(data.getOrderNum()));
        HuoUnionHelper.getInstance().pay(order);
        BRLogger.d("onPayment....end....");
    }

    @Override
    public void onProtocol() {
        // Accepts the protocol at once, saving it and reporting success, instead of showing the
        // protocol dialog.
        super.onProtocolEnd(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BRLogger.d("onRequestPermissionsResult...start...%d...%s...%s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
        HuoUnionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onUpRole(BRSdkState state, BRSdkRole role) {
        BRLogger.d("onUpRole...start...%s", BRJson.toJson(role));
        HuoUnionUserInfo info = new HuoUnionUserInfo();
        /*	事件类型     1:进入游戏（角色上线/登录）	2:角色创建	3:角色升级	4:角色（下线）	5:其他*/
        if (role.getRoleEvent() == BRSdkRole.Event.online) {
            info.setEvent("1");
        } else if (role.getRoleEvent() == BRSdkRole.Event.create) {
            info.setEvent("2");
        } else if (role.getRoleEvent() == BRSdkRole.Event.levelUp) {
            info.setEvent("3");
        } else if (role.getRoleEvent() == BRSdkRole.Event.offline) {
            info.setEvent("4");
        } else {
            info.setEvent("5");
        }
        info.setServerId(fmtNull(role.getServerId()));
        info.setServerName(fmtNull(role.getServerName()));
        info.setRoleId(fmtNull(role.getRoleId()));
        info.setRoleName(fmtNull(role.getRoleName()));
        info.setRoleLevel(BRUtils.fmtInt(role.getRoleLevel()));
        info.setRoleVip(BRUtils.fmtInt(role.getVipLevel()));
        info.setCreate_time(BRUtils.fmtLong(role.getCreateTime()));
        // Whole seconds since the epoch, so 1234567 milliseconds becomes 1234.
        info.setLevelup_time(System.currentTimeMillis() / 1000);
        HuoUnionHelper.getInstance().submitRoleEvent(info);
        BRLogger.d("onUpRole....end....");
    }

    @Override
    protected void setSdkCode(String platform, String paymentCode) {
        // Ignores the arguments and always registers FLAG, so the platform is "br52w" and the
        // payment code "br52w_sdk"; this runs during BaseChannel's constructor.
        super.setSdkCode(FLAG, FLAG + "_sdk");
    }
}
