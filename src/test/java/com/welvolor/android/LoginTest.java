package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.utils.AccountStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

public class LoginTest extends SdkTestCase {
    /** A name no earlier test of this server used. */
    static String unique(String prefix) {
        return prefix + String.format("%08d", Math.floorMod(System.nanoTime(), 100000000L));
    }

    /** Registers an account with the server directly and returns its user id. */
    static String register(String name, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/user.phone/reg/user_name").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("userName=" + name + "&userTemp=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String body = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new JSONObject(body).getJSONObject("data").getJSONObject("userData").getString("userId");
    }

    /** The newest shown dialog that is on screen (not hidden) and holds the view. */
    static Dialog visible(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog.getWindow().getDecorView().getVisibility() == View.VISIBLE
                    && dialog.findViewById(id) != null) return dialog;
        }
        return null;
    }

    /** Inits, then opens the login page; the clock is moved on, as clicks within 500 ms of boot count as double clicks. */
    static Dialog openLoginPage(SdkTestCase test) {
        BRSdkApi.getInstance().onInit();
        test.waitForEvent("init");
        BRSdkApi.getInstance().onLogin();
        waitUntil(() -> visible(R.id.brRegQuick) != null);
        idle(500);
        return visible(R.id.brRegQuick);
    }

    /** What a new account meets after login: real name (filled in), phone binding (closed), trumpet list (first picked). */
    static void passLoginDialogs() {
        Dialog[] trumpets = {null};
        while (trumpets[0] == null) {
            waitUntil(() -> {
                Dialog dialog;
                if ((dialog = visible(R.id.brFullName)) != null) {
                    type(dialog, R.id.brFullName, "张三");
                    type(dialog, R.id.brIDCode, "110101199001011234");
                    click(dialog, R.id.brSubmit);
                } else if ((dialog = visible(R.id.brSafety)) != null) {
                    click(dialog, R.id.brClose);
                } else if ((trumpets[0] = visible(R.id.brTptEnter)) == null) {
                    return false;
                }
                return true;
            });
        }
        click(trumpets[0], R.id.brTptEnter);
    }

    @Test
    public void loginWithAccountAndPasswordSavesTheAccount() throws Exception {
        String name = unique("login");
        String userId = register(name, "pass1234");
        Dialog page = openLoginPage(this);
        type(page, R.id.brAccount, name);
        type(page, R.id.brPassword, "pass1234");
        click(page, R.id.brProtocol);
        click(page, R.id.brSubmit);
        passLoginDialogs();
        waitForEvent("login");
        assertEquals("login success " + userId + "_1", events.get(1));
        assertEquals(name, AccountStore.loadLast().account);
        assertEquals("pass1234", BRNative.d(AccountStore.loadLast().password));
    }

    private static void submit(Dialog page, String account, String password, String toast) {
        type(page, R.id.brAccount, account);
        type(page, R.id.brPassword, password);
        idle(600);
        click(page, R.id.brSubmit);
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginChecksTheFormAndThePassword() throws Exception {
        String name = unique("check");
        register(name, "pass1234");
        Dialog page = openLoginPage(this);
        Context app = SdkCore.getApplication();
        submit(page, name, "pass1234", app.getString(R.string.welvolor_protocol_notify));
        click(page, R.id.brProtocol);
        submit(page, "", "", app.getString(R.string.welvolor_account_hint));
        submit(page, name, "", app.getString(R.string.welvolor_password_hint));
        submit(page, name, "wrong", "密码错误");
        waitUntil(() -> visible(R.id.brRegQuick) == page);
        assertEquals(1, events.size());
    }

    @Test
    public void savedAccountLogsInWithoutTyping() throws Exception {
        String name = unique("auto");
        String userId = register(name, "pass1234");
        AccountStore.saveAccount(userId, name, BRNative.e("pass1234"));
        BRSdkApi.getInstance().onInit();
        waitForEvent("init");
        BRSdkApi.getInstance().onLogin();
        waitUntil(() -> visible(R.id.brSwitch) != null);
        assertEquals(name, ((TextView) visible(R.id.brSwitch).findViewById(R.id.brAccount)).getText().toString());
        passLoginDialogs();
        waitForEvent("login");
        assertEquals("login success " + userId + "_1", events.get(1));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
