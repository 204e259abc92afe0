/*
 * Consent dialog for the privacy policy and the user agreement. createAndShow keeps one instance
 * in a static field, dismissing an earlier one still showing, and skips display when consent is
 * already stored, reporting acceptance at once. setContentView installs the protocol layout and
 * wires agree and deny, and setMessage renders the notice with both document titles turned into
 * themed, clickable links. Link targets come from config when they are web URLs; otherwise they
 * fall back to contract pages under the SDK web URL. Deny reports refusal and exits the app.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;

import java.util.Arrays;

/**
 * 协议
 *
 * @see ConfirmDialog
 */
public class ProtocolDialog extends ConfirmDialog {
    /**
     * Most recently requested instance; a newer call dismisses it while it is showing.
     */
    private static ProtocolDialog current;

    public ProtocolDialog() {
        super(R.string.welvolor_protocol_title, null);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    // 不同意
    private static void onDeny(ConfirmDialog dialog) {
        SdkCore.getPlatform().onProtocolEnd(false);
        BRUtils.exitApp();
    }

    // 同意
    private static void onAgree(ConfirmDialog dialog) {
        SdkCore.getPlatform().onProtocolEnd(true);
    }

    @Override
    public void createAndShow() {
        if (BRUtils.isNotEmpty(current) && current.isShowing()) {
            current.dismiss();
        }
        current = this;
        // When consent is already stored, acceptance is reported immediately and nothing is shown.
        if (BRShared.getInstance().getProtocol()) {
            SdkCore.getPlatform().onProtocolEnd(true);
        } else {
            super.createAndShow();
        }
    }


    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        // super is not called, so only these two values are set; the height takes
        // getDialogWidth().
        params.width = BRUtils.dpToPx(250f);
        params.height = getDialogWidth();
    }


    /**
     * 协议链接点击监听
     */
    private class LinkSpan extends ClickableSpan {
        private final String url;

        private LinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            BRUtils.openUrl(url);
        }


        @Override
        public void updateDrawState(TextPaint ds) {
            // Themed link color with no underline.
            ds.setColor(BaseDialog.getAppContext().getResources().getColor(R.color.welvolor_theme));
            ds.setUnderlineText(false);
        }

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void setMessage(String message) {
        String notice = getResString(R.string.welvolor_protocol_note);
        String[] docs = new String[]{getResString(R.string.welvolor_privacy_policy), getResString(R.string.welvolor_user_agreement)};
        String[] urls = getPolicyUrls();

        BRLogger.d("%s", Arrays.toString(urls));
        SpannableString content = new SpannableString(notice);
        // getPolicyUrls returns two entries, so len is 2 unless a subclass returns fewer; docs[i]
        // pairs with urls[i].
        int len = Math.min(2, urls.length);
        int foreground = getAppContext().getResources().getColor(R.color.welvolor_theme);
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                // The notice text must contain each title; otherwise indexOf gives -1 and setSpan
                // rejects the negative start.
                int startIndex = notice.indexOf(docs[i]);
                int endIndex = startIndex + docs[i].length();
                content.setSpan(new LinkSpan(urls[i]), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new ForegroundColorSpan(foreground), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        TextView textView = findViewById(R.id.brMessage);
        // LinkMovementMethod lets taps reach LinkSpan.onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(content);
    }


    protected String[] getPolicyUrls() {
        String[] urls = new String[]{
                SdkData.getConfig("PriPolicy", ""),
                SdkData.getConfig("UserAgree", "")
        };

        final String appId = SdkData.getConfig("AppId", "");


        // A config value is kept only when it is an http or https URL; otherwise a relative
        // contract path is resolved, type=2 at index 0 and type=1 at index 1, e.g. appId 1001
        // gives contract?type=1&appId=1001.
        if (BRUtils.isEmpty(urls[0]) || !URLUtil.isNetworkUrl(urls[0])) {
            // 隐私政策
            urls[0] = String.format("contract?type=2&appId=%s", appId);
            urls[0] = SdkData.getSdkWebUrl(urls[0]);
        }

        if (BRUtils.isEmpty(urls[1]) || !URLUtil.isNetworkUrl(urls[1])) {
            // 用户协议
            urls[1] = String.format("contract?type=1&appId=%s", appId);
            urls[1] = SdkData.getSdkWebUrl(urls[1]);
        }

        return urls;
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    @Override
    public void setContentView(int layoutResId) {
        // The id passed in is ignored; the buttons are wired after the protocol layout is in
        // place.
        super.setContentView(R.layout.welvolor_protocol);
        setPositiveButton(R.string.welvolor_protocol_agree, ProtocolDialog::onAgree)
                .setNegativeButton(R.string.welvolor_protocol_deny, ProtocolDialog::onDeny);
    }
}
