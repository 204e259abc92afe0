package com.welvolor.android.event;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;

/**
 * SDK 事件回调<br>
 * Every method is called on the main thread, once per registered listener.
 */
public interface BREventListener {

    /**
     * 初始化结束
     */
    void onInitFinished(BRSdkState state);

    /**
     * 登录结束; the user is null when the login failed.
     */
    void onLoginFinished(BRSdkState state, BRSdkUser user);

    /**
     * 隐私协议结束
     */
    void onProtocolEnd(BRSdkState state);

    /**
     * 支付结束
     */
    void onPayFinished(BRSdkState state, BRSdkPay pay);

    /**
     * 角色上报结束
     */
    void onUpRoleFinished(BRSdkState state, BRSdkRole role);

    /**
     * 退出游戏结束; on success the SDK then closes the app.
     */
    void onExitFinished(BRSdkState state);

    /**
     * 退出登录结束
     */
    void onLogoutFinished(BRSdkState state);

}
