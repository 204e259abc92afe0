/*
 * Drives the register dialog through its three modes (a typed account, a generated quick account,
 * and a phone number with an SMS code) and checks that each one ends in a login that the account
 * store records. Each test opens the dialog with its mode's button, fills fields with type and
 * presses controls with click. Each test then finishes through assertLoggedIn, which reads back
 * the last saved account and the second recorded listener event.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.welvolor.android.core.SdkCore;
import com.welvolor.android.utils.AccountStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends LoggedInTestCase {

    /** The registered account is logged in, saved, and reported with its first trumpet. */
    private void assertLoggedIn(String name) {
        passUntil(View.NO_ID);
        assertEquals(name, AccountStore.loadLast().account);
        // The expected text follows record in SdkTestCase: event name, state code, then the user's
        // uid, which here is the stored userId followed by _1. Using index 1 means the login must
        // be the second callback recorded in the test.
        assertEquals("login success " + AccountStore.loadLast().userId + "_1", events.get(1));
    }

    @Test
    public void accountRegistrationLogsIn() {
        Dialog dialog = openRegister(R.id.brRegAccount, R.id.brPassword2);
        type(dialog, R.id.brAccount, account);
        type(dialog, R.id.brPassword, "pass1234");
        // The confirmation deliberately differs from the password, so the first register press
        // must be refused with the password-different toast.
        type(dialog, R.id.brPassword2, "pass4321");
        click(dialog, R.id.brProtocol);
        click(dialog, R.id.brRegister);
        // waitUntil keeps running the main looper until the latest toast's text equals that
        // string, or fails after its deadline.
        waitUntil(() -> SdkCore.getApplication().getString(R.string.welvolor_password_diff).equals(ShadowToast.getTextOfLatestToast()));
        type(dialog, R.id.brPassword2, "pass1234");
        tap(dialog, R.id.brRegister);
        assertLoggedIn(account);
    }

    @Test
    public void quickRegistrationMakesUpTheAccount() {
        Dialog dialog = openRegister(R.id.brRegQuick, R.id.brPassword2);
        String name = ((TextView) dialog.findViewById(R.id.brAccount)).getText().toString();
        // The generated name must be "br" followed by exactly six word characters, for example
        // "bra1b2c3".
        assertTrue(name.matches("br\\w{6}"));
        click(dialog, R.id.brProtocol);
        click(dialog, R.id.brRegister);
        assertLoggedIn(name);
        assertTrue(ShadowToast.showedToast(SdkCore.getApplication().getString(R.string.welvolor_account_saved)));
    }

    @Test
    public void phoneRegistrationWithTheSmsCode() {
        String phone = unique("139");
        Dialog dialog = openRegister(R.id.brRegPhone, R.id.brRequest);
        type(dialog, R.id.brAccount, phone);
        click(dialog, R.id.brProtocol);
        click(dialog, R.id.brRequest);
        waitUntil(() -> server.getSmsCode(phone) != null && dialog() == dialog && dialog.isShowing());
        type(dialog, R.id.brSafety, server.getSmsCode(phone));
        type(dialog, R.id.brPassword, "pass1234");
        click(dialog, R.id.brRegister);
        assertLoggedIn(phone);
    }
}
