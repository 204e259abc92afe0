package com.welvolor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.welvolor.android.core.BRSdkApi;

import java.time.Duration;

/**
 * Tests that need a player: init, then a new account registered on the login page, then the
 * after-login dialogs (identify, bind phone, trumpet), as a player would pass them.
 */
public abstract class LoggedInTestCase extends SdkTestCase {
    private static int count;
    /** The account this test registers (the server stand-in keeps accounts for the whole run). */
    protected final String account = "logged" + (++count);

    /** Init, then the login page's account registration; the after-login dialogs follow. */
    protected void register() {
        BRSdkApi.getInstance().onInit();
        waitForEvent("init");
        BRSdkApi.getInstance().onLogin();
        waitUntil(() -> showing(R.id.brRegAccount));
        Dialog login = dialog();
        ((CheckBox) login.findViewById(R.id.brProtocol)).setChecked(true);
        tap(login, R.id.brRegAccount);
        Dialog reg = dialog();
        ((CheckBox) reg.findViewById(R.id.brProtocol)).setChecked(true);
        type(reg, R.id.brAccount, account);
        type(reg, R.id.brPassword, "pass1234");
        type(reg, R.id.brPassword2, "pass1234");
        tap(reg, R.id.brRegister);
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
            waitUntil(() -> loginEnded() || showing(R.id.brFullName) || showing(R.id.brRequest) || showing(R.id.brTptEnter));
            if (loginEnded()) return null;
            Dialog dialog = dialog();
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
