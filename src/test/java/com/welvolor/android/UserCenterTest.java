package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.ui.BRUIFloating;
import com.welvolor.android.ui.FloatDialog;

import org.junit.Test;

import java.lang.reflect.Field;

public class UserCenterTest extends LoggedInTestCase {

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
        assertNull(floatingButton().getParent());
    }

    @Test
    public void floatingButtonOverTheGameOpensTheMenu() throws Exception {
        login();
        View button = floatingButton();
        assertSame(activity.getWindow().getDecorView(), button.getParent());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog() instanceof FloatDialog && dialog().isShowing());
        assertNull(button.getParent());
        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.getWindow().getDecorView(), button.getParent());
    }
}
