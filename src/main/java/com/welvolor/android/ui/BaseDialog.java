/*
 * Base for the SDK's dialogs: builds a transparent, full-screen window over the current activity,
 * wraps any content in one FrameLayout, wires the optional close, title and message views, and
 * exposes @JavascriptInterface methods that web content can call. The static showingDialog tracks
 * the dialog last shown: onShow dismisses the previous one and hides the floating button, and
 * onDismiss restores the button only when the user is logged in and no other tracked dialog is
 * showing. The constructor configures the window before any content is set; subclasses then call
 * setContentView and createAndShow.
 */
package com.welvolor.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.R;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.LifecycleDispatcher;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.utils.AccountStore;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.lang.reflect.Field;

import org.json.JSONException;

public abstract class BaseDialog extends Dialog implements
        DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener,
        View.OnClickListener {

    private FrameLayout contentFrame;
    private ImageView brClose;
    private TextView brTitle;
    private TextView brMessage;
    private View contentView;
    /**
     * Most recently shown dialog, shared across all subclasses; only the dialog it points to
     * clears it, in onDismiss.
     */
    protected static BaseDialog showingDialog;

    public BaseDialog() {
        this(R.style.welvolor_dialog_base);
    }

    public BaseDialog(int themeResId) {
        // The dialog attaches to whatever activity LifecycleDispatcher reports as current at
        // construction time.
        super(LifecycleDispatcher.getCurrentActivity(), themeResId);
        // applyWindow runs inside the constructor, before any content, which requestWindowFeature
        // needs; a subclass override of applyLayoutParams also runs here, before that subclass's
        // own field initializers.
        applyWindow(getWindow());
        setCanceledOnTouchOutside(true);
        setOnDismissListener(this);
        setOnCancelListener(this);
        setOnShowListener(this);
        setCancelable(true);
    }

    protected static String getResString(int resId, Object... formatArgs) {
        return getAppContext().getString(resId, formatArgs);
    }

    protected static Context getAppContext() {
        return SdkCore.getApplication();
    }

    public void createAndShow() {
        try {
            // Failures while creating or showing are logged rather than thrown, so a caller simply
            // gets a dialog that did not appear and isShowing stays false.
            super.create();
            super.show();
        } catch (Throwable e) {
            BRLogger.w(e);
        }
    }

    protected void applyWindow(Window wn) {
        // Must precede adding content, because Android rejects window feature requests after
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        wn.getDecorView().setPadding(0, 0, 0, 0);
        wn.setStatusBarColor(Color.TRANSPARENT);
        wn.setNavigationBarColor(Color.TRANSPARENT);
        wn.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Immersive flags are applied only when the host activity is itself full screen, so the
        // dialog does not bring back bars that the activity keeps hidden.
        if (BRUtils.isFullscreen(LifecycleDispatcher.getCurrentActivity())) {
            wn.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            wn.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE //
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION //
                    | View.SYSTEM_UI_FLAG_FULLSCREEN //
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        WindowManager.LayoutParams lp = wn.getAttributes();
        applyLayoutParams(lp);
        wn.setAttributes(lp);
    }

    protected void applyLayoutParams(WindowManager.LayoutParams lp) {
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Plain assignment replaces every flag already on the attributes, such as ones from the
        // theme or the FLAG_FULLSCREEN set in applyWindow, keeping only these two.
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN //
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        try {
            // Reflection reaches a field that exists only from API 28; on older releases
            // getDeclaredField throws, which is caught and logged, leaving the default cutout
            // handling.
            Field layoutInDisplayCutoutMode = lp.getClass().getDeclaredField("layoutInDisplayCutoutMode");
            layoutInDisplayCutoutMode.setAccessible(true);
            layoutInDisplayCutoutMode.set(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        } catch (Throwable e) {
            BRLogger.w(e, "Reflection shaped screen attribute error");
        }
    }

    public void setTitleText(String title) {
        if (BRUtils.isNotEmpty(brTitle)) {
            brTitle.setText(BRUtils.fmtNull(title));
        }
    }

    protected int getDialogWidth() {
        // The width is the smaller screen side capped at 480dp, minus 64dp of margin; at density 3
        // on a 1080x2340 px screen that is min(1080, 1440) - 192 = 888 px.
        int maxWidth = BRUtils.dpToPx(480.0F);
        int margin = BRUtils.dpToPx(64.0F);
        int minScreen = Math.min(BRUtils.getScreenHeight(), BRUtils.getScreenWidth());
        return Math.min(minScreen, maxWidth) - margin;
    }

    protected void setMessage(String message) {
        // brMessage is null when the layout lacks that id; an empty message hides the view instead
        // of showing blank text.
        if (BRUtils.isNotEmpty(brMessage)) {
            if (BRUtils.isNotEmpty(message)) {
                brMessage.setText(BRUtils.fmtNull(message));
            } else {
                brMessage.setVisibility(View.GONE);
            }
        }
    }

    @JavascriptInterface
    public void bindIdentifyJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // 认证框
                new IdentifyDialog() {
                    @Override
                    protected void onIdentifyResult(ApiResponse apiResponse) throws JSONException {
                        super.onIdentifyResult(apiResponse);
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        super.onCancel(dialog);
                    }
                }.createAndShow();
            }
        });
    }

    protected FrameLayout getContentFrame() {
        return contentFrame;
    }

    @JavascriptInterface
    public void changeAccountJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                BRSdkApi.getInstance().onLogout();
                dismiss();
            }
        });
    }

    @JavascriptInterface
    public void copyTextJS(final String text) {
        BRLogger.d("%s", text);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                BRUtils.copyToClipboard(text);
                BRUtils.shortToast(getResString(R.string.welvolor_copy_success));
            }
        });
    }

    protected <V extends View> V getContentView() {
        // The cast is unchecked, so a caller expecting the wrong view type fails at its own call
        // site with ClassCastException.
        return (V) contentView;
    }

    @Override
    public void dismiss() {
        // Dismiss failures are logged instead of propagating to the caller.
        try {
            super.dismiss();
        } catch (Throwable e) {
            BRLogger.e(e);
        }
    }

    @JavascriptInterface
    public void exitWebViewJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                BaseDialog.super.dismiss();
            }
        });

    }

    @Override
    public void hide() {
        // hide() keeps the dialog and does not fire onDismiss, so the floating button is restored
        // here from the login state.
        SdkCore.getInstance().updateFloating(null, SdkData.isLoggedIn());
        super.hide();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled; cancel() fires onCancel and then dismisses the dialog.
        if (v.getId() == R.id.brClose) {
            cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (showingDialog == this) showingDialog = null;
        // A dialog shown since keeps the floating button hidden.
        SdkCore.getInstance().updateFloating(null, SdkData.isLoggedIn() &&
                (BRUtils.isEmpty(showingDialog) || !showingDialog.isShowing()));
    }

    @JavascriptInterface
    public void onPwdChangeJS(String oldPwd, String newPwd) {
        // Runs on the bridge thread without posting and needs a login result to be present; the
        // log writes the user id twice and masks the password.
        String userId = SdkData.getLoginResult().getUserData().getUserId();
        BRLogger.d("%s %s %s", userId, userId, "***");
        // The stored value is whatever BRNative.e returns for the new password, keyed by the user
        // id.
        AccountStore.savePassword(userId, BRNative.e(newPwd));
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // A newly shown dialog replaces the tracked one, so when the previous dialog's onDismiss
        // runs it finds showingDialog pointing here and leaves it set.
        if (BRUtils.isNotEmpty(showingDialog) && showingDialog.isShowing()) {
            showingDialog.dismiss();
        }
        showingDialog = this;
        SdkCore.getInstance().updateFloating(null, false);
        // Ensures the decor view is visible each time the dialog appears.
        if (BRUtils.isNotEmpty(getWindow()))
            getWindow().getDecorView().setVisibility(View.VISIBLE);
    }

    @JavascriptInterface
    public void openUrlByBrowserJS(final String url) {
        BRLogger.d("%s", url);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                BRUtils.openUrl(url);
            }
        });
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        // brClose is null until setContentView has run, so the constructor's call changes only the
        // dialog flag; calling again after the content is set syncs the button.
        if (BRUtils.isNotEmpty(brClose)) brClose.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setContentView(int resId) {
        setContentView(View.inflate(getAppContext(), resId, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentView = view;
        // The FrameLayout wrapper is created once and kept; each later call swaps its only child.
        if (BRUtils.isEmpty(getContentFrame())) {
            contentFrame = new FrameLayout(getAppContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            super.setContentView(contentFrame, lp);
        }
        getContentFrame().removeAllViews();
        getContentFrame().addView(view, params);
        // Looked up after the new content is attached, so these refer to the current layout and
        // are null when it lacks the ids.
        brClose = findViewById(R.id.brClose);
        brTitle = findViewById(R.id.brTitle);
        brMessage = findViewById(R.id.brMessage);
        BRUtils.setSafeClickListener(brClose, this);
    }

    @Override
    public void show() {
        super.show();
        SdkCore.getInstance().updateFloating(null, false);
    }
}
