package com.welvolor.android.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.event.BREventListener;
import com.welvolor.android.event.BROAIDListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.ui.BRUIPermission;

/**
 * SDK 对外接口
 */
public interface IBRSdkApi {

    /**
     * 获取 OAID
     */
    @Deprecated
    void getOAID(BROAIDListener listener);

    /**
     * Activity.onActivityResult 中调用
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Application.onCreate 中调用
     */
    void onAppCreate(Application application);

    /**
     * Application.attachBaseContext 中调用; the caller must use the returned context.
     */
    Context onAttach(Context base);

    /**
     * onConfigurationChanged 中调用
     */
    void onConfiguration(Configuration newConfig);

    /**
     * 退出游戏
     */
    void onExit();

    /**
     * 初始化
     */
    void onInit();

    /**
     * 初始化
     */
    @Deprecated
    void onInit(String appId, String appKey);

    /**
     * 登录
     */
    void onLogin();

    /**
     * 退出登录 (用户中心)
     */
    void onLogout();

    /**
     * 支付
     */
    void onPay(BRSdkPay sdkPay);

    /**
     * 申请权限
     */
    void onPermission(BRUIPermission.Permission[] permissions, BRValueListener<BRUIPermission.Permission[]> listener);

    /**
     * 申请权限
     */
    void onPermission(BRUIPermission.Permission[] permissions, BRValueListener<BRUIPermission.Permission[]> listener, boolean finish);

    /**
     * 隐私协议
     */
    void onProtocol();

    /**
     * Activity.onRequestPermissionsResult 中调用
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * 上报角色
     */
    void onUpRole(BRSdkRole sdkUpRole);

    /**
     * 移除事件监听
     */
    void removeListener(BREventListener listener);

    /**
     * 设置事件监听
     */
    void setEventListener(BREventListener listener);

    /**
     * 隐私协议
     */
    @Deprecated
    void showProtocol();

}
