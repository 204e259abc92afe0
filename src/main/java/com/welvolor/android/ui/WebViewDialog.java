/*
 * Dialog hosting a BRWebView that slides up from the bottom and loads its URL once the dialog is
 * showing. The constructor inflates the layout, finds the web view and registers this dialog as
 * the JavaScript bridge, so page scripts can call BaseDialog's bridge methods as well as reload
 * and goBack here. The web view is resumed and paused with the dialog's start and stop and is
 * released on dismiss.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.welvolor.android.R;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.widget.BRWebView;

public class WebViewDialog extends BaseDialog {

    private BRWebView webView;
    /**
     * Held so that a URL set before showing can be loaded by createAndShow.
     */
    private String url;

    public WebViewDialog(String title) {
        setContentView(R.layout.welvolor_webview);
        // Must follow setContentView, which assigns webView.
        addJsBridge(this);
        setTitleText(BRUtils.fmtNull(title));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void createAndShow() {
        super.createAndShow();
        // setUrl loads only while showing, so this call loads a URL given before show; if showing
        // failed, nothing is loaded.
        setUrl(url);
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams lp) {
        super.applyLayoutParams(lp);
        int screenWidth = BRUtils.getScreenWidth();
        int screenHeight = BRUtils.getScreenHeight();
        // In landscape the window is a bottom square sized to the shorter side, so 2340x1080 gives
        // 1080x1080; otherwise a portrait 1080x2340 gives 1080 wide by 1560 high, and when
        // isPortrait is false the height is the screen width.
        if (screenWidth > screenHeight) {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.width = Math.min(screenHeight, screenWidth);
            lp.height = Math.min(screenHeight, screenWidth);
        } else {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.height = BRUtils.isPortrait() ? screenHeight * 2 / 3 : screenWidth;
            lp.width = Math.min(screenWidth, screenHeight);
        }
        lp.windowAnimations = R.style.welvolor_bottom_in_out;
    }


    protected void addJsBridge(Object bridge) {
        webView.addJavascriptInterface(bridge, SdkConstants.JS_BRIDGE_NAME);
    }

    public WebViewDialog setUrl(String url) {
        this.url = url;
        if (isShowing()) {
            webView.loadUrl(url);
            BRLogger.d(url);
        }
        return this;
    }

    @JavascriptInterface
    public void reload() {
        BRLogger.d("");
        // Posting to the web view moves the work from the bridge thread to the UI thread; setting
        // the current URL again reloads it only while showing.
        webView.post(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                setUrl(webView.getUrl());
            }
        });
    }

    @JavascriptInterface
    public void goBack() {
        BRLogger.d("");
        webView.post(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // Does nothing when the web view has no history to go back to.
                if (webView.canGoBack()) {
                    webView.setSuppressUrlOverride(true);
                    webView.goBack();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base handler has updated the floating button.
        webView.release();
        BRLogger.d("");
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView.onResume();
        BRLogger.d("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.onPause();
        BRLogger.d("");
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        webView = findViewById(R.id.brWebView);
    }
}
