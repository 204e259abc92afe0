/*
 * Holds process-wide SDK state in memory only; it is lost when the process restarts. configMap
 * combines the sign config, the main config file and values set at runtime; channelConfig holds
 * the channel file; runtimeMap holds device and session values. It also keeps the parsed init,
 * login and real-name results, the area codes and the current role. Each parse method catches
 * every Throwable and only logs it, and the getters fall back to defaults for missing keys, so
 * failed parsing leaves defaults in effect. SdkCore.init parses the sign config first, because
 * isDebugMode reads the "ddd" entry that the sign config writes.
 */
package com.welvolor.android.core;

import android.text.TextUtils;

import com.brplug.brgame.BRNative;
import com.brplug.encrypt.BRRSA;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.data.AreaCode;
import com.welvolor.android.data.BRInitResult;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.data.BRSdkConfig;
import com.welvolor.android.data.RealNameInfo;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.platform.BaseChannel;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local cache data center
 */
public class SdkData {
    /**
     * Created eagerly; every static getter goes through this one instance.
     */
    private static SdkData instance = new SdkData();

    private BRHashMap runtimeMap = new BRHashMap();
    private BRHashMap channelConfig = new BRHashMap();
    /**
     * Read and written from any thread, with no locking shown here.
     */
    private BRHashMap configMap = new BRHashMap();

    /**
     * isLoggedIn and getLoginToken derive from this; clearLoginResult sets it back to null on
     * logout.
     */
    private BRLoginResult loginResult;
    /**
     * Null until parseInitResult succeeds; SdkCore.doLogin polls this getter.
     */
    private BRInitResult initResult;
    private BRSdkRole role;
    private RealNameInfo realNameResult;

    /**
     * parseAreaCodes appends to the list instead of replacing it, so parsing the same array twice
     * leaves duplicates.
     */
    private ArrayList<AreaCode> areaCodes = new ArrayList<>();

    private SdkData() {

    }

    public static SdkData getInstance() {
        return instance;
    }

    /**
     * Background configuration information required by the SDK
     */
    public void parseConfig(String jsonString) {
        try {
            // Logs the raw text only when "ddd" is already true, which requires parseSignConfig to
            // have run first.
            if (isDebugMode()) BRLogger.d("%s", jsonString);
            BRJson.toBRMap(jsonString, configMap);
        } catch (Throwable throwable) {
            BRLogger.e(throwable, "Configuration failed: %s", jsonString);
        }
    }

    public static String getPlatformName() {
        return getInstance().configMap.get("Platform", "");
    }

    public static <T> T getConfig(String key, T defaultValue) {
        return getInstance().configMap.get(key, defaultValue);
    }

    public static boolean isDebugMode() {
        // The "ddd" value is written by parseSignConfig; before that the default false applies.
        return getInstance().configMap.get("ddd", false);
    }

    public static int getSplashType() {
        return getInstance().configMap.get("SplashType", 1);
    }

    public static String getAppId() {
        return getConfig(SdkConstants.APP_ID_KEY, "");
    }

    public static String getAppKey() {
        return getConfig(SdkConstants.APP_KEY_KEY, "");
    }

    public static String getUserPhoneUrl(String url) {
        // The "UserPhone" key overrides the BRSdkConfig default base, and fmtUrl joins the base
        // with the given path.
        return BRUtils.fmtUrl(getConfig("UserPhone", BRSdkConfig.userPhone), url);
    }

    public static String getPayPhoneUrl(String url) {
        return BRUtils.fmtUrl(getConfig("PayPhone", BRSdkConfig.payPhone), url);
    }

    public static String getUserApiUrl(String url) {
        return BRUtils.fmtUrl(getConfig("UserApi", BRSdkConfig.userApi), url);
    }

    public static String getSdkWebUrl(String url) {
        String sdkHost = getConfig("SDKWebHost", BRSdkConfig.sdkHost);
        // With an empty "SDKWebHost" and an empty default, the host comes from the user base URL,
        // with "user.phone" replaced by "sdk".
        if (BRUtils.isEmpty(sdkHost)) {
            sdkHost = getUserPhoneUrl("").replace("user.phone", "sdk");
        }
        return BRUtils.fmtUrl(sdkHost, url);
    }

    public static String getWxAppId() {
        // Without a "WXAppId" key, the default text passes through fmtNull.
        return BRUtils.fmtNull(getConfig("WXAppId", "YOUR_WX_APP_ID"));
    }

    public void parseChannelConfig(String jsonString) {
        try {
            if (isDebugMode()) BRLogger.d("%s", jsonString);
            BRJson.toBRMap(jsonString, channelConfig);
        } catch (Throwable throwable) {
            // Logs a warning where parseConfig logs an error; entries merged before the failure
            // stay in channelConfig.
            BRLogger.w(throwable, "Configuration failed: %s", jsonString);
        }
    }

    /**
     * Channel configuration data
     */
    public static <T> T getChannelConfig(String key, T defaultValue) {
        return getInstance().channelConfig.get(key, defaultValue);
    }

    public static String getChannelClassName() {
        // When "brChannel" is absent, SdkCore.loadPlugin instantiates BaseChannel itself.
        return getChannelConfig("brChannel", BaseChannel.class.getName());
    }

    public static int getSplashMode() {
        return getInstance().configMap.get("Splash", 2);
    }

    public void parseSignConfig(String jsonString) {
        try {
            if (isDebugMode()) BRLogger.d("%s", jsonString);
            // The raw JSON is merged first; its "Sign" value is then decrypted with the embedded
            // RSA public key, and the decrypted JSON is merged into the same map.
            BRJson.toBRMap(jsonString, configMap);

            String sign = getConfig("Sign", "");

            String publicStr = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCXVfYj8uxD08XhVbHOCMRW2FmY21PdAokpnWB1HNCDn4TBu7N/eNvV6MRgGAZyhFAq3okPy4FMVLCP7YX8bt/kU1kkQT2su0+m6wTivkMD6WIpij8nJjLuhk2HHeMptzfwdFecfGNnDYSzCUqUCzkB/ghBfqZQl5o31ttlwIYlyQIDAQAB";
            String json = new BRRSA(publicStr).decryptByPublic(sign);
            BRJson.toBRMap(json, configMap);

            // Written after both merges, so neither JSON can set the debug flag; a failure in an
            // earlier step skips this and leaves "ddd" unset.
            configMap.put("ddd", BRNative.ddd());

            BRLogger.d("%s", configMap);
        } catch (Throwable throwable) {
            BRLogger.e(throwable, "Sign config failed", jsonString);
        }
    }

    public void parseRealNameResult(JSONObject jsonObject) {
        try {
            BRLogger.d("%s", jsonObject);
            realNameResult = BRJson.toBean(jsonObject, new RealNameInfo());
            BRLogger.d("IDResult: %s", realNameResult);
        } catch (Throwable throwable) {
            BRLogger.e(throwable, "Real-name resolution failed");
        }
    }

    public static BRInitResult getInitResult() {
        return getInstance().initResult;
    }

    public void parseInitResult(JSONObject jsonObject) {
        try {
            BRLogger.d("%s", jsonObject);
            // A failed parse leaves the previous initResult, which is null on first use, so
            // doLogin keeps polling.
            initResult = BRJson.toBean(jsonObject, new BRInitResult());
            BRLogger.d("InitResult: %s", initResult);
        } catch (Throwable throwable) {
            BRLogger.e(throwable, "Initialization parsing failed");
        }
    }

    public void parseAreaCodes(JSONArray jsonArray) {
        try {
            BRLogger.d("%s", jsonArray);
            // A Throwable stops the loop; the area codes added before it stay in the list.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                areaCodes.add(BRJson.toBean(jsonObject, new AreaCode()));
            }
            BRLogger.d("AreaCode: %s", areaCodes);
        } catch (Throwable throwable) {
            BRLogger.e(throwable, "Phone area code failed.");
        }
    }


    public static List<AreaCode> getAreaCodes() {
        // Returns the live list, so callers see later appends.
        return getInstance().areaCodes;
    }

    public void parseLoginResult(JSONObject jsonObject) {
        try {
            BRLogger.d("%s", jsonObject);
            loginResult = BRJson.toBean(jsonObject, new BRLoginResult());
            BRLogger.d("LoginResult: %s", loginResult);
        } catch (Throwable throwable) {
            BRLogger.e(throwable, "Login parsing failed");
        }
    }

    /**
     * The storage of the following information will not be persisted and will be lost when the process reboots
     */
    public static <T> T getRuntimeValue(String key, T defaultValue) {
        // Read through the same typed-default lookup as the other maps.
        return getInstance().runtimeMap.get(key, defaultValue);
    }

    public static float getSysFontScale() {
        return getInstance().runtimeMap.get("sysFontScale", 1f);
    }

    public void setSysFontScale(float sysFontScale) {
        runtimeMap.put("sysFontScale", sysFontScale);
    }

    public void setAppId(String appId) {
        configMap.put(SdkConstants.APP_ID_KEY, appId);
    }

    public void setAppKey(String appKey) {
        configMap.put(SdkConstants.APP_KEY_KEY, appKey);
    }

    public static String getAndroidImei() {
        return getInstance().runtimeMap.get("androidIMEI", "");
    }

    public void setAndroidImei(String androidImei) {
        runtimeMap.put("androidIMEI", androidImei);
    }

    public static String getAndroidId() {
        return getInstance().runtimeMap.get("androidId", "");
    }

    public void setAndroidId(String androidId) {
        runtimeMap.put("androidId", androidId);
    }

    public static String getChannelCode() {
        return getInstance().runtimeMap.get("channelCode", "");
    }

    public void setChannelCode(String channelCode) {
        runtimeMap.put("channelCode", channelCode);
    }

    public static String getDeviceOaid() {
        return getInstance().runtimeMap.get("deviceOAID", "");
    }

    public void setDeviceOaid(String deviceOaid) {
        runtimeMap.put("deviceOAID", deviceOaid);
    }

    public static String getSdkPlatform() {
        return getInstance().runtimeMap.get("sdkPlatform", SdkConstants.CHANNEL_MAIN);
    }

    public void setSdkPlatform(String sdkPlatform) {
        runtimeMap.put("sdkPlatform", sdkPlatform);
    }

    public static String getPaymentCode() {
        return getInstance().runtimeMap.get("paymentCode", SdkConstants.FLAVOR_TAG);
    }

    public void setPaymentCode(String paymentCode) {
        runtimeMap.put("paymentCode", paymentCode);
    }

    public static boolean isLoggedIn() {
        // True only when the token below is non-empty.
        return BRUtils.isNotEmpty(getLoginToken());
    }

    public static String getLoginToken() {
        // Returns "" when there is no login result or no trumpet data; otherwise the token.
        return BRUtils.isNotEmpty(getLoginResult())
                && BRUtils.isNotEmpty(getLoginResult().getUserData().getTrumpetData()) ? getLoginResult().getUserData().getTrumpetData().getToken() : "";
    }

    public static BRLoginResult getLoginResult() {
        return getInstance().loginResult;
    }

    public void clearLoginResult() {
        loginResult = null;
    }

    public static boolean isSplashShown() {
        // Kept in configMap but set at runtime, so it also resets on a process restart.
        return getInstance().configMap.get("splashShown", false);
    }

    public void setSplashShown(boolean shown) {
        configMap.put("splashShown", shown);
    }

    public void setInstallId(String installId) {
        runtimeMap.put("installId", installId);
    }

    public static String getInstallId() {
        return getInstance().runtimeMap.get("installId", "");
    }

    public static String getLanguage() {
        return getConfig("Language", "zh-CN");
    }

    public void setLanguage(String language) {
        // fmtNull is applied before storing, and isChinese compares with "zh-CN" exactly.
        configMap.put("Language", BRUtils.fmtNull(language));
    }

    public static boolean isChinese() {
        // True also when no language was set, because the default is "zh-CN".
        return TextUtils.equals(getLanguage(), "zh-CN");
    }

    public void setMacAddress(String address) {
        runtimeMap.put("macAddress", address);
    }

    public static String getMacAddress() {
        return getInstance().runtimeMap.get("macAddress", "");
    }

    public void setFloating(final boolean floating) {
        // The flag that SdkCore.updateFloating compares against to drop repeated show or hide
        // requests.
        runtimeMap.put("floatState", floating);
    }

    public static boolean isFloating() {
        return getInstance().runtimeMap.get("floatState", false);
    }

    public static String getLoggedInUserId() {
        // Returns "" when there is no login result; this does not check the token.
        return BRUtils.isNotEmpty(getLoginResult())
                ? getLoginResult().getUserData().getUserId() : "";
    }

    public static boolean isSingleBrsdk() {
        return getInstance().runtimeMap.get("singleBrsdk", false);
    }

    public void setSingleBrsdk(boolean singleBrsdk) {
        runtimeMap.put("singleBrsdk", singleBrsdk);
    }

    public static BRSdkRole getRole() {
        return getInstance().role;
    }

    public void setRole(BRSdkRole role) {
        // Kept only in memory, with no validation here; SdkCore.submitRole checks ids before
        // uploading.
        this.role = role;
    }
}
