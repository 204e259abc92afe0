/*
 * Lets the user bind a phone number in two server steps: request an SMS code for the typed number,
 * then send the number together with that code. Each request hides the dialog while it runs and
 * shows it again when the reply arrives, except a successful submit, which dismisses it. The
 * resend cooldown lives in BRShared's stored phone-code time. startCountdown compares that time
 * with the current time in seconds and reschedules itself on the request button every second until
 * the time is reached. The constructor calls setContentView before anything else, because every
 * later method reads the views it looks up.
 */
package com.welvolor.android.ui;

import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;

/**
 * Dialog for binding a phone number via an SMS verification code.
 */
public class BindPhoneDialog extends BaseDialog {

    /**
     * Phone number field, sent as "phone" by both the code request and the submit.
     */
    private EditText accountInput;
    private EditText safetyInput;
    /**
     * Its enabled state doubles as the cooldown flag: startCountdown sets it and then reads it
     * back.
     */
    private TextView requestButton;
    private TextView submitButton;

    public BindPhoneDialog() {
        setContentView(R.layout.welvolor_bind_phone);
        // Back and cancel only close the dialog when the login result's isPhoneVisible is false.
        setCancelable(!SdkData.getLoginResult().isPhoneVisible());
        setCanceledOnTouchOutside(false);
        setTitleText(getResString(R.string.welvolor_bind_phone));
        // A code requested before the dialog was reopened keeps its cooldown.
        startCountdown();
    }

    /**
     * Disables the request button before posting, so a second tap cannot start another request;
     * failure re-enables it, and after success startCountdown re-enables it once the cooldown has
     * passed.
     */
    private void requestCode() {
        hide();
        requestButton.setEnabled(false);
        String url = SdkData.getUserApiUrl("/info/phone_bind/get_code");
        String phoneNumber = accountInput.getText().toString();
        BRHashMap params = new BRHashMap("phone", phoneNumber);

        String message = getResString(R.string.welvolor_send_code);
        BRUtils.httpPost(url, params, new BRHttpListener(message) {
            @Override
            protected void onSuccess(String json) throws Throwable {
                ApiResponse response = checkSuccess(json);
                // Stored before startCountdown runs, so the countdown reads the new resend time
                // rather than an older one.
                BRShared.getInstance().setPhoneCodeUtc();
                BRUtils.shortToast(response.getMessage());
                startCountdown();
                BindPhoneDialog.this.show();
            }

            @Override
            protected void onFailure(Throwable e, String errMsg) {
                super.onFailure(e, errMsg);
                // No countdown was started on failure, so the button is re-enabled here instead.
                requestButton.setEnabled(true);
                BindPhoneDialog.this.show();
            }
        });
    }

    // Re-checks every second until the resend cooldown has passed.
    private void startCountdown() {
        // Both values are in whole seconds. Example: stored 1000 and now 970 disables the button,
        // shows 30, and checks again a second later; at 1000 or later the button is enabled and
        // its text is reset.
        long nextCodeUtc = BRShared.getInstance().getPhoneCodeUtc();
        long currentUtc = System.currentTimeMillis() / 1000;
        requestButton.setEnabled(currentUtc >= nextCodeUtc);
        if (!requestButton.isEnabled()) {
            requestButton.setText(getResString(R.string.welvolor_resend_code, nextCodeUtc - currentUtc));
            // Posted on the button's view, so each tick runs on the UI thread and schedules the
            // next one until the time is reached.
            requestButton.postDelayed(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    startCountdown();
                }
            }, 1000);
        } else {
            requestButton.setText(R.string.welvolor_send_code);
        }
    }

    /**
     * Sends the phone and the typed code as "phoneCode". Success shows the server message and
     * closes the dialog, and failure shows it again so the code can be corrected.
     */
    private void submitCode() {
        hide();
        String url = SdkData.getUserApiUrl("/info/phone_bind/auth_code");
        String phoneNumber = accountInput.getText().toString();
        BRHashMap params = new BRHashMap("phone", phoneNumber).put("phoneCode", safetyInput.getText().toString());

        String message = getResString(R.string.welvolor_send_code);
        BRUtils.httpPost(url, params, new BRHttpListener(message) {
            @Override
            protected void onSuccess(String json) throws Throwable {
                ApiResponse response = checkSuccess(json);
                BRUtils.shortToast(response.getMessage());
                BindPhoneDialog.this.dismiss();
            }

            @Override
            protected void onFailure(Throwable e, String errMsg) {
                super.onFailure(e, errMsg);
                BindPhoneDialog.this.show();
            }
        });
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);
        params.windowAnimations = R.style.welvolor_bottom_in_out;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = getDialogWidth();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.brRequest) {
            if (BRUtils.isEmpty(accountInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_input_phone));
            } else {
                requestCode();
            }
        } else if (v.getId() == R.id.brSubmit) {
            if (BRUtils.isEmpty(accountInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_input_phone));
            } else if (BRUtils.isEmpty(safetyInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_safety_code));
            } else {
                submitCode();
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        accountInput = findViewById(R.id.brAccount);
        safetyInput = findViewById(R.id.brSafety);
        requestButton = findViewById(R.id.brRequest);
        submitButton = findViewById(R.id.brSubmit);

        // Both buttons route to this dialog's onClick, which tells them apart by id.
        BRUtils.setSafeClickListener(requestButton, this);
        BRUtils.setSafeClickListener(submitButton, this);
    }
}
