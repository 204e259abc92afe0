/*
 * Runs a local JDK HTTP server whose paths echo, fail, stall or redirect, and sends requests to it
 * through an OkHttp client carrying the SDK's common-params and retry interceptors. OkHttp's own
 * redirect following is switched off, so any redirect that is followed must be followed by the
 * interceptors. The assertions check that form bodies gain the app's parameters, that other bodies
 * pass unchanged, that server errors and timeouts are retried a fixed number of times, and that
 * redirects keep the method and set a Referer. Atomic counters, shared by the handler threads and
 * the test thread, record how often each path was hit.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.RequestInterceptors;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestInterceptorsTest extends SdkTestCase {

    @Test
    public void formsGetTheCommonParamsFailuresAreRetriedAndRedirectsFollowed() throws Exception {
        // Counts every /fail hit over the whole test, so later assertions compare cumulative
        // totals.
        AtomicInteger failures = new AtomicInteger();
        AtomicInteger slow = new AtomicInteger();
        // Port 0 lets the system pick a free port, which base then reads back.
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + target.getAddress().getPort();
        target.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            // The body is read first so that any path not changed below, such as /echo, answers
            // with the request body as it arrived.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/fail")) {
                failures.incrementAndGet();
                code = 500;
            } else if (path.equals("/slow") && slow.incrementAndGet() < 5) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            } else if (path.equals("/old") || path.equals("/hop") || path.equals("/lost")) {
                // /old redirects to /new, /hop to /old, and /lost to /fail.
                exchange.getResponseHeaders().set("Location", base + (path.equals("/old") ? "/new" : path.equals("/hop") ? "/old" : "/fail"));
                code = 302;
            } else if (path.equals("/new")) {
                // /new answers with the method and Referer it received, which shows whether a
                // redirect kept POST and where it came from.
                body = exchange.getRequestMethod() + " from " + exchange.getRequestHeaders().getFirst("Referer");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // In HttpServer a length of -1 means no response body, so an empty answer is sent
            // without one.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // A cached pool lets a sleeping /slow handler run without blocking other requests.
        target.setExecutor(Executors.newCachedThreadPool());
        target.start();
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .readTimeout(300, TimeUnit.MILLISECONDS)
                .addInterceptor(RequestInterceptors.createCommonParamsInterceptor())
                .addInterceptor(RequestInterceptors.createRetryInterceptor(2, true))
                .build();
        BRShared.getInstance().setProtocol(true);
        try {
            FormBody form = new FormBody.Builder().add("name", "勇者").build();
            try (Response response = client.newCall(new Request.Builder().url(base + "/echo").post(form).build()).execute()) {
                String body = response.body().string();
                assertTrue(body, body.startsWith("name=%E5%8B%87%E8%80%85&appId=10001&appKey="));
                assertTrue(body, body.contains("&sdkVersion=9.5.0&sdkVersionCode=950&"));
                assertTrue(body, body.contains("&language=zh-CN&"));
                // The device is no emulator, whether or not the user accepted the privacy terms.
                assertTrue(body, body.contains("&simulator=0&"));
            }
            // A body that is neither form nor multipart is sent as it is.
            RequestBody json = RequestBody.create(MediaType.get("application/json"), "{\"name\":\"勇者\"}");
            try (Response response = client.newCall(new Request.Builder().url(base + "/echo").post(json).build()).execute()) {
                assertEquals("{\"name\":\"勇者\"}", response.body().string());
            }
            try (Response response = client.newCall(new Request.Builder().url(base + "/fail").build()).execute()) {
                assertEquals(500, response.code());
                // Three hits are one attempt plus the two retries passed to
                // createRetryInterceptor.
                assertEquals(3, failures.get());
            }
            try (Response response = client.newCall(new Request.Builder().url(base + "/old").post(form).build()).execute()) {
                assertEquals(200, response.code());
                // The redirect from /old to /new kept the POST and set the Referer to the URL that
                // redirected.
                assertEquals("POST from " + base + "/old", response.body().string());
            }
            // A chain of redirects: each hop refers to the one before it, and retries go to the last target.
            try (Response response = client.newCall(new Request.Builder().url(base + "/hop").post(form).build()).execute()) {
                // For /hop the chain is /hop, then /old, then /new, and the Referer names the last
                // hop before /new, which is /old.
                assertEquals("POST from " + base + "/old", response.body().string());
            }
            try (Response response = client.newCall(new Request.Builder().url(base + "/lost").build()).execute()) {
                assertEquals(500, response.code());
                // /lost redirects to /fail, which is again hit three times (3 earlier + 3 = 6), so
                // the retries go to the redirect's target rather than to /lost.
                assertEquals(6, failures.get());
            }
            // A timeout is retried once, then given up.
            try {
                client.newCall(new Request.Builder().url(base + "/slow").build()).execute().close();
                throw new AssertionError("no timeout");
            } catch (SocketTimeoutException expected) {
                // Two hits mean the first attempt timed out, one retry timed out again, and the
                // SocketTimeoutException then reached the caller.
                assertEquals(2, slow.get());
            }
        } finally {
            // A delay of 0 stops the server at once and frees the port.
            target.stop(0);
        }
    }
}
