/*
 * Base OkHttp callback that manages an optional loading dialog and moves results to the main
 * thread. onResponse dismisses loading and reads the body on the calling thread. On the main
 * thread it then either shows a bind-phone prompt taken from the body or hands the body straight
 * to onSuccess; the prompt calls onSuccess once it is dismissed. Network failures and errors in
 * these steps end in onFailure(Throwable, String), which toasts the message. Subclasses override
 * onSuccess and use checkSuccess to turn the body into a checked ApiResponse.
 */
package com.welvolor.android.event;

import android.content.DialogInterface;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import com.welvolor.android.R;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.error.BRResponseException;
import com.welvolor.android.ui.BindPhoneDialog;
import com.welvolor.android.ui.ConfirmDialog;
import com.welvolor.android.ui.LoadingDialog;
import com.welvolor.android.ui.NetCheckDialog;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求监听
 */
public abstract class BRHttpListener implements Callback {

    private LoadingDialog loadingDialog;

    /**
     * The cast selects the String overload, since a bare null fits both reference-type
     * constructors; a null message creates no dialog.
     */
    public BRHttpListener() {
        this((String) null);
    }

    public BRHttpListener(LoadingDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    /**
     * Creates and shows the loading dialog at construction, before any request runs; empty or null
     * text leaves the dialog null.
     */
    public BRHttpListener(String loadingMessage) {
        if (BRUtils.isNotEmpty(loadingMessage)) {
            loadingDialog = new LoadingDialog(loadingMessage);
            loadingDialog.createAndShow();
        }
    }

    private String getString(int stringRes) {
        return SdkCore.getApplication().getString(stringRes);
    }

    /**
     * Shows the network check dialog first, then shows the given dialog again once that one is
     * dismissed.
     */
    private void showDialogAfterDismiss(ConfirmDialog dialog) {
        new NetCheckDialog() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                super.onDismiss(dialogInterface);
                dialog.show();
            }
        }.createAndShow();
    }

    /**
     * Returns true only when the body holds data.showPhoneData with an int showType and a string
     * showTips, and showType is not 2; in that case the dialog owns the call to onSuccess. A
     * missing key, bad JSON or showType 2 (which throws) lands in the catch and returns false, so
     * the caller runs onSuccess itself. Example: showType 1 gives a prompt that can be cancelled,
     * showType 3 one that cannot.
     */
    private boolean handleShowPhoneTips(final String body) {
        try {
            JSONObject showPhoneData = new JSONObject(BRUtils.fmtNull(body))
                    .getJSONObject("data")
                    .getJSONObject("showPhoneData");
            final int showType = showPhoneData.getInt("showType");
            final String showTips = showPhoneData.getString("showTips");
            if (showType == 2) throw new RuntimeException();

            new BindPhoneDialog() {
                @Override
                public void onShow(DialogInterface dialog) {
                    setCancelable(showType == 1);
                    setMessage(showTips);
                    super.onShow(dialog);
                }

                @Override
                public void dismiss() {
                    // onSuccess runs only after the prompt closes; its errors are caught here and
                    // passed to onFailure.
                    super.dismiss();
                    try {
                        BRHttpListener.this.onSuccess(body);
                    } catch (Throwable e) {
                        BRHttpListener.this.onFailure(e, e.getMessage());
                    }
                }
            }.createAndShow();
            return true;
        } catch (Throwable e) {
            BRLogger.w(e);
        }
        return false;
    }

    protected void dismissLoading() {
        if (BRUtils.isNotEmpty(loadingDialog) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void handleResponseBody(final Response response) throws Throwable {
        // string() reads the whole body once; the regex replaces every literal "[]" with null, so
        // {"list":[]} becomes {"list":null}.
        final String body = response.body().string().replaceAll("\\[]", "null");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                BRHttpListener.this.onFailure(throwable, throwable.getMessage());
            }

            @Override
            protected void onRunning() throws Throwable {
                if (!handleShowPhoneTips(body)) { // 展示登录提示
                    BRHttpListener.this.onSuccess(body);
                }
            }
        });
    }

    /**
     * Returns true when the network is up. Otherwise it hides and dismisses loading and shows an
     * error with two buttons: detect swaps in the network check dialog, and retry calls listener.
     * It then returns false.
     */
    public boolean checkNetwork(BRValueListener<ConfirmDialog> listener) {
        if (!BRUtils.isNetworkAvailable()) {
            hideLoading();
            if (BRUtils.isNotEmpty(loadingDialog)) {
                loadingDialog.dismiss();
            }
            ConfirmDialog.createError(BRUtils.isXiaomi() ?
                            getString(R.string.welvolor_mi_disconnect) :
                            getString(R.string.welvolor_disconnect_error))
                    .setNegativeButton(R.string.welvolor_detect_text, new BRValueListener<ConfirmDialog>() {
                        @Override
                        public void onValue(ConfirmDialog value) {
                            value.hide();
                            showDialogAfterDismiss(value);
                        }
                    })
                    .setPositiveButton(R.string.welvolor_retry_text, listener)
                    .createAndShow();
            return false;
        }
        return true;
    }

    public void hideLoading() {
        if (BRUtils.isNotEmpty(loadingDialog)) {
            loadingDialog.hide();
        }
    }

    public void showLoading() {
        if (BRUtils.isNotEmpty(loadingDialog)) {
            loadingDialog.show();
        }
    }

    protected void onSuccess(String body) throws Throwable {

    }

    /**
     * Returns the parsed response when isSuccess holds and throws BRResponseException when it does
     * not. Unparseable JSON copies the body to the clipboard, is logged, and throws a Throwable
     * with a localized message.
     */
    protected ApiResponse checkSuccess(String body) throws Throwable {
        try {
            ApiResponse data = new ApiResponse(body);
            if (!data.isSuccess()) {
                throw new BRResponseException(data);
            }
            return data;
        } catch (JSONException e) {
            BRUtils.copyToClipboard(body);
            BRLogger.e(e, "Parsing failed");
            throw new Throwable(getString(R.string.welvolor_analyze_failed));
        }
    }

    @Override
    public final void onFailure(Call call, final IOException e) {
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onFailure(Throwable throwable) {
                // Dismisses here as well, so the dialog closes even when the forwarded handler
                // throws.
                dismissLoading();
                super.onFailure(throwable);
            }

            @Override
            protected void onRunning() throws Throwable {
                dismissLoading();
                BRHttpListener.this.onFailure(e, BRUtils.getErrorMessage(e));
            }
        });
    }

    protected void onFailure(Throwable throwable, String message) {
        // A message equal to "Canceled" skips the toast but is still logged.
        if (!TextUtils.equals(message, "Canceled")) { // 过滤取消请求
            BRUtils.shortToast(message);
        }
        BRLogger.w(throwable, "Response error");
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                dismissLoading();
            }
        });
        // Errors while reading or posting the body are wrapped in an IOException and routed
        // through the final onFailure, which dismisses loading again.
        try {
            handleResponseBody(response);
        } catch (Throwable throwable) {
            BRLogger.w(throwable);
            onFailure(call, new IOException(throwable));
        }
    }
}
