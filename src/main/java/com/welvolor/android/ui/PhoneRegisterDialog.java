/*
 * Shows a phone-number registration form on top of CredentialDialog: the user first asks for an
 * SMS code, then submits the phone number, the code and a password. When not in Chinese mode, the
 * phone field is given a "+" prefix and an area-code picker, which hides this dialog while it is
 * open. Each request hides the dialog and shows it again on failure. A code request saves a
 * timestamp in BRShared that drives a once-a-second countdown on the request button. A successful
 * registration is passed to onLoginResult with the phone number (without "+") and the password.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.data.AreaCode;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;

/**
 * Phone number register dialog，手机号注册
 */
class PhoneRegisterDialog extends CredentialDialog {
    private EditText safetyCodeInput; // 安全码输入
    private TextView requestButton; // 安全码请求按钮

    PhoneRegisterDialog() {
        setContentView(R.layout.welvolor_reg_phone);
        setTitleText(getResString(R.string.welvolor_reg_phone));
    }

    @Override
    public void setContentView(int layoutResId) {
        // The super call inflates the layout first, so the lookups below can find the request
        // button and the safety-code field.
        super.setContentView(layoutResId);

        requestButton = findViewById(R.id.brRequest);
        safetyCodeInput = findViewById(R.id.brSafety);

        BRUtils.setSafeClickListener(requestButton, this);

        // The focus listener and the text watcher are installed together, so the watcher's call to
        // getOnFocusChangeListener always reaches onPhoneFocusChanged. In Chinese mode neither is
        // added, and the field takes a plain number.
        if (!SdkData.isChinese()) {
            accountInput.setOnFocusChangeListener(createFocusListener());

            accountInput.addTextChangedListener(createPhoneWatcher());
        }
    }


    /**
     * Acts only when the field gains focus while empty. Empty text is seeded with "+", the cursor
     * moves after it and the picker opens. Text such as "+44" is left alone.
     */
    private void onPhoneFocusChanged(View view, boolean hasFocus) {
        if (hasFocus && BRUtils.isEmpty(accountInput.getText() + "")) {
            accountInput.setText("+");
            accountInput.setSelection(accountInput.getText().length());
            showCountryPicker();
        }
    }

    /**
     * After each edit, the watcher reruns the focus handler as if the field had focus. Clearing
     * the field completely reseeds "+" and reopens the picker. The setText("+") inside triggers
     * this watcher once more, but the text is no longer empty then, so it stops after one extra
     * pass.
     */
    private TextWatcher createPhoneWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                accountInput.getOnFocusChangeListener().onFocusChange(accountInput, true);
            }
        };
    }

    private View.OnFocusChangeListener createFocusListener() {
        return this::onPhoneFocusChanged;
    }

    /**
     * The picker hides this dialog in onShow and shows it again in onDismiss, so only one of the
     * two dialogs is visible at a time. After the picker closes, focus returns to the phone field.
     */
    private void showCountryPicker() {
        new AreaCodeDialog() {

            @Override
            protected void onAreaSelected(AreaCode areaCode) {
                super.onAreaSelected(areaCode);

                // A chosen code of "44" writes "+44" with the cursor at the end. The resulting
                // text change is not empty, so the watcher does not reopen the picker.
                PhoneRegisterDialog.this.accountInput.setText(String.format("+%s", areaCode.getCode()));
                PhoneRegisterDialog.this.accountInput.setSelection(PhoneRegisterDialog.this.accountInput.getText().length());
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);

                PhoneRegisterDialog.this.show();
                PhoneRegisterDialog.this.accountInput.requestFocus();
            }

            @Override
            public void onShow(DialogInterface dialog) {
                PhoneRegisterDialog.this.hide();

                super.onShow(dialog);
            }
        }.show();
    }

    /**
     * Send SMS Code
     */
    private void requestSmsCode() {
        // The button stays disabled while the request runs. Failure re-enables it. Success leaves
        // its state to startResendCountdown.
        hide();
        requestButton.setEnabled(false);

        // Every "+" is removed, so "+44 7700" is sent as "44 7700".
        final String account = String.valueOf(accountInput.getText())
                .replace("+", "");

        String url = SdkData.getUserPhoneUrl("/reg/get_phone");

        BRHttpListener listener = new BRHttpListener(getResString(R.string.welvolor_send_code)) {
            @Override
            protected void onFailure(Throwable e, String errorMessage) {
                super.onFailure(e, errorMessage);
                requestButton.setEnabled(true);
                show();
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                ApiResponse ret = checkSuccess(response);

                // startResendCountdown reads this stored value as the end of the resend wait, in
                // epoch seconds.
                BRShared.getInstance().setPhoneCodeUtc();

                BRUtils.shortToast(ret.getMessage());

                startResendCountdown();

                show();
            }
        };

        BRUtils.httpPost(url, new BRHashMap("phone", account), listener);
    }

    /**
     * Compares the stored end time with the current time in seconds. While the end is still ahead,
     * the button stays disabled, shows the seconds left, and this method runs again 1000 ms later.
     * Example: end=1000 and now=940 shows 60 and reschedules. Once now reaches 1000, the button is
     * enabled and its send label comes back.
     */
    private void startResendCountdown() {
        long endTime = BRShared.getInstance().getPhoneCodeUtc();
        long nowTime = System.currentTimeMillis() / 1000;

        requestButton.setEnabled(nowTime >= endTime);
        if (!requestButton.isEnabled()) {
            requestButton.setText(getResString(R.string.welvolor_resend_code, endTime - nowTime));
            requestButton.postDelayed(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    startResendCountdown();
                }
            }, 1000);
        }
        else {
            requestButton.setText(R.string.welvolor_send_code);
        }
    }

    /**
     * 手机号验证
     */
    private void submitRegistration() {
        hide();

        // The "+" is removed the same way as in requestSmsCode, so the number sent here and the
        // one passed to onLoginResult match the number used for the code.
        final String account = String.valueOf(accountInput.getText())
                .replace("+", "");

        final String password = String.valueOf(passwordInput.getText());

        String url = SdkData.getUserPhoneUrl("/reg/auth_phone");

        BRHttpListener listener = new BRHttpListener(getResString(R.string.welvolor_send_code)) {
            @Override
            protected void onFailure(Throwable e, String errorMessage) {
                super.onFailure(e, errorMessage);
                show();
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                ApiResponse ret = checkSuccess(response);

                onLoginResult(ret.getData(), account, password);
            }
        };

        // The password is sent under "userTemp", next to the phone number and the code typed into
        // the safety field.
        BRUtils.httpPost(url, new BRHashMap("phone", account)
                .put("phoneCode", safetyCodeInput.getText().toString())
                .put("userTemp", password), listener);
    }

    /**
     * The checks run in order, so only the first failing one shows a toast. A field holding just
     * the seeded "+" counts as filled and is sent as an empty phone. Registering also needs the
     * code and the password.
     */
    @Override
    public void onClick(View button) {
        super.onClick(button);

        if (button.getId() == R.id.brRequest) { // 请求验证码
            if (!protocolCheck.isChecked()) {
                BRUtils.shortToast(getResString(R.string.welvolor_protocol_notify));
            } else if (BRUtils.isEmpty(accountInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_input_phone));
            }
            else {
                requestSmsCode();
            }
        }
        else if (button.getId() == R.id.brRegister) { // 账号注册
            if (!protocolCheck.isChecked()) {
                BRUtils.shortToast(getResString(R.string.welvolor_protocol_notify));
            } else if (BRUtils.isEmpty(accountInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_input_phone));
            } else if (BRUtils.isEmpty(safetyCodeInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_safety_code));
            } else if (BRUtils.isEmpty(passwordInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_password_hint));
            } else {
                submitRegistration();
            }
        }
    }
}
