// Stand-in for the 7xun (HuoUnion) channel SDK's callback interface, the sign-in and billing service
// com.huosdk.huounion.sdk.plugin.IHuoUnionSDKCallback.
package com.huosdk.huounion.sdk.plugin;

import com.huosdk.huounion.sdk.domain.pojo.UserToken;

public interface IHuoUnionSDKCallback {

    /**
     * @param code 1 success
     */
    void onInitResult(int code, String msg);

    void onLoginSuccess(UserToken token);

    void onLoginFail(int code, String msg);

    void onLogoutFinished(int code);

    void onPaySuccess();

    void onPayFail(int code, String msg);

    void submitRoleEventResult(int code, String msg);

    /**
     * @param code 0 cancel, 1 confirmed exit
     */
    void onExitGameResult(int code);
}
