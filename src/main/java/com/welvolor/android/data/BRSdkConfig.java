package com.welvolor.android.data;

/**
 * SDK 默认配置<br>
 * Fallbacks used when welvolor_config.json names no value. No default server is known, so the
 * hosts are empty and the config file must supply them.
 */
public final class BRSdkConfig {

    /**
     * 用户服务地址 (UserPhone)
     */
    public static final String userPhone = "";
    /**
     * 支付服务地址 (PayPhone)
     */
    public static final String payPhone = "";
    /**
     * 用户接口地址 (UserApi)
     */
    public static final String userApi = "";
    /**
     * 网页地址 (SDKWebHost); when empty the web host is derived from the user service address.
     */
    public static final String sdkHost = "";
    /**
     * APK 签名块中渠道信息的 ID (Walle)
     */
    public static final int walleChannel = 0x71777777;

    /**
     * Constants only; the private constructor keeps the class from being instantiated or
     * subclassed.
     */
    private BRSdkConfig() {
    }
}
