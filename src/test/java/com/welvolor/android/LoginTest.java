/*
 * Tests the login page against the server stub. The cases are account and password login that
 * saves the account, openId login that goes on after identify is cancelled, the form's refusal
 * toasts and a wrong password, login from a saved account without typing, and the English page's
 * logo, title and area-code tooltip. Accounts are created with a direct HTTP call to the stub, so
 * the page is used only to log in.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.ui.LoginPage;
import com.welvolor.android.utils.AccountStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends LoggedInTestCase {

    @Test
    public void loginWithAccountAndPasswordSavesTheAccount() throws Exception {
        // The user id the stub returns is used to predict the login event.
        String userId = register(account, "pass1234");
        Dialog page = openLogin(R.id.brRegQuick);
        type(page, R.id.brAccount, account);
        type(page, R.id.brPassword, "pass1234");
        click(page, R.id.brProtocol);
        click(page, R.id.brSubmit);
        passUntil(View.NO_ID);
        // Index 1 because index 0 holds the init event; the _1 suffix is the first trumpet, which
        // passUntil enters.
        assertEquals("login success " + userId + "_1", events.get(1));
        assertEquals(account, AccountStore.loadLast().account);
        assertEquals("pass1234", BRNative.d(AccountStore.loadLast().password));
    }

    @Test
    public void openIdLoginGoesOnWhenIdentifyIsCancelled() {
        BRSdkApi.getInstance().onInit();
        waitForEvent("init");
        LoginPage.loginByOpenId(unique("open")).createAndShow();
        waitUntil(() -> showing(R.id.brFullName));
        // Cancelling identify must not stop the login.
        dialog().cancel();
        waitForEvent("login");
        assertTrue(events.get(1), events.get(1).startsWith("login success "));
    }

    /**
     * Fills both fields, submits after tap's one-second delay and waits until the expected toast
     * is the latest one.
     */
    private static void submit(Dialog page, String account, String password, String toast) {
        type(page, R.id.brAccount, account);
        type(page, R.id.brPassword, password);
        tap(page, R.id.brSubmit);
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginChecksTheFormAndThePassword() throws Exception {
        register(account, "pass1234");
        Dialog page = openLogin(R.id.brRegQuick);
        Context app = SdkCore.getApplication();
        // The agreement is still unticked, so even a correct form is refused with the protocol
        // notice.
        submit(page, account, "pass1234", app.getString(R.string.welvolor_protocol_notify));
        click(page, R.id.brProtocol);
        // With the agreement ticked, an empty account is refused before the password is looked at.
        submit(page, "", "", app.getString(R.string.welvolor_account_hint));
        submit(page, account, "", app.getString(R.string.welvolor_password_hint));
        submit(page, account, "wrong", "密码错误");
        // After all four refusals the same page is still up, and only the init event was reported.
        waitUntil(() -> dialog() == page && page.isShowing());
        assertEquals(1, events.size());
    }

    @Test
    public void savedAccountLogsInWithoutTyping() throws Exception {
        String userId = register(account, "pass1234");
        AccountStore.saveAccount(userId, account, BRNative.e("pass1234"));
        // With an account saved, the page opens holding brSwitch with the account filled in.
        Dialog page = openLogin(R.id.brSwitch);
        assertEquals(account, ((TextView) page.findViewById(R.id.brAccount)).getText().toString());
        passUntil(View.NO_ID);
        assertEquals("login success " + userId + "_1", events.get(1));
    }

    @Test
    public void loginPageShowsTheLogoWithTheServersTitleAndHintsTheAreaCodeOutsideChinese() {
        // English makes the page hint the area code.
        SdkData.getInstance().setLanguage("en");
        Dialog page = openLogin(R.id.brRegQuick);
        ImageView logo = page.findViewById(R.id.brLogo);
        assertTrue(logo.isShown());
        // The logo is the welvolor_logo_ drawable, and brLibrary shows the title from the stub's
        // init data.
        assertEquals(R.drawable.welvolor_logo_, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals("测试游戏", ((TextView) page.findViewById(R.id.brLibrary)).getText().toString());

        // Focusing the empty account field shows the tooltip, and typing into it hides the tooltip
        // again.
        page.findViewById(R.id.brAccount).requestFocus();
        assertTrue(page.findViewById(R.id.brTooltip).isShown());
        type(page, R.id.brAccount, "player");
        assertFalse(page.findViewById(R.id.brTooltip).isShown());
    }
}
