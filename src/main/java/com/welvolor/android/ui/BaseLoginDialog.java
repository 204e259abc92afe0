/*
 * Runs the login sequence behind the SDK's login screens: a request, then in turn an identity
 * check, phone binding, a trumpet choice, notices and a cover screen, each in its own dialog while
 * this one is hidden. The openId constructor makes createAndShow post straight to /login/platform.
 * The boolean constructor, when a saved account exists, shows a compact auto-login screen and
 * sends the stored credentials at once. Otherwise the dialog is centred for manual input.
 * requestLogin is the shared request path for username and token logins; its success goes to
 * onLoginResult, which parses the result into SdkData and starts checkIdentify, while its failure
 * brings this dialog back for another try.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import okhttp3.Call;
import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.data.TrumpetData;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.AccountStore;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseLoginDialog extends BaseDialog {
    /**
     * Key in the login result JSON whose true value marks a new registration and triggers
     * onRegister.
     */
    protected static final String registerKey = "_register";
    /**
     * Set only by the openId constructor, prefixed with the SDK platform; platform "p" and id "42"
     * give "p_42". When it is not empty, createAndShow skips the UI entirely.
     */
    private String savedOpenId;
    /**
     * True while the compact auto-login screen is in use. It selects the padded wrap-content
     * layout and the absence of a progress prompt. It is cleared on request failure or once the
     * delayed result is scheduled.
     */
    private boolean autoLogin;
    private Call authCall;
    /**
     * Deferred run of onLoginResult. It is held here so a tap on the account line can run it early
     * and the switch button can remove it.
     */
    private Runnable pendingLogin;
    /**
     * uptimeMillis at the start of the latest request; onLoginResult measures the elapsed wait
     * from it.
     */
    private long requestStartTime;

    /**
     * This constructor sets only savedOpenId, leaving cancelability and layout to their defaults.
     */
    BaseLoginDialog(String openId) {
        savedOpenId = SdkData.getSdkPlatform() + "_" + openId;
    }

    BaseLoginDialog(boolean autoLogin) {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Auto-login happens only when AccountStore has a last account. Otherwise the dialog falls
        // back to the centred manual layout.
        if (autoLogin) {
            AccountStore.SavedAccount account = AccountStore.loadLast();
            if (BRUtils.isNotEmpty(account)) {
                this.autoLogin = true;
                setContentView(R.layout.welvolor_automatic);
                // The stored password is passed through BRNative.d before it is sent as the login
                // password.
                String password = BRNative.d(account.password);
                startAutoLogin(account.account, password);
                return;
            }
        }
        showCentered();
    }

    private void applyWindowLayout(int gravity) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (gravity == Gravity.TOP) {
            params.windowAnimations = R.style.welvolor_top_in_out;
        } else {
            params.windowAnimations = R.style.welvolor_bottom_in_out;
        }
        // Auto-login uses a wrap-content window padded by 32dp horizontally and 16dp vertically.
        // The full form uses getDialogWidth() with no padding.
        if (autoLogin) {
            int padding = BRUtils.dpToPx(32.0F);
            View decorView = window.getDecorView();
            int safeSpacing = padding / 2;
            decorView.setPadding(padding, safeSpacing, padding, safeSpacing);
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            window.getDecorView().setPadding(0, 0, 0, 0);
            params.width = getDialogWidth();
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = gravity;
        window.setAttributes(params);
    }

    /**
     * Used only by the openId path. It dismisses at once, stores the result, then runs the worker,
     * after an identity dialog if one is required. A worker failure ends the login with the
     * throwable's message.
     */
    private void completeLogin(final ApiResponse response, final String openId) throws JSONException {
        dismiss();
        (SdkData.getInstance()).parseLoginResult(response.getData());
        runAfterIdentify(new BRUtils.Worker() {
            @Override
            protected void onFailure(Throwable throwable) {
                BRLogger.w(throwable);
                BRSdkState state = BRSdkState.error(throwable.getMessage());
                SdkCore.getInstance().notifyLoginEnd(state, (BRSdkUser) null);
            }

            @Override
            protected void onRunning() throws Throwable {
                // Reports success to the platform first. It then Base64-decodes userTemp from the
                // result, passes it through BRNative.e, and saves it with the user id and account.
                TrumpetData trumpetData = SdkData.getLoginResult().getUserData().getTrumpetData();
                SdkCore.getPlatform().onLogin(BRSdkState.success(""), trumpetData);
                byte[] base64Bytes = SdkData.getLoginResult().getUserData().getUserTemp().getBytes(StandardCharsets.UTF_8);
                String decodedData = new String(Base64.decode(base64Bytes, Base64.NO_WRAP));
                String encryptedData = BRNative.e(decodedData);
                String userId = SdkData.getLoginResult().getUserData().getUserId();
                String account = SdkData.getLoginResult().getUserData().getAccount();
                AccountStore.saveAccount(userId, account, encryptedData);
            }
        });
    }

    /**
     * Runs the worker immediately, or after the identity dialog ends by either result or cancel,
     * so the openId login is finished on both outcomes.
     */
    private void runAfterIdentify(final BRUtils.Worker worker) {
        if (SdkData.getLoginResult().isIdentifyVisible()) {
            new IdentifyDialog() {
                @Override
                protected void onIdentifyResult(ApiResponse response) throws JSONException {
                    super.onIdentifyResult(response);
                    worker.run();
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    super.onCancel(dialog);
                    worker.run();
                }
            }.createAndShow();
            return;
        }
        worker.run();
    }

    private void loginByOpenId(final String openId) {
        requestStartTime = SystemClock.uptimeMillis();
        BRHashMap params = new BRHashMap("openId", openId);
        String url = SdkData.getUserPhoneUrl("/login/platform");
        // Failure here only ends the login with the error message; unlike requestLogin, no dialog
        // is shown again.
        BRUtils.httpPost(url, params, new BRHttpListener() {
            @Override
            protected void onFailure(Throwable throwable, String errorMsg) {
                super.onFailure(throwable, errorMsg);
                BRSdkState state = BRSdkState.error(errorMsg);
                SdkCore.getInstance().notifyLoginEnd(state, (BRSdkUser) null);
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                ApiResponse apiResponse = checkSuccess(response);
                BaseLoginDialog.this.completeLogin(apiResponse, openId);
            }
        });
    }

    private void startAutoLogin(String account, String password) {
        applyWindowLayout(Gravity.BOTTOM);
        ((TextView) BaseLoginDialog.super.findViewById(R.id.brAccount)).setText(account);
        // Both views route to onClick. The account line runs a pending login at once; the switch
        // button cancels the request and shows the full form.
        BRUtils.setSafeClickListener(findViewById(R.id.brSwitch), this);
        BRUtils.setSafeClickListener(findViewById(R.id.brAccount), this);
        // The request starts from the constructor, so its Call is kept for the switch button to
        // cancel.
        authCall = loginWithUsername(account, password);
    }

    /**
     * Cancelling the identity dialog does not continue the flow. It brings this dialog back
     * centred, and show() clears the stored login result, so the user logs in again.
     */
    private void checkIdentify() {
        if (SdkData.getLoginResult().isIdentifyVisible()) {
            new IdentifyDialog() {
                @Override
                protected void onIdentifyResult(ApiResponse response) throws JSONException {
                    super.onIdentifyResult(response);
                    BaseLoginDialog.this.checkBindPhone();
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    super.onCancel(dialog);
                    BaseLoginDialog.this.show();
                    BaseLoginDialog.this.showCentered();
                }

                @Override
                public void onShow(DialogInterface dialog) {
                    super.onShow(dialog);
                    BaseLoginDialog.this.hide();
                }
            }.createAndShow();
            return;
        }
        checkBindPhone();
    }

    private void checkBindPhone() {
        // Binding is offered when isPhoneVisible() is true, or when the phone is bindable and
        // bindPhoneDayChanged() is true, because && binds tighter than ||.
        if ((SdkData.getLoginResult()).isPhoneVisible() || (
                SdkData.getLoginResult()).isPhoneBindable() && BRShared.getInstance().bindPhoneDayChanged()) {
            new BindPhoneDialog() {

                @Override
                public void dismiss() {
                    // Any dismissal of the binding dialog, whether completed or skipped, moves on
                    // to the trumpet choice.
                    super.dismiss();
                    BaseLoginDialog.this.showTrumpets();
                }

                @Override
                public void onShow(DialogInterface dialog) {
                    super.onShow(dialog);
                    BaseLoginDialog.this.hide();
                }
            }.createAndShow();
            return;
        }
        showTrumpets();
    }

    /**
     * Choosing a trumpet finishes the login. Cancelling returns to this dialog, with the login
     * result cleared by show().
     */
    private void showTrumpets() {
        new TrumpetDialog() {
            @Override
            void selectTrumpet(TrumpetData trumpetData) {
                super.selectTrumpet(trumpetData);
                BaseLoginDialog.this.finishLogin();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                BaseLoginDialog.this.show();
                BaseLoginDialog.this.showCentered();
            }

            @Override
            public void onShow(DialogInterface dialog) {
                super.onShow(dialog);
                BaseLoginDialog.this.hide();
            }
        }.createAndShow();
    }

    /**
     * Dismisses this dialog and reports success with the trumpet data now in the login result.
     * Notices and the cover screen appear afterwards, independent of this dialog.
     */
    private void finishLogin() {
        dismiss();
        TrumpetData trumpetData = (SdkData.getLoginResult().getUserData()).getTrumpetData();
        SdkCore.getPlatform().onLogin(BRSdkState.success(""), trumpetData);
        checkNotices();
    }

    private void checkNotices() {
        if (BRUtils.isNotEmpty((SdkData.getLoginResult()).getNotices())) {
            new BulletinDialog() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                    BaseLoginDialog.this.finishLoginFlow();
                }
            }.createAndShow();
        } else {
            finishLoginFlow();
        }
    }

    /**
     * The cover dialog appears only when the result carries cover data; otherwise the flow ends
     * here.
     */
    private void finishLoginFlow() {
        if (SdkData.getLoginResult().hasCoverData()) {
            String userId = (SdkData.getLoginResult()).getUserData().getUserId();
            new CoverDialog(SdkData.getLoginResult().getCoverData()).createAndShow();
        }
    }

    /**
     * Hides this dialog during the request. The auto-login screen passes a null prompt, while the
     * manual form passes the login hint.
     */
    Call requestLogin(String endpoint, final BRHashMap params) {
        hide();
        requestStartTime = SystemClock.uptimeMillis();
        String prompt = autoLogin ? null : getResString(R.string.welvolor_login_hint);
        String fullUrl = SdkData.getUserPhoneUrl(endpoint);
        return BRUtils.httpPost(fullUrl, params, new BRHttpListener(prompt) {
            @Override
            protected void onFailure(Throwable throwable, String errorMsg) {
                // On failure, an auto-login falls back to the centred full form. Either way the
                // dialog is shown again, which also clears any stored login result.
                super.onFailure(throwable, errorMsg);
                if (BaseLoginDialog.this.autoLogin) {
                    BaseLoginDialog.this.autoLogin = false;
                    BaseLoginDialog.this.showCentered();
                }
                BaseLoginDialog.this.show();
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                ApiResponse apiResponse = checkSuccess(response);
                // Credentials are read back from the request params. Token logins lack these keys
                // and pass empty strings, so onLoginResult skips saving an account for them.
                String userName = params.get("userName", "");
                String userTemp = params.get("userTemp", "");
                BaseLoginDialog.this.onLoginResult(apiResponse.getData(), userName, userTemp);
            }
        });
    }

    Call authWithToken(String userId, String token) {
        BRHashMap params = (new BRHashMap("userId", userId)).put("userToken", token);
        String endpoint = "/login/auth";
        return requestLogin(endpoint, params);
    }

    @Override
    public void createAndShow() {
        if (BRUtils.isNotEmpty(savedOpenId)) {
            loginByOpenId(savedOpenId);
        } else {
            super.createAndShow();
        }
    }

    void onLoginResult(final JSONObject result, final String account, final String password) throws JSONException {
        long elapsed = SystemClock.uptimeMillis() - requestStartTime;
        // Auto-login keeps its screen up for at least three seconds so the account can still be switched.
        if (elapsed < 3000L && autoLogin) {
            // Clearing autoLogin first lets the delayed rerun skip this branch. A reply after 1200
            // ms is deferred by 1800 ms; one after 3500 ms is handled at once.
            autoLogin = false;
            pendingLogin = new BRUtils.Worker() {
                @Override
                protected void onFailure(Throwable throwable) {
                    super.onFailure(throwable);
                    BRUtils.shortToast(BRUtils.getErrorMessage(throwable));
                }

                @Override
                protected void onRunning() throws Throwable {
                    BaseLoginDialog.this.pendingLogin = null;
                    BaseLoginDialog.this.onLoginResult(result, account, password);
                }
            };
            // Posted on the content view so onClick can remove it with removeCallbacks on the same
            // view.
            getContentView().postDelayed(pendingLogin, 3000L - elapsed);
            return;
        }
        // The result is parsed before the user id is read. An account is saved only when both
        // credentials are non-empty, with the password passed through BRNative.e.
        SdkData.getInstance().parseLoginResult(result);
        String userId = SdkData.getLoginResult().getUserData().getUserId();
        if (BRUtils.isNotEmpty(account) &&
                BRUtils.isNotEmpty(password)) {
            String storedPassword = BRNative.e(password);
            AccountStore.saveAccount(userId, account, storedPassword);
        }
        // The registration callback fires only when the key exists and is true.
        if (result.has(registerKey) && result.getBoolean(registerKey)) {
            SdkCore.getPlatform().onRegister(SdkData.getLoginResult());
        }
        checkIdentify();
    }

    Call loginWithUsername(String account, String password) {
        BRHashMap params = (new BRHashMap("userName", account)).put("userTemp", password);
        String endpoint = "/login/user";
        return requestLogin(endpoint, params);
    }

    void showCentered() {
        applyWindowLayout(Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.brAccount) {
            // A tap on the account line while a deferred result waits runs it now instead of
            // waiting out the three seconds.
            if (BRUtils.isNotEmpty(pendingLogin)) {
                getContentView().removeCallbacks(pendingLogin);
                pendingLogin.run();
            }
        } else if (v.getId() == R.id.brSwitch) {
            // The switch button drops the deferred result and cancels the request, then shows the
            // full centred form for manual login.
            getContentView().removeCallbacks(pendingLogin);
            authCall.cancel();
            show();
            showCentered();
        }
    }

    @Override
    public void show() {
        (SdkData.getInstance()).clearLoginResult();
        super.show();
    }
}
