/*
 * Drives the after-login dialogs of a newly registered account against the local server stub and
 * checks what each one leaves behind: the identity the server stores, the phone binding, which
 * trumpet becomes the logged-in user, and the bulletin and cover shown after login. Each test
 * registers through LoggedInTestCase and lets passUntil step past the dialogs it does not target.
 * It then types and taps in the dialog it does target. The outputs it checks are toasts, the
 * shared events list and the stub's records.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvolor.android.core.SdkData;
import com.welvolor.android.utils.BRShared;
import com.welvolor.stub.SdkServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AfterLoginTest extends LoggedInTestCase {

    /**
     * Resolves a string resource in the running application, so assertions compare against the
     * same localized text the SDK shows.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void identifyIsCheckedThenRecordedByTheServer() {
        register();
        // passUntil returns the identify dialog untouched as soon as it holds brFullName, so the
        // test fills it in itself.
        Dialog identify = passUntil(R.id.brFullName);
        type(identify, R.id.brFullName, "李四");
        // Submitting with only the name filled is refused with the identify-code toast, and the
        // dialog stays up for the second attempt.
        tap(identify, R.id.brSubmit);
        assertEquals(text(R.string.welvolor_identify_code), ShadowToast.getTextOfLatestToast());
        type(identify, R.id.brIDCode, "110101199003070022");
        tap(identify, R.id.brSubmit);
        // View.NO_ID is held by no view, so passUntil keeps passing the remaining dialogs until a
        // login event appears.
        passUntil(View.NO_ID);
        waitForEvent("login success");
        // The stub stores the name and the code joined by one space, keyed by the logged-in user
        // id.
        assertEquals("李四 110101199003070022", server.getIdentity(SdkData.getLoggedInUserId()));
    }

    @Test
    public void bindPhoneTakesTheCodeTheServerSent() {
        register();
        Dialog bind = passUntil(R.id.brRequest);
        type(bind, R.id.brAccount, "13800138000");
        tap(bind, R.id.brRequest);
        // The request is asynchronous, so the test waits both for the dialog to be showing and for
        // the stub to have issued a code for that number.
        waitUntil(() -> bind.isShowing() && server.getSmsCode("13800138000") != null);
        type(bind, R.id.brSafety, "wrong");
        tap(bind, R.id.brSubmit);
        waitUntil(bind::isShowing);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // Reads back the code the stub generated for the number, which is the only value the
        // submit accepts.
        type(bind, R.id.brSafety, server.getSmsCode("13800138000"));
        tap(bind, R.id.brSubmit);
        // A successful bind is followed by the trumpet dialog, recognised by its brTrumpets list.
        waitUntil(() -> showing(R.id.brTrumpets));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedTrumpetIsTheLoggedInUser() {
        register();
        Dialog trumpets = passUntil(R.id.brTptEnter);
        tap(trumpets, R.id.brSubjoin);
        type(trumpets, R.id.brTrumpet, "小号 2");
        // The name containing a space is refused at once with the trumpet-valid toast, without any
        // wait.
        tap(trumpets, R.id.brSubmit);
        assertEquals(text(R.string.welvolor_trumpet_valid), ShadowToast.getTextOfLatestToast());
        type(trumpets, R.id.brTrumpet, "小号2");
        tap(trumpets, R.id.brSubmit);
        ListView list = trumpets.findViewById(R.id.brTrumpets);
        // Both the adapter count and the laid-out children must reach two, the account's first
        // trumpet plus the new one, before entering.
        waitUntil(() -> list.getCount() == 2 && list.getChildCount() == 2);
        // The id is read before entering because the login event reports it with a trumpet suffix,
        // here _2 for the trumpet added above.
        String userId = SdkData.getLoggedInUserId();
        tap(trumpets, R.id.brTptEnter);
        waitForEvent("login");
        assertEquals("login success " + userId + "_2", events.get(events.size() - 1));
    }

    @Test
    public void trumpetAddedToAnEmptyListIsListed() throws Exception {
        register();
        Dialog bind = passUntil(R.id.brRequest);
        // The server lists no trumpet for this account.
        Object user = ((Map<?, ?>) field(server, "accounts")).get(account);
        ((List<?>) field(user, "trumpets")).clear();
        // Cancelling bind phone moves on to the trumpet dialog, which now finds no trumpet and
        // puts the empty text into brLoading.
        bind.cancel();
        waitUntil(() -> showing(R.id.brSubjoin) && ((TextView) dialog().findViewById(R.id.brLoading)).getText().toString()
                .equals(text(R.string.welvolor_trumpets_empty)));
        Dialog trumpets = dialog();
        tap(trumpets, R.id.brSubjoin);
        type(trumpets, R.id.brTrumpet, "小号2");
        tap(trumpets, R.id.brSubmit);
        ListView list = trumpets.findViewById(R.id.brTrumpets);
        // Adding to the empty list must swap the loading text for the list itself.
        waitUntil(() -> list.getCount() == 1);
        assertTrue(list.isShown());
        assertFalse(trumpets.findViewById(R.id.brLoading).isShown());
    }

    /**
     * getDeclaredField sees only fields declared on the target's own class, not inherited ones;
     * setAccessible lets private fields be read.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void bulletinThenCoverFollowLogin() throws Exception {
        // The notice and the cover are set up for this account before login, so both follow it.
        server.addNotice(account, "开服公告");
        server.setCover(account, "http://127.0.0.1/event");
        login();
        waitUntil(() -> showing(R.id.brViewPage));
        Dialog bulletin = dialog();
        WebView page = (WebView) ((ViewGroup) bulletin.findViewById(R.id.brViewPage)).getChildAt(0);
        // The bulletin's first page loads the stub's notice URL with id 1.
        assertEquals("http://127.0.0.1:" + PORT + "/notice?id=1", shadowOf(page).getLastLoadedUrl());
        // The first page, never swiped to, counts as shown once loaded.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        // Reaching 100 percent progress records the notice id in the shared store.
        assertEquals(Set.of("1"), BRShared.getInstance().getShownNotices());
        tap(bulletin, R.id.brClose);
        waitUntil(() -> showing(R.id.brCover));
        Bitmap cover = ((BitmapDrawable) ((ImageView) dialog().findViewById(R.id.brCover)).getDrawable()).getBitmap();
        // The size is compared as a WxH string, so a mismatch shows both dimensions; the stub
        // serves a square cover of COVER_SIZE.
        assertEquals(SdkServer.COVER_SIZE + "x" + SdkServer.COVER_SIZE, cover.getWidth() + "x" + cover.getHeight());
        tap(dialog(), R.id.brCover);
        // Tapping the cover starts an activity viewing the cover URL and dismisses the dialog.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://127.0.0.1/event", opened.getDataString());
        assertFalse(dialog().isShowing());
    }
}
