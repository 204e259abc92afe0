/*
 * Application base that routes process start-up and configuration changes into the SDK singleton.
 * The base context is swapped for the context returned by BRSdkApi.onAttach. The SDK's create and
 * configuration hooks run before the parent's handlers. Three protected helpers pass a key and a
 * default value through to the matching SdkData lookup.
 */
package com.welvolor.android;

import android.content.Context;
import android.content.res.Configuration;

import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.platform.BRCApplication;
import com.welvolor.android.utils.BRLogger;

public class BRApplication extends BRCApplication {
    public BRApplication() {
        super(0);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The parent receives the configuration context built by onAttach, not base itself, so the
        // Application's resources follow the locale chosen there.
        super.attachBaseContext(BRSdkApi.getInstance().onAttach(base));
    }

    protected <T> T getEnvironment(String key, T defValue) {
        return SdkData.getRuntimeValue(key, defValue);
    }

    protected <T> T getSdkChannel(String key, T defValue) {
        return SdkData.getChannelConfig(key, defValue);
    }

    protected <T> T getSdkConfig(String key, T defValue) {
        return SdkData.getConfig(key, defValue);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        BRSdkApi.getInstance().onConfiguration(config);
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate() {
        BRSdkApi.getInstance().onAppCreate(this);
        super.onCreate();
        BRLogger.d("");
    }

    public BRApplication(int unused) {
        super(0);
    }
}
