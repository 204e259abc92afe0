/*
 * Tests the BRSdkChannel base through TestChannel, which only records what the base asks of it.
 * The test itself plays the channel SDK's answers by calling onInitSuccess, onInitFailure and
 * onLogoutSuccess. Results reach the game as strings in the base class's events list, which the
 * tests wait on. The last test calls the static onIdentify and onRedirect against a local echo
 * server and then against a configured server that cannot be reached.
 */
package com.welvolor.android.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welvolor.android.SdkTestCase;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkData;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdkChannelTest extends SdkTestCase {

    /** A channel whose SDK answers only when the test says so; it records what the base asks of it. */
    static class TestChannel extends BRSdkChannel {
        /**
         * Records, in order, each request the base makes of the channel, so the assertions fix
         * both which hooks ran and their sequence.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onInit(BRSdkState state) {
            calls.add("init");
        }

        @Override
        protected void onLogin(boolean autoLogin) {
            calls.add("login " + autoLogin);
        }

        @Override
        protected void onLogout(BRSdkState data) {
            calls.add("logout");
        }
    }

    @Test
    public void loginWaitsForInitAndLogoutAsksTheChannelOnlyWhileLoggingIn() {
        TestChannel channel = new TestChannel();
        // A login asked for before any init: the assertion below shows it reaches onLogin no
        // earlier than the init that follows.
        channel.doLogin(false);
        channel.init(BRSdkState.success(""));
        assertEquals(List.of("init"), channel.calls);
        channel.onInitSuccess();
        // The login asked for before the init is replayed, once, as it was asked for.
        channel.doLogin(false);
        // By the next assertion, the held login and the second request together produce a single
        // onLogin. This second init calls no onInit, yet it still adds a second "init success"
        // event.
        channel.init(BRSdkState.success(""));
        assertEquals(List.of("init", "login false"), channel.calls);
        waitForEvent("init");
        assertEquals(List.of("init success", "init success"), events);

        // While logged in, logout is passed on to the channel's onLogout, and the result waits for
        // onLogoutSuccess.
        channel.logout(BRSdkState.success(""));
        assertEquals(List.of("init", "login false", "logout"), channel.calls);
        channel.onLogoutSuccess();
        waitForEvent("logout");
        // Not logging in any more: logout succeeds at once, without the channel.
        channel.logout(BRSdkState.success(""));
        // Events are now two init successes, the first logout success, and this one at index 3.
        waitUntil(() -> events.size() == 4);
        assertEquals(List.of("init", "login false", "logout"), channel.calls);
        assertEquals("logout success", events.get(3));
        // Login after logout goes straight to onLogin; init is not asked again, since calls stays
        // at one "init".
        channel.doLogin(false);
        assertEquals("login false", channel.calls.get(3));
    }

    @Test
    public void initCanBeRetriedAfterTheChannelFails() {
        TestChannel channel = new TestChannel();
        channel.init(BRSdkState.success(""));
        // The cast binds the call to an onInitFailure overload whose parameter accepts Object. The
        // failure is reported as "init error" and leaves init open to a retry, which calls onInit
        // again.
        channel.onInitFailure((Object) "offline");
        channel.init(BRSdkState.success(""));
        assertEquals(List.of("init", "init"), channel.calls);
        channel.onInitSuccess();
        waitUntil(() -> events.size() == 2);
        assertEquals(List.of("init error", "init success"), events);
    }

    @Test
    public void identifyAndRedirectGoThroughTheServer() throws Exception {
        // Port 0 takes a free ephemeral port. The handler echoes the method, the X-Game header and
        // the body, so the answer shows what onRedirect actually sent.
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        target.start();
        // Synchronized because the two listeners may be called from request threads while
        // waitUntil reads the list.
        List<Object> answers = Collections.synchronizedList(new ArrayList<>());
        try {
            BRSdkChannel.onIdentify("br52w_qx1", "张三", "110101199001011234", "pi", BRSdkChannel.PiStatus.success, answers::add);
            BRSdkChannel.onRedirect("http://127.0.0.1:" + target.getAddress().getPort() + "/pay", BRSdkChannel.ReqMode.postJson,
                    Collections.singletonMap("X-Game", "qixun"), Collections.singletonMap("amount", "6.48"), answers::add, answers::add);
            waitUntil(() -> answers.size() == 2);
            assertTrue(answers.contains(true));
            // Shows that postJson sends POST with the given header and the body map serialized as
            // JSON.
            assertTrue(answers.toString(), answers.contains("POST qixun {\"amount\":\"6.48\"}"));

            // Server out of reach: identify answers false, redirect its error listener.
            int closed;
            // Binding and at once closing a socket yields a port with nothing listening, so
            // connections to it are refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            // Points the SDK's user server at the closed port. The target stays up, so the
            // redirect error below can only come from the configured server being unreachable.
            SdkData.getInstance().parseConfig(String.format("{\"UserApi\":\"http://127.0.0.1:%1$d/user.api\","
                    + "\"UserPhone\":\"http://127.0.0.1:%1$d/user.phone\"}", closed));
            answers.clear();
            BRSdkChannel.onIdentify("br52w_qx1", "张三", "110101199001011234", "pi", BRSdkChannel.PiStatus.failure, answers::add);
            BRSdkChannel.onRedirect("http://127.0.0.1:" + target.getAddress().getPort() + "/pay", BRSdkChannel.ReqMode.get,
                    null, null, value -> answers.add("data " + value), value -> answers.add("error"));
            waitUntil(() -> answers.size() == 2);
            assertTrue(answers.contains(false));
            assertTrue(answers.contains("error"));
        } finally {
            // A delay of 0 stops the echo server at once, even when an assertion has failed.
            target.stop(0);
        }
    }
}
