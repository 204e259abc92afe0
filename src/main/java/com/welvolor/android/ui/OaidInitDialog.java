/*
 * Drives SDK startup behind a loading dialog. Showing it clears any stored login result, and
 * createAndShow then requests the OAID asynchronously, stores it and posts the init request. A
 * successful init response is parsed and passed to onChannelReady. That method may swap the
 * platform for a plain BaseChannel, then either initialises the platform directly when the
 * language is Chinese or first loads area codes. If a request fails, an error dialog opens whose
 * retry button restarts init through BRSdkApi.
 */
package com.welvolor.android.ui;

import android.text.TextUtils;

import com.brplug.oaid.BROAID;
import com.brplug.oaid.BROAIDListener;
import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.data.AreaCode;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.platform.BaseChannel;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

/**
 * Loading dialog that fetches the OAID, calls init with it and then hands off to the platform's
 * init; failures offer a retry.
 */
public class OaidInitDialog extends LoadingDialog {
    public OaidInitDialog() {
        // Passes null as the message, so this loading dialog is given no message text.
        super(null);
    }

    private void onChannelReady(ApiResponse response) {
        // For any platform other than "yxchannelmain" with login mode "1", the current
        // platform is replaced by a plain BaseChannel.
        if (!TextUtils.equals(SdkConstants.CHANNEL_MAIN, SdkData.getSdkPlatform()) && SdkData.getInitResult().isLoginModeOne()) {
            BRLogger.d("The current channel is invalid(%s)", SdkData.getSdkPlatform());
            SdkCore.setPlatform(new BaseChannel(SdkData.getSdkPlatform(), SdkData.getPaymentCode()));
        }
        // When the language is Chinese, the area-code request is skipped. For every other
        // language, the area codes are loaded before the platform is initialised.
        if (SdkData.isChinese()) {
            SdkCore.getPlatform().init(BRSdkState.success(response.getMessage()));
        } else {
            loadLanguageConfig(response);
        }
    }

    private static void retryInit(ConfirmDialog dialog) {
        // Retry restarts the whole init through BRSdkApi.onInit instead of resending only the
        // request that failed.
        BRSdkApi.getInstance().onInit();
    }

    private void showRetryDialog(Throwable t, String desc) {
        // Both requests use this method on failure, so either failure offers the same retry path.
        ConfirmDialog
                .createError(desc)
                .setPositiveButton(R.string.welvolor_retry_text, dialog -> retryInit(dialog))
                .createAndShow();
    }

    private void loadLanguageConfig(ApiResponse response) {
        String url = SdkData.getUserApiUrl(SdkConstants.ApiPaths.PATH_SMS_CODE);
        BRUtils.httpPost(url, null, new BRHttpListener(this) {
            @Override
            protected void onSuccess(String respText) throws Throwable {
                ApiResponse apiResponse = checkSuccess(respText);
                SdkData.getInstance().parseAreaCodes(apiResponse.getDataArray());
                // The extra "other" entry is appended after the parsed server list, so it always
                // comes last.
                SdkData.getAreaCodes().add(AreaCode.createOtherArea());
                // This passes the message from the earlier init response, captured from the
                // enclosing call, not the message from this area-code response.
                SdkCore.getPlatform().init(BRSdkState.success(response.getMessage()));
            }

            @Override
            protected void onFailure(Throwable t, String desc) {
                super.onFailure(t, desc);
                showRetryDialog(t, desc);
                // init gets the error even though a retry dialog is shown, so the platform sees a
                // failed init before any retry.
                SdkCore.getPlatform().init(BRSdkState.error(desc));
            }
        });
    }

    private void initWithOaid(String oaid) {
        // The caller has already stored the OAID in SdkData, and this request posts no parameters
        // of its own.
        BRLogger.d("OAID: %s", oaid);
        String url = SdkData.getUserPhoneUrl(SdkConstants.ApiPaths.PATH_INIT);
        BRUtils.httpPost(url, null, new BRHttpListener(this) {
            @Override
            protected void onSuccess(String respText) throws Throwable {
                ApiResponse apiResponse = checkSuccess(respText);
                // The init data is parsed first because onChannelReady reads
                // SdkData.getInitResult() to decide the platform.
                SdkData.getInstance().parseInitResult(apiResponse.getData());
                onChannelReady(apiResponse);
            }

            @Override
            protected void onFailure(Throwable t, String desc) {
                super.onFailure(t, desc);
                // No init call here; the platform waits until a retry succeeds.
                showRetryDialog(t, desc);
            }
        });
    }

    @Override
    public void createAndShow() {
        super.createAndShow();
        // The OAID arrives later through the listener, after the loading dialog is already
        // visible.
        BROAID.getInstance().getOAID(SdkCore.getApplication(), new BROAIDListener() {
            @Override
            public void onOAIDResult(String supplier, String oaid) {
                BRLogger.d("[%s] %s", supplier, oaid);
                SdkData.getInstance().setDeviceOaid(oaid);
                initWithOaid(oaid);
            }
        });
    }

    @Override
    public void show() {
        // Any previous login result is cleared each time this dialog is shown.
        SdkData.getInstance().clearLoginResult();
        super.show();
    }
}
