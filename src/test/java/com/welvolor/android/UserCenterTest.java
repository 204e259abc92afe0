/*
 * Covers the logged-in user center. Logout reports success, clears the logged-in state and
 * detaches the floating button. After an online role report the floating button sits on the game's
 * decor view, opens a FloatDialog whose first tab loads the user center with the role's ids, stays
 * detached while the menu is open, and returns after the dialog is dismissed.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.ui.BRUIFloating;
import com.welvolor.android.ui.FloatDialog;

import org.junit.Test;

import java.lang.reflect.Field;

public class UserCenterTest extends LoggedInTestCase {

    /**
     * Reads the private floatView from the BRUIFloating singleton by reflection.
     */
    private static View floatingButton() throws Exception {
        Field field = BRUIFloating.class.getDeclaredField("floatView");
        field.setAccessible(true);
        return (View) field.get(BRUIFloating.getInstance());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        login();
        BRSdkApi.getInstance().onLogout();
        waitForEvent("logout");
        assertEquals("logout success", events.get(events.size() - 1));
        assertFalse(SdkData.isLoggedIn());
        // A null parent means the button was removed from the game's window.
        assertNull(floatingButton().getParent());
    }

    @Test
    public void floatingButtonOverTheGameOpensTheMenu() throws Exception {
        login();
        // The button is checked only after this online role report.
        BRSdkApi.getInstance().onUpRole(new BRSdkRole().setServerId("1").setRoleId("r1").setRoleEvent(BRSdkRole.Event.online));
        waitForEvent("role");
        View button = floatingButton();
        assertSame(activity.getWindow().getDecorView(), button.getParent());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog() instanceof FloatDialog && dialog().isShowing());
        // The button leaves the window while the menu is showing.
        assertNull(button.getParent());
        // The tabs are the login answer's entries; the first (the user center) opens with the role's ids.
        BRLoginResult.FloatItem center = SdkData.getLoginResult().getFloatItems().get(0);
        WebView page = dialog().findViewById(R.id.brWebView);
        ViewGroup content = (ViewGroup) page.getParent();
        RadioGroup tabs = (RadioGroup) content.getChildAt(content.getChildAt(0) == page ? 1 : 0); // the tab bar beside the page
        RadioButton tab = (RadioButton) tabs.getChildAt(0);
        assertTrue(tab.isChecked());
        assertEquals(center.getName(), tab.getText().toString());
        // The role's server and role ids from the report above are appended to the item's URL.
        assertEquals(center.getUrl() + "&cpServerId=1&cpRoleId=r1", shadowOf(page).getLastLoadedUrl());
        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // After dismissal and idling, the button is back on the game's decor view.
        assertSame(activity.getWindow().getDecorView(), button.getParent());
    }
}
