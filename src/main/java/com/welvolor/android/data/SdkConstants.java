/*
 * Collects fixed SDK values: the version pair, names of bundled config files, key labels, the main
 * channel id, a request timeout, an input length cap, a public key, the JavaScript bridge name and
 * the server endpoint paths. Every field of an interface is implicitly public static final. The
 * code 950 is the name 9.5.0 without its dots, and a TIMEOUT_MS of 3000 means three seconds.
 */
package com.welvolor.android.data;

/**
 * SDK参数
 */
public interface SdkConstants {

    /**
     * SDK版本
     */
    int SDK_VERSION_CODE = 950;
    /**
     * SDK版本名称
     */
    String SDK_VERSION_NAME = "9.5.0";

    /**
     * 签名配置文件
     */
    String SIGN_CONFIG_FILE = "welvolor_sign_config.json";
    /**
     * 配置文件
     */
    String CONFIG_FILE = "welvolor_config.json";
    /**
     * 渠道文件
     */
    String CHANNEL_FILE = "welvolor_channel.json";

    /**
     * APPID标签
     */
    String APP_ID_KEY = "AppId";
    /**
     * APPKEY标签
     */
    String APP_KEY_KEY = "AppKey";
    /**
     * 主渠道号
     */
    String CHANNEL_MAIN = "yxchannelmain";
    /**
     * 渠道标识
     */
    String FLAVOR_TAG = "boRan";
    /**
     * 请求超时时间
     */
    long TIMEOUT_MS = 3000;
    /**
     * 账号密码最大长度
     */
    int MAX_LENGTH = 48;

    /**
     * 公钥
     */
    String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCXVfYj8uxD08XhVbHOCMRW2FmY21PdAokpnWB1HNCDn4TBu7N/eNvV6MRgGAZyhFAq3okPy4FMVLCP7YX8bt/kU1kkQT2su0+m6wTivkMD6WIpij8nJjLuhk2HHeMptzfwdFecfGNnDYSzCUqUCzkB/ghBfqZQl5o31ttlwIYlyQIDAQAB";

    /**
     * androidJS桥接
     */
    String JS_BRIDGE_NAME = "appAndroidJS";

    /**
     * Each path starts with "/" and carries no host part, so it is appended to a base address; the
     * login, reg, info, trumpet and game groups share prefixes.
     */
    interface ApiPaths {

        String PATH_INIT = "/init"; // 初始化
        String PATH_SMS_CODE = "/language/sms_code"; // 获取配置信息


        String PATH_LOGIN_USER = "/login/user"; // 登录
        String PATH_LOGIN_AUTH = "/login/auth"; // 游客，游戏账号自动验证
        String PATH_LOGIN_PLATFORM = "/login/platform"; // 平台号登录
        String PATH_GAME_ROLE = "/game_role"; // 上报角色数据
        String PATH_GAME_INIT = "/game/init"; // 上报初始化
        String PATH_LOGOUT = "/logout"; // 退出登录

        String PATH_REG_GET_PHONE = "/reg/get_phone"; // 获取手机号校验
        String PATH_REG_USER_NAME = "/reg/user_name"; // 游客转账号密码
        String PATH_REG_AUTH_PHONE = "/reg/auth_phone"; // 游客转手机混合登录

        String PATH_CRASH = "/crash"; // 上报崩溃

        String PATH_INFO_IDENTIFY_SET = "/info/identify_set"; // 实名认证信息

        String PATH_PHONE_BIND_GET_CODE = "/info/phone_bind/get_code"; // 绑定手机号 获取验证码
        String PATH_PHONE_BIND_AUTH_CODE = "/info/phone_bind/auth_code"; // 绑定手机号 验证码

        String PATH_TRUMPET_LIST = "/trumpet/list"; // 获取用户提现账号列表
        String PATH_TRUMPET_ADD = "/trumpet/add"; // 新增提现账号
        String PATH_TRUMPET_SET_REMARK = "/trumpet/set_remark"; // 设置备注名
        String PATH_TRUMPET_CHECK = "/trumpet/check"; // 提现账号有效验证

        String PATH_GAME_SDK_IDENTIFY = "/game/sdk/identify"; // SDK 已经实名认证成功 游戏平台做备份

        String PATH_HANDLE_REQUEST = "/handle_request"; // 集中处理请求接口
    }
}
