/*
 * Registration form built on CredentialDialog. onClick checks the inputs in order and only then
 * calls submitRegister, which hides the dialog and posts account and password; failure brings the
 * form back, and success passes the response to onLoginResult. quickRegister fills in a random
 * account and password first. After a successful quick registration the form is shown again, the
 * content view is captured, and it is saved as a PNG under DCIM/Screenshots for the media scanner.
 */
package com.welvolor.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
class RegAccountDialog extends CredentialDialog {

    // 密码输入
    private EditText passwordInput2;
    // 重复密码输入
    private EditText confirmInput;
    // 快速注册时随机生成的账号和密码
    private String generatedAccount;
    /**
     * Both stay null unless quickRegister ran, so the check in submitRegister matches only
     * generated credentials.
     */
    private String generatedPassword;

    RegAccountDialog() {
        setContentView(R.layout.welvolor_reg_account);
        setTitleText(getResString(R.string.welvolor_reg_account));
    }

    // 保存截图
    private boolean saveScreenshot(Bitmap bitmap) {
        try {
            //noinspection SpellCheckingInspection
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH.mm", Locale.getDefault());
            // Name has minute precision, so a second save within the same minute overwrites the
            // first file.
            final String fileName = BRUtils.getAppName() + " " + formatter.format(new Date()) + ".png";

            File root = Environment.getExternalStorageDirectory();
            //noinspection SpellCheckingInspection
            final File file = new File(root, "DCIM/Screenshots/" + fileName);
            // If the folder is missing and mkdirs fails, an IOException naming it reaches the
            // catch and false is returned.
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new IOException(file.getParent());
            }
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.flush();
            out.close();

            // Asks the media scanner to index the new file so it shows up in the gallery.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            getAppContext().sendBroadcast(intent);
            return true;
        } catch (Throwable e) {
            BRLogger.e(e, "Failed to save screenshot");
        }
        return false;
    }

    // 提交注册
    private void submitRegister() {
        // Hidden while the request runs and shown again only on failure; registerLink is likewise
        // re-enabled only on failure.
        hide();
        registerLink.setEnabled(false);
        final String url = SdkData.getUserPhoneUrl("/reg/user_name");
        final String account = accountInput.getText().toString();
        final String password = passwordInput2.getText().toString();
        // The password is sent under the key userTemp.
        BRUtils.httpPost(url, new BRHashMap("userName", account).put("userTemp", password),
                new BRHttpListener(getResString(R.string.welvolor_register_text)) {
                    @Override
                    protected void onFailure(Throwable error, String errorMessage) {
                        super.onFailure(error, errorMessage);
                        registerLink.setEnabled(true);
                        show();
                    }

                    @Override
                    protected void onSuccess(String text) throws Throwable {
                        ApiResponse response = checkSuccess(text);
                        // Either field still matching its generated value counts as a quick
                        // registration.
                        if (TextUtils.equals(account, generatedAccount) || TextUtils.equals(password, generatedPassword)) {
                            finishRegister();
                        }
                        // Login handling runs after every successful registration, quick or not.
                        onLoginResult(response.getData(), account, password);
                    }
                });
    }

    // 结束注册
    private void finishRegister() {
        show();
        // Clicks the switch only when it is not already selected.
        if (!switchButton.isSelected()) {
            switchButton.performClick();
        }

        // The toast appears only if the file was written.
        if (saveScreenshot(captureScreen())) {
            BRUtils.shortToast(getResString(R.string.welvolor_account_saved));
        }
    }

    private Bitmap captureScreen() {
        getContentView().setDrawingCacheEnabled(true);
        // createBitmap copies the cache, so the bitmap stays valid after the cache is turned off.
        final Bitmap bitmap = Bitmap.createBitmap(getContentView().getDrawingCache());
        getContentView().setDrawingCacheEnabled(false);
        return bitmap;
    }


    @Override
    void onLoginResult(JSONObject info, String username, String password) throws JSONException {
        super.onLoginResult(info, username, password);
    }


    RegAccountDialog quickRegister() {
        setTitleText(getResString(R.string.welvolor_reg_quick));
        // Account is br followed by randomString(6); the password comes from randomString(8).
        this.accountInput.setText(this.generatedAccount = "br" + BRUtils.randomString(6));
        this.passwordInput2.setText(this.generatedPassword = BRUtils.randomString(8));
        // Copying the password into the confirmation lets the match check in onClick pass.
        this.confirmInput.setText(this.passwordInput2.getText());
        this.switchButton.performClick();
        return this;
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.brRegister) {
            // First failing check shows its toast and stops, e.g. an empty confirmation never
            // reaches the match test.
            if (!protocolCheck.isChecked()) {
                BRUtils.shortToast(getResString(R.string.welvolor_protocol_notify));
            } else if (BRUtils.isEmpty(accountInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_input_account));
            } else if (BRUtils.isEmpty(passwordInput2.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_password_hint));
            } else if (BRUtils.isEmpty(confirmInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_password_affirm));
            } else if (!TextUtils.equals(passwordInput2.getText(), confirmInput.getText())) {
                BRUtils.shortToast(getResString(R.string.welvolor_password_diff));
            } else {
                submitRegister();
            }
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // The constructor calls this first, so both fields exist before quickRegister or onClick
        // use them.
        passwordInput2 = findViewById(R.id.brPassword);
        confirmInput = findViewById(R.id.brPassword2);
    }
}
