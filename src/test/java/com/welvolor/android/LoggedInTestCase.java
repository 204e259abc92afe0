package com.welvolor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.welvolor.android.core.BRSdkApi;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

/**
 * Tests that need a player: init, then a new account registered on the login page, then the
 * after-login dialogs (identify, bind phone, trumpet), as a player would pass them.
 */
public abstract class LoggedInTestCase extends SdkTestCase {
    /**
     * Shared across all tests of the run, so each generated name differs.
     */
    private static int count;
    /** The account this test registers (the server stand-in keeps accounts for the whole run). */
    protected final String account = unique("logged");

    /** A name no earlier test of this run used: the prefix and eight digits. */
    protected static String unique(String prefix) {
        // The first call, unique("logged"), gives logged00000001.
        return prefix + String.format("%08d", ++count);
    }

    /** Registers an account with the server directly and returns its user id. */
    protected static String register(String name, String password) throws Exception {
        // Registers over HTTP without the SDK's dialogs; the user id is read from
        // data.userData.userId in the reply.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/user.phone/reg/user_name").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("userName=" + name + "&userTemp=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes next() return the whole body.
        String body = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new JSONObject(body).getJSONObject("data").getJSONObject("userData").getString("userId");
    }

    /** Inits, then asks for login; returns the dialog holding the view once it shows. */
    protected Dialog openLogin(int id) {
        BRSdkApi.getInstance().onInit();
        waitForEvent("init");
        BRSdkApi.getInstance().onLogin();
        waitUntil(() -> showing(id));
        return dialog();
    }

    /** Ticks the login page's agreement and opens the register dialog that the link leads to. */
    protected Dialog openRegister(int link, int view) {
        Dialog page = openLogin(R.id.brRegQuick);
        // The agreement is ticked before following the link.
        click(page, R.id.brProtocol);
        click(page, link);
        waitUntil(() -> showing(view));
        return dialog();
    }

    /** Init, then the login page's account registration; the after-login dialogs follow. */
    protected void register() {
        Dialog reg = openRegister(R.id.brRegAccount, R.id.brPassword2);
        type(reg, R.id.brAccount, account);
        type(reg, R.id.brPassword, "pass1234");
        type(reg, R.id.brPassword2, "pass1234");
        // The register dialog has its own agreement box to tick.
        click(reg, R.id.brProtocol);
        click(reg, R.id.brRegister);
    }

    /** Registers and passes the after-login dialogs until "login success". */
    protected void login() {
        register();
        passUntil(View.NO_ID);
        waitForEvent("login success");
    }

    /**
     * Passes the after-login dialogs until one holding the view shows (returned), or login ends (null):
     * identify is filled in, bind phone cancelled, the first trumpet picked.
     */
    protected Dialog passUntil(int id) {
        while (true) {
            // Waits for login to end or for one of the three after-login dialogs to show.
            waitUntil(() -> loginEnded() || showing(R.id.brFullName) || showing(R.id.brRequest) || showing(R.id.brTptEnter));
            if (loginEnded()) return null;
            Dialog dialog = dialog();
            // No view has View.NO_ID, so passUntil(View.NO_ID) runs until login ends.
            if (dialog.findViewById(id) != null) return dialog;
            if (dialog.findViewById(R.id.brFullName) != null) {
                type(dialog, R.id.brFullName, "张三");
                type(dialog, R.id.brIDCode, "110101199003070011");
                tap(dialog, R.id.brSubmit);
            } else if (dialog.findViewById(R.id.brRequest) != null) {
                dialog.cancel();
            } else {
                tap(dialog, R.id.brTptEnter);
            }
        }
    }

    private boolean loginEnded() {
        // Any login event, success or not, ends the after-login flow.
        return events.stream().anyMatch(e -> e.startsWith("login"));
    }

    /** Clicks a second later: the SDK's buttons ignore a click within 500 ms of the last one. */
    protected static void tap(Dialog dialog, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(dialog, id);
    }

    /** The latest dialog is on screen and holds the view. */
    protected static boolean showing(int id) {
        return dialog() != null && dialog().isShowing() && dialog().findViewById(id) != null;
    }
}
