/*
 * Collects a full name and an ID code, posts them to the user API's identify endpoint and stores
 * the real-name result that comes back. Clicking submit checks both fields in order, then
 * submitIdentify hides the dialog while the request runs. On success it parses the result, shows
 * the server message and dismisses. On failure it shows the dialog again so the user can correct
 * the input. The dialog can be cancelled only when the login result does not require
 * identification.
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
import com.welvolor.android.utils.BRUtils;

import org.json.JSONException;

public class IdentifyDialog extends BaseDialog {
    private EditText fullNameInput, idCodeInput;
    private TextView submitButton;

    public IdentifyDialog() {
        setContentView(R.layout.welvolor_identify);
        // When identification is required, setCancelable(false) stops the back key from closing
        // the dialog without submitting.
        setCancelable(!SdkData.getLoginResult().isIdentifyRequired());
        setCanceledOnTouchOutside(false);
        setTitleText(getResString(R.string.welvolor_bind_identify));
    }

    private void submitIdentify() {
        // The dialog is hidden rather than dismissed, so onFailure can show the same instance
        // again with the typed text still in place.
        hide();
        String url = SdkData.getUserApiUrl("/info/identify_set");
        BRHashMap params = new BRHashMap("identify", idCodeInput.getText().toString())
                .put("realName", fullNameInput.getText().toString());
        String message = getResString(R.string.welvolor_bind_identify);
        BRUtils.httpPost(url, params, new BRHttpListener(message) {
            @Override
            protected void onSuccess(String response) throws Throwable {
                ApiResponse apiResponse = checkSuccess(response);
                onIdentifyResult(apiResponse);
            }

            @Override
            protected void onFailure(Throwable t, String desc) {
                super.onFailure(t, desc);
                IdentifyDialog.this.show();
            }
        });
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams attributes) {
        super.applyLayoutParams(attributes);
        attributes.windowAnimations = R.style.welvolor_bottom_in_out;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.width = getDialogWidth();
    }

    /**
     * This runs only after checkSuccess returns. If parseRealNameResult throws JSONException, the
     * toast and dismiss are skipped and the dialog stays hidden.
     */
    protected void onIdentifyResult(ApiResponse response) throws JSONException {
        SdkData.getInstance().parseRealNameResult(response.getData());
        BRUtils.shortToast(response.getMessage());
        dismiss();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.brSubmit) {
            // The name is checked before the ID code, so when both are empty only the name prompt
            // is shown.
            if (BRUtils.isEmpty(fullNameInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_identify_name));
            } else if (BRUtils.isEmpty(idCodeInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_identify_code));
            } else {
                submitIdentify();
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The constructor calls this before anything else, so the inputs and the submit listener
        // are bound before the title is set or any click can arrive.
        fullNameInput = findViewById(R.id.brFullName);
        idCodeInput = findViewById(R.id.brIDCode);
        submitButton = findViewById(R.id.brSubmit);
        BRUtils.setSafeClickListener(submitButton, this);
    }
}
