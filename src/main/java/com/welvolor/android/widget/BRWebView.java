/*
 * Configures a WebView at construction, tracks the last http or https URL a page started loading,
 * and swaps a failed main-page load for a built-in error page. The view client writes an ErrorInfo
 * into pendingError only when the failing URL equals currentUrl. The chrome client then shows the
 * error page once progress reaches 80. Non-network links go to dial, mail, clipboard or an
 * external ACTION_VIEW intent instead of loading. The nested ImgPicker activity connects the
 * page's file input to the system content picker through one static pending callback.
 */
package com.welvolor.android.widget;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvolor.android.R;
import com.welvolor.android.core.LifecycleDispatcher;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.ui.ConfirmDialog;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class BRWebView extends WebView {

    /**
     * Static markup for the error page, loaded with a null base URL; its reload link runs
     * javascript calling appAndroidJS.reload(), and SET_ERROR_SCRIPT is appended after it to fill
     * in the error text.
     */
    private static final String ERROR_PAGE_HTML = "<html lang=\"zn-CN\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\"><style>html,body {width: 100%;height: 100%;margin: 0;padding: 0;background-color: #FFFFFF;}.content {top: 50%;width: 100%;margin: -146px auto;position: relative;}.title {margin:30px auto 0;text-align: center;color: #888888;font-size: 1em;background-image: -webkit-linear-gradient(bottom,#00AEFB,#58CCFF);-webkit-background-clip: text;-webkit-text-fill-color: transparent;}.error {margin: 16px auto 0;text-align: center;color: #CCCCCC;width: 80%;font-size: 0.8em;line-height: 24px;}.button {border: 1px solid #EEE;background: #EEE;padding: 6px 8px 6px 8px;border-radius: 5px;font-size: 0.8em;text-decoration: none;color: #03A9F4;}.button:active {border: 1px solid #03A9F4;background: #03A9F4;color: #FFF;}.button a {-webkit-tap-highlight-color: rgba(255, 255, 255, 0);-webkit-user-select: none;-moz-user-focus: none;-moz-user-select: none;}</style></head><body><div class=\"content\"><p class=\"title\">内容加载失败</p><p class=\"error\">请检查网络后重试~</p><p style=\"text-align:center;margin:24px auto 0;\"><a class=\"button\" href=\"javascript: appAndroidJS.reload();\">重新加载</a></p></div></body></html>";
    private static final String SET_BODY_SCRIPT = "javascript: document.getElementsByTagName('html')[0].innerHTML=\"%s\";";
    /**
     * Filled with the reason (%s) and status code (%d); for example "Not Found" and 404 yield a
     * script that sets the element of class "error" to "Not Found(404)".
     */
    private static final String SET_ERROR_SCRIPT = "<script>document.getElementsByClassName('error')[0].innerHTML = \"%s(%d)\";</script>";
    /**
     * Last http or https URL seen by onPageStarted, null before any. It is package-private so the
     * nested clients can read and write it. getUrl returns it, and error callbacks compare against
     * it so that only main-page failures are kept.
     */
    String currentUrl = null;
    /**
     * Filled from the settings' default at construction and replaced by setUserAgent.
     */
    private String userAgent = null;
    /**
     * Error waiting to be shown. It is cleared on every onPageStarted and again right after the
     * error page is built.
     */
    private ErrorInfo pendingError = null;
    /**
     * One-shot flag: the next shouldOverrideUrlLoading call returns false and resets it, so
     * exactly one navigation skips custom-scheme handling.
     */
    private boolean suppressUrlOverride = false;

    static {
        // setDataDirectorySuffix exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            // Each non-main process needs its own WebView data directory, set before the first
            // WebView of the process is created
            if (!BRUtils.isMainProcess(BRUtils.getApplication())) {
                WebView.setDataDirectorySuffix(BRUtils.getProcessName(BRUtils.getApplication()));
            }
        }
    }

    /**
     * Uses the activity LifecycleDispatcher reports as current as the view's context.
     */
    public BRWebView() {
        this(LifecycleDispatcher.getCurrentActivity());
    }

    public BRWebView(Context context) {
        this(context, null);
    }

    public BRWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BRWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super so the underlying WebView exists before settings and clients are
        // applied.
        init(context, attrs);
    }

    /**
     * Precondition: pendingError is non-null; the only caller, onProgressChanged, checks this
     * first. currentUrl is left untouched, because about:blank and the data load are not network
     * URLs, so getUrl still reports the failed page.
     */
    private void showErrorPage() {
        BRLogger.d("%s", currentUrl);
        loadUrl("about:blank");
        // The reason and code are read here before the field is cleared; for a 503 with reason
        // "Service Unavailable" the page shows "Service Unavailable(503)".
        loadDataWithBaseURL(null, ERROR_PAGE_HTML + String.format(Locale.getDefault(), SET_ERROR_SCRIPT, pendingError.reason, pendingError.statusCode), "text/html", "UTF-8", null);
        // Clearing stops later progress callbacks from rebuilding the page again.
        pendingError = null;
        invalidate();
    }

    /**
     * Called once from init. Web contents debugging is a static switch, so the debug-mode value
     * applies to every WebView in the process.
     */
    protected void initWebView() {
        setBackgroundColor(Color.WHITE);
        setWebContentsDebuggingEnabled(SdkData.isDebugMode());
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled per view, so this line is needed for each instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        setWebChromeClient(new BRWebChromeClient());
        setWebViewClient(new BRWebViewClient());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Order: focus flags, then view and clients, then settings, which also caches the default user
     * agent.
     */
    protected void init(Context context, AttributeSet attrs) {
        setFocusableInTouchMode(true);
        setFocusable(true);
        initWebView();
        configureSettings();
    }


    /**
     * Applies the string to this view's settings and caches it for getUserAgent.
     */
    public void setUserAgent(final String ua) {
        WebSettings webSettings = this.getSettings();
        this.userAgent = ua;
        webSettings.setUserAgentString(ua);
    }

    /**
     * Arms the one-shot bypass of custom-scheme handling.
     */
    public void setSuppressUrlOverride(boolean suppress) {
        this.suppressUrlOverride = suppress;
    }

    /**
     * Uses super.getSettings directly. Geolocation data goes in a private app directory that
     * getDir creates if it does not exist. The last step caches the default user agent, so
     * anything set earlier is overwritten; call setUserAgent after construction.
     */
    protected void configureSettings() {
        WebSettings settings = super.getSettings();
        File geoDir = getContext().getDir("brWebView", Context.MODE_PRIVATE);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setBlockNetworkImage(false);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDefaultFontSize(16);
        settings.setDatabaseEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName(StandardCharsets.UTF_8.name());
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(geoDir.getAbsolutePath());
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadWithOverviewMode(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadsImagesAutomatically(true);
        settings.setMinimumFontSize(12);
        settings.setNeedInitialFocus(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSavePassword(true);
        userAgent = settings.getUserAgentString();
    }


    /**
     * Tear-down: blanks the content, detaches from any parent, removes children, stops loading and
     * destroys. The view must not be used afterwards.
     */
    public void release() {
        loadDataWithBaseURL(null, "", "text/html", StandardCharsets.UTF_8.name(), null);
        if (BRUtils.isNotEmpty(getParent())) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        stopLoading();
        super.destroy();
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Returns the tracked network URL rather than WebView's own, so during the error page it is
     * still the URL that failed.
     */
    @Override
    public String getUrl() {
        return currentUrl;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Activity started from the application context in a new task. onCreate opens the system
     * chooser for the MIME type carried by its intent, and the result goes to the static
     * pendingCallback. Because that state is static, only one chooser can be pending; a new
     * request replaces the callback.
     */
    public static class ImgPicker extends Activity {
        /**
         * Request code matched in onActivityResult.
         */
        private static final int FILE_CHOOSER_REQUEST = 2084;
        /**
         * Shared between openChooser and the activity instance. It starts as a lambda forwarding
         * to onFilesChosen, so a destroy with no chooser in progress delivers there.
         */
        private static ValueCallback<Uri[]> pendingCallback;

        static {
            pendingCallback = uris -> onFilesChosen(uris);
        }

        /**
         * permissions[0] is the storage permission from openChooser. When it is granted, the
         * callback is stored and only the first accept type becomes the intent type. When it is
         * refused, a toast is shown and null is delivered at once.
         */
        private static void launchChooser(ValueCallback<Uri[]> callback, Context context, WebChromeClient.FileChooserParams fileChooserParams, BRUIPermission.Permission[] permissions) {
            if (permissions[0].isGranted()) {
                pendingCallback = callback;
                Intent intent = new Intent(context, ImgPicker.class);
                if (BRUtils.isNotEmpty(fileChooserParams.getAcceptTypes())) {
                    intent.setType(fileChooserParams.getAcceptTypes()[0]);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SdkCore.getApplication().startActivity(intent);
                return;
            }
            BRUtils.shortToast(context.getString(R.string.welvolor_permission_refuse));
            callback.onReceiveValue(null);
        }

        /**
         * Asks for READ_EXTERNAL_STORAGE through BRUIPermission and continues in launchChooser
         * with the result array.
         */
        public static void openChooser(ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Context context = SdkCore.getApplication();
            BRUIPermission.Permission[] permissions = {new BRUIPermission.Permission().setPermission(Manifest.permission.READ_EXTERNAL_STORAGE)};
            BRUIPermission.request(permissions, (permissionArr) -> {
                launchChooser(valueCallback, context, fileChooserParams, permissionArr);
            }, false);
        }

        private static void onFilesChosen(Uri[] value) {
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == FILE_CHOOSER_REQUEST && BRUtils.isNotEmpty(pendingCallback)) {
                try {
                    Uri uri = data.getData();
                    // Grants this app read access to the picked URI before handing it to the page
                    // as a one-element array.
                    grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pendingCallback.onReceiveValue(new Uri[]{uri});
                    pendingCallback = null;
                } catch (Throwable e) {
                    // If logging itself throws, the activity is still finished before the
                    // throwable is rethrown.
                    try {
                        BRLogger.w(e);
                    } catch (Throwable throwable) {
                        finishAfterTransition();
                        throw throwable;
                    }
                }
                finishAfterTransition();
            }
        }

        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(BRUtils.fmtNull(getIntent().getType(), "*/*"));
            startActivityForResult(Intent.createChooser(intent, ""), FILE_CHOOSER_REQUEST);
        }

        @Override
        protected void onDestroy() {
            // Delivers null when no result was handed over (cancel or failure). After a success
            // the field is null, so the callback is never called twice.
            if (BRUtils.isNotEmpty(pendingCallback)) {
                pendingCallback.onReceiveValue(null);
            }
            super.onDestroy();
        }
    }


    /**
     * Immutable record of one failure; statusCode and reason are formatted into the error page.
     */
    private static class ErrorInfo {
        private final int statusCode;
        private final String reason;
        private final String url;

        public ErrorInfo(int statusCode, String reason, String url) {
            this.statusCode = statusCode;
            this.reason = reason;
            this.url = url;
        }
    }


    public static class BRWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The error page waits until progress is at least 80, for example the final 100 of a
            // failed load, and only replaces pages of this class.
            if (newProgress >= 80 && view instanceof BRWebView) {
                BRWebView brView = (BRWebView) view;
                if (BRUtils.isNotEmpty(brView.pendingError)) {
                    brView.showErrorPage();
                }
            }
        }

        @Override
        public void onRequestFocus(WebView view) {
            // Posts the focus request to the view's message queue instead of calling it inside the
            // callback.
            view.post(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    view.requestFocus();
                }
            });
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            ImgPicker.openChooser(valueCallback, fileChooserParams);
            return true;
        }
    }


    public static class BRWebViewClient extends WebViewClient {
        /**
         * Holds at most one SSL dialog; a dialog still showing is dismissed before a new one is
         * built.
         */
        private ConfirmDialog sslDialog = null;

        /**
         * Keeps only failures whose URL equals currentUrl, so a failed image or script on the page
         * does not trigger the error page.
         */
        private void recordError(WebView view, int errorCode, String description, String failingUrl, WebResourceRequest request, WebResourceError error) {
            if (view instanceof BRWebView) {
                BRWebView brView = (BRWebView) view;
                if (TextUtils.equals(failingUrl, brView.currentUrl)) {
                    brView.pendingError = new ErrorInfo(errorCode, description, failingUrl);
                }
            }
        }

        private boolean handleCustomScheme(WebView webView, String url) {
            if (URLUtil.isNetworkUrl(url)) {
                return false;
            }
            if (BRUtils.fmtNull(url).startsWith("phone://")) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + url.substring(8)));
                webView.getContext().startActivity(phoneIntent);
            } else if (BRUtils.fmtNull(url).startsWith("email://")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + url.substring(8)));
                webView.getContext().startActivity(emailIntent);
            } else if (BRUtils.fmtNull(url).startsWith("local://") || BRUtils.fmtNull(url).startsWith("share://")) {
                // local:// and share:// are consumed without further action
            } else if (BRUtils.fmtNull(url).startsWith("copy://")) {
                ClipData clipData = ClipData.newPlainText("text", url.substring(7));
                Context application = SdkCore.getApplication();
                ((ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clipData);
                BRUtils.shortToast(application.getString(R.string.welvolor_copy_success));
            } else {
                try {
                    BRLogger.d("Query: %s", url);
                    // Any other scheme is offered to other apps; NEW_TASK is added because the
                    // view's context may not be an activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    webView.getContext().startActivity(intent);
                    BRLogger.d("Launch: %s", url);
                } catch (Throwable e) {
                    BRLogger.e(e, "Failed to launch: %s", url);
                    return false;
                }
            }
            return true;
        }

        /**
         * Both dialog buttons route here, so the SSL handler is always cancelled and the load
         * never proceeds past the error.
         */
        private static void cancelSslError(SslErrorHandler sslErrorHandler, ConfirmDialog confirmDialog) {
            sslErrorHandler.cancel();
        }

        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            webView.copyBackForwardList();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (view instanceof BRWebView) {
                BRWebView brView = (BRWebView) view;
                brView.pendingError = null;
                if (URLUtil.isNetworkUrl(url)) {
                    brView.currentUrl = url;
                }
            }
        }

        @Override
        public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
            // Continues without a client certificate.
            clientCertRequest.ignore();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The version gates split the work between the two onReceivedError overloads: this one
            // records only below API 23, the next only from 23 up, so each error is recorded by
            // one path.
            if (Build.VERSION.SDK_INT < 23) {
                BRLogger.d("%s", failingUrl);
                recordError(view, errorCode, description, failingUrl, null, null);
            }
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            if (Build.VERSION.SDK_INT >= 23) {
                BRLogger.d("%s", webResourceRequest.getUrl().toString());
                String url = webResourceRequest.getUrl().toString();
                recordError(webView, webResourceError.getErrorCode(), String.valueOf(webResourceError.getDescription()), url, webResourceRequest, webResourceError);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // HTTP authentication is always refused.
            handler.cancel();
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            String url = webResourceRequest.getUrl().toString();
            if (webView instanceof BRWebView) {
                BRWebView brView = (BRWebView) webView;
                if (TextUtils.equals(url, brView.currentUrl)) {
                    BRLogger.d("%s", webResourceRequest.getUrl().toString());
                    brView.pendingError = new ErrorInfo(webResourceResponse.getStatusCode(), webResourceResponse.getReasonPhrase(), url);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            if (BRUtils.isNotEmpty(sslDialog) && sslDialog.isShowing()) {
                sslDialog.dismiss();
            }
            sslDialog = new ConfirmDialog(R.string.welvolor_warning_text) {
                @Override
                public void onShow(DialogInterface dialog) {
                    setMessage(SdkCore.getApplication().getString(R.string.welvolor_ssl_error));
                }
            };
            sslDialog.setNegativeButton(R.string.welvolor_cancel_text, (confirmDialog) -> {
                cancelSslError(sslErrorHandler, confirmDialog);
            }).setPositiveButton(R.string.welvolor_exit_cancel, (confirmDialog) -> {
                cancelSslError(sslErrorHandler, confirmDialog);
            }).createAndShow();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true below reports the crash as handled, so the app process is not killed
            // with the renderer.
            BRUtils.shortToast(SdkCore.getApplication().getString(R.string.welvolor_webview_error));
            // The view died with its renderer: it is taken out and destroyed, and the app lives on
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            if (Build.VERSION.SDK_INT >= 21 && URLUtil.isNetworkUrl(webResourceRequest.getUrl().toString())) {
                BRLogger.d("%s", webResourceRequest.getUrl().toString());
            }
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (Build.VERSION.SDK_INT < 21 && URLUtil.isNetworkUrl(url)) {
                BRLogger.d("%s", url);
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            BRLogger.d("%s", request.getUrl().toString());
            if (view instanceof BRWebView) {
                BRWebView brView = (BRWebView) view;
                if (brView.suppressUrlOverride) {
                    brView.suppressUrlOverride = false;
                    return false;
                }
            }
            if (URLUtil.isNetworkUrl(request.getUrl().toString())) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            handleCustomScheme(view, request.getUrl().toString());
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            BRLogger.d("%s", url);
            if (view instanceof BRWebView) {
                BRWebView brView = (BRWebView) view;
                if (brView.suppressUrlOverride) {
                    brView.suppressUrlOverride = false;
                    return false;
                }
            }
            if (URLUtil.isNetworkUrl(url)) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            handleCustomScheme(view, url);
            return true;
        }
    }
}
