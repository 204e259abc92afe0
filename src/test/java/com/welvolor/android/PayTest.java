/*
 * Checks payment after login. Each order opens the pay page for its own order number, and the
 * page's JavaScript bridge method reports the order's result as a pay event. Fields the game left
 * at their defaults are filled from the reported role. Paying before login only shows a toast.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.BRSdkApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

public class PayTest extends LoggedInTestCase {

    /**
     * The order sets no role level, so the level must come from the role reported before paying.
     */
    private static BRSdkPay pay() {
        return new BRSdkPay().setProductId("p1").setProductName("60钻石").setProductPrice("600")
                .setServerId("s1").setRoleId("r1").setRoleName("勇者");
    }

    @Test
    public void payPageReportsTheResultThroughTheJsBridge() throws Exception {
        login();
        // The role's level 30 is what every order below should inherit.
        BRSdkApi.getInstance().onUpRole(new BRSdkRole().setServerId("s1").setRoleId("r1").setRoleLevel("30"));
        waitForEvent("role");
        // Clearing drops the login and role events, so each pay event lands at index 0.
        events.clear();
        String[] expected = {"pay success", "pay cancel", "pay error"};
        // Codes 1, 2 and 3 map through expected[code - 1] to success, cancel and error, one order
        // each.
        for (int code = 1; code <= 3; code++) {
            BRSdkPay pay = pay();
            BRSdkApi.getInstance().onPay(pay);
            waitUntil(() -> showing(R.id.brWebView));
            Dialog page = dialog();
            String url = shadowOf((WebView) page.findViewById(R.id.brWebView)).getLastLoadedUrl();
            // The page loads the pay URL with the order number that onPay assigned to this order.
            assertTrue(url, url.endsWith("/pay.phone/pay/page?orderNum=" + pay.getOrderNum()));
            // The page calls appAndroidJS.gamePayFinishJS(orderNum, status) when it is done.
            Method bridge = page.getClass().getMethod("gamePayFinishJS", String.class, int.class);
            // setAccessible lets the call go through even when the dialog's class is not public.
            bridge.setAccessible(true);
            bridge.invoke(page, pay.getOrderNum(), code);
            waitUntil(() -> !events.isEmpty());
            // remove(0) empties the list again, so the next round waits for a fresh event.
            assertEquals(expected[code - 1], events.remove(0));
            // Fields the game left at their defaults come from the reported role.
            assertEquals("30", pay.getRoleLevel());
        }
    }

    @Test
    public void payBeforeLoginOnlyToasts() {
        // Without a login, onPay shows the not-login toast and reports no pay event.
        BRSdkApi.getInstance().onPay(pay());
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.welvolor_not_login), ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
    }
}
