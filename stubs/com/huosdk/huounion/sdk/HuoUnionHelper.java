// Stand-in for the 7xun (HuoUnion) channel SDK, the sign-in and billing service
// com.huosdk.huounion.sdk.HuoUnionHelper. It has no UI and no server: every call is answered at
// once through the callback given to init. Sign-in answers the member id set with
// setMemberId (a failure when none is set); payment answers unpaid unless setPaid(true) was called.
package com.huosdk.huounion.sdk;

import android.app.Activity;
import android.content.Intent;

import com.huosdk.huounion.sdk.domain.pojo.UserToken;
import com.huosdk.huounion.sdk.pay.Order;
import com.huosdk.huounion.sdk.plugin.IHuoUnionSDKCallback;
import com.huosdk.huounion.sdk.user.HuoUnionUserInfo;

public class HuoUnionHelper {

    private static final HuoUnionHelper INSTANCE = new HuoUnionHelper();

    private static String memberId;
    private static boolean paid = false;

    private IHuoUnionSDKCallback callback;

    public static HuoUnionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The channel member id the next sign-in answers; null makes sign-in fail.
     */
    public static void setMemberId(String id) {
        memberId = id;
    }

    /**
     * Whether payments are answered as paid (default false: unpaid).
     */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public void init(Activity activity, IHuoUnionSDKCallback callback, boolean landscape) {
        this.callback = callback;
        callback.onInitResult(1, "初始化成功");
    }

    public void login() {
        if (memberId == null || memberId.isEmpty()) {
            callback.onLoginFail(-1, "登录失败");
            return;
        }
        UserToken token = new UserToken();
        token.cp_mem_id = memberId;
        callback.onLoginSuccess(token);
    }

    public void logout() {
        callback.onLogoutFinished(1);
    }

    public void pay(Order order) {
        if (paid) {
            callback.onPaySuccess();
        } else {
            callback.onPayFail(-1, "支付取消");
        }
    }

    public void submitRoleEvent(HuoUnionUserInfo info) {
        callback.submitRoleEventResult(1, "上报成功");
    }

    /**
     * No exit dialog here: the exit is confirmed at once.
     */
    public void showDefaultExitUI() {
        callback.onExitGameResult(1);
    }

    public void showFloatButton() {
    }

    public void hideFloatButton() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRestart() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
