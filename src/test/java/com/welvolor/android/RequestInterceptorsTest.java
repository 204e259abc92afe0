package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welvolor.android.utils.RequestInterceptors;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestInterceptorsTest extends SdkTestCase {

    @Test
    public void formsGetTheCommonParamsFailuresAreRetriedAndRedirectsFollowed() throws Exception {
        AtomicInteger failures = new AtomicInteger();
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + target.getAddress().getPort();
        target.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/fail")) {
                failures.incrementAndGet();
                code = 500;
            } else if (path.equals("/old")) {
                exchange.getResponseHeaders().set("Location", base + "/new");
                code = 302;
            } else if (path.equals("/new")) {
                body = exchange.getRequestMethod() + " from " + exchange.getRequestHeaders().getFirst("Referer");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        target.start();
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .addInterceptor(RequestInterceptors.createCommonParamsInterceptor())
                .addInterceptor(RequestInterceptors.createRetryInterceptor(2, true))
                .build();
        try {
            FormBody form = new FormBody.Builder().add("name", "勇者").build();
            try (Response response = client.newCall(new Request.Builder().url(base + "/echo").post(form).build()).execute()) {
                String body = response.body().string();
                assertTrue(body, body.startsWith("name=%E5%8B%87%E8%80%85&appId=10001&appKey="));
                assertTrue(body, body.contains("&sdkVersion=9.5.0&sdkVersionCode=950&"));
                assertTrue(body, body.contains("&language=zh-CN&"));
            }
            try (Response response = client.newCall(new Request.Builder().url(base + "/fail").build()).execute()) {
                assertEquals(500, response.code());
                assertEquals(3, failures.get());
            }
            try (Response response = client.newCall(new Request.Builder().url(base + "/old").post(form).build()).execute()) {
                assertEquals(200, response.code());
                assertEquals("POST from " + base + "/old", response.body().string());
            }
        } finally {
            target.stop(0);
        }
    }
}
