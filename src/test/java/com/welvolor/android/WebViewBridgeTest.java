/*
 * Opens the support page in a WebViewDialog against the test server at PORT, then plays the page's
 * script by calling the object registered as "appAndroidJS" directly through Robolectric's
 * ShadowWebView. One test covers the bridge calls (clipboard, external browser, reload, exit,
 * account switch). One covers the error page that an HTTP error produces, whose javascript: link
 * must name a registered, annotated method. One covers what stays inside the page: self-loaded
 * URLs, certificate errors and renderer crashes. The activity, the dialog(), click() and the
 * events list all come from SdkTestCase.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvolor.android.ui.WebViewDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewBridgeTest extends SdkTestCase {

    /**
     * The support page, under the test server's /user.phone path; each test loads it and several
     * tests compare against it.
     */
    private final String page = "http://127.0.0.1:" + PORT + "/user.phone/service";

    /**
     * Relies on dialog() from the base class returning the dialog that createAndShow has just put
     * on screen.
     */
    private WebViewDialog open() {
        new WebViewDialog("客服").setUrl(page).createAndShow();
        return (WebViewDialog) dialog();
    }

    /**
     * The shadow records the loaded URLs, the registered JavaScript interfaces and the installed
     * WebViewClient and WebChromeClient.
     */
    private static ShadowWebView web(WebViewDialog dialog) {
        return shadowOf((WebView) dialog.findViewById(R.id.brWebView));
    }

    private static WebResourceRequest request(String url) {
        // A dynamic proxy in which only getUrl answers, with the parsed URL; every other method
        // returns null, so a method with a primitive result such as isForMainFrame would throw
        // NullPointerException if the client under test called it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebViewBridgeTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void pageCallsTheSdkThroughItsJsBridge() {
        WebViewDialog dialog = open();
        ShadowWebView web = web(dialog);
        assertEquals(page, web.getLastLoadedUrl());
        // What the page's script calls: window.appAndroidJS.xxx(...).
        WebViewDialog js = (WebViewDialog) web.getJavascriptInterface("appAndroidJS");

        js.copyTextJS("BR-10086");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("BR-10086", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The browser intent is read from the application's shadow, which records activities
        // started through the application context.
        js.openUrlByBrowserJS("https://example.com/help");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());

        // reload loads the last web page the view started, not an inner non-web page.
        WebView view = (WebView) dialog.findViewById(R.id.brWebView);
        // Reports the page and then about:blank as started, so the dialog has seen both a web URL
        // and a non-web one; reload must pick the page.
        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(view, page, null);
        client.onPageStarted(view, "about:blank", null);
        view.loadUrl("about:blank");
        js.reload();
        // Runs the work queued on the main looper so that a load posted by reload has happened
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, web.getLastLoadedUrl());

        js.exitWebViewJS();
        assertFalse(dialog.isShowing());

        // Switching account from the page logs out through the SDK and closes the page.
        WebViewDialog account = open();
        ((WebViewDialog) web(account).getJavascriptInterface("appAndroidJS")).changeAccountJS();
        // The logout result arrives asynchronously, so the test waits until the base class has
        // recorded it as the first event.
        waitForEvent("logout");
        assertEquals("logout success", events.get(0));
        assertFalse(account.isShowing());
    }

    @Test
    public void failedLoadShowsTheErrorPageWhoseReloadLinkCallsThePagesBridge() throws Exception {
        WebViewDialog dialog = open();
        ShadowWebView web = web(dialog);
        WebView view = (WebView) dialog.findViewById(R.id.brWebView);
        // Starting the page first lets the HTTP error below be matched against the page's own URL
        // rather than a subresource.
        web.getWebViewClient().onPageStarted(view, page, null);
        web.getWebViewClient().onReceivedHttpError(view, request(page), new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        // Progress 100 ends the load; only after that is the error page expected, loaded through
        // loadDataWithBaseURL.
        web.getWebChromeClient().onProgressChanged(view, 100);

        // Matches a link such as javascript:obj.method(); group 1 is the interface name and group
        // 2 is a method that takes no arguments.
        Matcher link = Pattern.compile("javascript: *(\\w+)\\.(\\w+)\\(\\)").matcher(web.getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        Object bridge = web.getJavascriptInterface(link.group(1));
        assertNotNull(link.group(1), bridge);
        // WebView exposes to script only methods carrying @JavascriptInterface. getMethod finds
        // only public methods, and a missing one throws NoSuchMethodException, which fails the
        // test.
        assertTrue(bridge.getClass().getMethod(link.group(2)).isAnnotationPresent(JavascriptInterface.class));
    }

    @Test
    public void subresourcesBadCertificatesAndRendererCrashesStayInsideThePage() {
        WebViewDialog dialog = open();
        ShadowWebView web = web(dialog);
        WebView view = (WebView) dialog.findViewById(R.id.brWebView);
        WebViewClient client = web.getWebViewClient();
        // What a page loads by itself copies nothing and opens nothing.
        client.shouldInterceptRequest(view, request("copy://secret"));
        // Return values are ignored; the test only checks the side effects below, that is, no clip
        // and no started activity.
        client.shouldInterceptRequest(view, request("phone://10086"));
        assertNull(((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An invalid certificate is refused, whichever button is tapped.
        StringBuilder answers = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.append("proceed ");
            }

            @Override
            public void cancel() {
                answers.append("cancel ");
            }
        };
        // The error argument is null, so the dialog must decide without reading it; tapping the
        // positive button must still end in cancel alone.
        client.onReceivedSslError(view, handler, null);
        click(dialog(), R.id.brPositive);
        assertEquals("cancel ", answers.toString());

        // A crashed renderer takes only its view with it.
        assertTrue(client.onRenderProcessGone(view, null));
        assertNull(view.getParent());
        assertTrue(web.wasDestroyCalled());
    }
}
