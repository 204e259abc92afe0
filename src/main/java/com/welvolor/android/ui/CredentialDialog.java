/*
 * Base for the account and password forms. Once a subclass sets a layout, it binds the shared
 * inputs, the password visibility toggle and the protocol checkbox. linkProtocolText turns each
 * 《title》 in the protocol string into a themed link. Each link opens its protocol URL in a
 * WebViewDialog, hiding this dialog while the page is up and showing it again when the page
 * closes.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.utils.BRUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

abstract class CredentialDialog extends BaseDialog {
    protected EditText accountInput;
    protected TextView registerLink;
    protected EditText passwordInput;
    protected ImageView switchButton;
    protected CheckBox protocolCheck;

    /**
     * No layout is set here; the setContentView override looks up the views once a subclass
     * supplies one.
     */
    CredentialDialog() {
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    /**
     * Hides this dialog when the page shows and shows it again when the page is dismissed, so only
     * one of the two is visible at a time.
     */
    private void openProtocol(String title, String url) {
        new WebViewDialog(title) {

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                CredentialDialog.this.show();
            }

            @Override
            public void onShow(DialogInterface dialog) {
                CredentialDialog.this.hide();
                super.onShow(dialog);
            }
        }.setUrl(url).createAndShow();
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);
        params.windowAnimations = R.style.welvolor_bottom_in_out;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = getDialogWidth();
    }

    /**
     * Base behaviour only dismisses; the result and credentials are not used here.
     */
    void onLoginResult(JSONObject result, String account, String password) throws JSONException {
        dismiss();
    }

    protected void linkProtocolText() {
        String protocolText = getResString(R.string.welvolor_reg_protocol);
        // Linking is skipped only when neither bracket appears. Text with just one bracket adds no
        // spans in the loop, but the checkbox text and icons are still reset below.
        if (!protocolText.contains("《") && !protocolText.contains("》")) {
            return;
        }
        int colorResId = R.color.welvolor_theme;
        int themeColor = getAppContext().getResources().getColor(colorResId);
        SpannableString spannable = new SpannableString(protocolText);
        int iconSize = BRUtils.dpToPx(12.0F);
        int startIndex = protocolText.indexOf("《");
        // The +1 makes endIndex exclusive and covers the closing bracket; when none follows, -1
        // becomes 0 and the loop stops. For "Agree 《Terms》 and 《Privacy》", the first span covers 6
        // to 13 with name "Terms" and the Xy URL, and the second gets the Ys URL; a third title
        // would get "".
        int endIndex = protocolText.indexOf("》", startIndex) + 1;
        // Each 《...》 title is linked to the next protocol URL in turn.
        Iterator<String> urlIterator = Arrays.asList(SdkData.getInitResult().getXyUrl(),
                SdkData.getInitResult().getYsUrl()).iterator();
        while (startIndex >= 0 && endIndex > startIndex) {
            String linkName = protocolText.substring(startIndex + 1, endIndex - 1);
            String linkTarget = urlIterator.hasNext() ? urlIterator.next() : "";
            ProtocolSpan protocolSpan = new ProtocolSpan(linkName, linkTarget);
            spannable.setSpan(protocolSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(themeColor);
            spannable.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            startIndex = protocolText.indexOf("《", startIndex + 1);
            endIndex = protocolText.indexOf("》", startIndex) + 1;
        }
        // LinkMovementMethod makes the spans respond to taps, and the transparent highlight color
        // removes the tap highlight.
        protocolCheck.setMovementMethod(LinkMovementMethod.getInstance());
        protocolCheck.setHighlightColor(Color.TRANSPARENT);
        protocolCheck.setText(spannable);
        // Icons are sized to 12dp squares before being reapplied, since setCompoundDrawables uses
        // each drawable's own bounds.
        Drawable[] drawables = protocolCheck.getCompoundDrawablesRelative();
        for (Drawable drawable : drawables) {
            if (BRUtils.isNotEmpty(drawable)) {
                drawable.setBounds(0, 0, iconSize, iconSize);
            }
        }
        protocolCheck.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The keyboard is hidden on any click, before the id is checked.
        BRUtils.hideKeyboard(v);
        if (v.getId() == R.id.brSwitch) {
            // The selected state means the password is shown as plain text. The cursor position is
            // read before the switch and restored afterwards, clamped to the text length.
            v.setSelected(!v.isSelected());
            TransformationMethod method = v.isSelected() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
            int cursorPosition = passwordInput.getSelectionStart();
            passwordInput.setTransformationMethod(method);
            passwordInput.setSelection(Math.min(passwordInput.length(), cursorPosition));
        } else if (v.getId() == R.id.brRegister) {

        }
    }

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);
        accountInput = findViewById(R.id.brAccount);
        passwordInput = findViewById(R.id.brPassword);
        switchButton = findViewById(R.id.brSwitch);
        registerLink = findViewById(R.id.brRegister);
        protocolCheck = findViewById(R.id.brProtocol);
        BRUtils.setSafeClickListener(switchButton, this);
        BRUtils.setSafeClickListener(registerLink, this);
        // Runs on every setContentView, after protocolCheck has been looked up.
        linkProtocolText();
    }

    /**
     * Clickable span for one protocol title, carrying its display name and URL.
     */
    public class ProtocolSpan extends ClickableSpan {
        private final String linkName;
        private final String linkTarget;

        ProtocolSpan(String linkName, String linkTarget) {
            this.linkName = linkName;
            this.linkTarget = linkTarget;
        }

        @Override
        public void onClick(View widget) {
            // Cancels the checkbox's pending click, so tapping a link opens the page without
            // toggling the box.
            widget.cancelPendingInputEvents();
            CredentialDialog.this.openProtocol(linkName, linkTarget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The color comes from the ForegroundColorSpan; this only turns off the underline.
            ds.setUnderlineText(false);
            ds.setAntiAlias(true);
        }
    }
}
