/*
 * Runs the whole SDK flow with the QiXun channel selected. The channel config picks the channel
 * class, then init, login, pay, role, logout and exit each report one event. HuoUnionHelper's
 * static member id and paid flag decide the channel's answers, so the test sets them between
 * steps, and the After hook resets them.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huosdk.huounion.sdk.HuoUnionHelper;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.platform.BaseChannel;
import com.welvolor.android.platform.QiXunChannel;
import com.welvolor.android.ui.IdentifyDialog;
import com.welvolor.android.ui.WebViewDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

public class QiXunChannelTest extends SdkTestCase {

    @After
    public void resetChannelSdk() {
        // Both values are static, so without this reset they would carry into other tests.
        HuoUnionHelper.setMemberId(null);
        HuoUnionHelper.setPaid(false);
    }

    /** Runs one step and returns the single event it reports. */
    private String step(Runnable call, String prefix) {
        // Clearing first puts the step's own event at index 0.
        events.clear();
        call.run();
        waitForEvent(prefix);
        return events.get(0);
    }

    /** Orders through the SDK, which hands the order to the channel's pay: the SDK's pay page never shows. */
    private String pay(BRSdkPay pay) {
        String event = step(() -> BRSdkApi.getInstance().onPay(pay), "pay");
        // getShownDialogs covers the whole test, so this checks that no pay page was shown by any
        // order so far.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof WebViewDialog));
        return event;
    }

    @Test
    public void channelConfigSelectsQiXunWhichRunsTheGameThroughItsSdk() throws Exception {
        // The config names the channel by its full class name.
        SdkData.getInstance().parseChannelConfig("{\"brChannel\":\"com.welvolor.android.platform.QiXunChannel\"}");
        // loadPlugin is private and static, hence the reflection and invoke with a null target.
        Method loadPlugin = SdkCore.class.getDeclaredMethod("loadPlugin");
        loadPlugin.setAccessible(true);
        SdkCore.setPlatform((BaseChannel) loadPlugin.invoke(null));
        assertTrue(SdkCore.getPlatform() instanceof QiXunChannel);
        // Once the channel is set, the platform and payment codes are the channel's own.
        assertEquals("br52w", SdkData.getSdkPlatform());
        assertEquals("br52w_sdk", SdkData.getPaymentCode());

        assertEquals("init success", step(() -> BRSdkApi.getInstance().onInit(), "init"));
        // No channel account: the login fails, and the next login asks the channel again.
        assertEquals("login error", step(() -> BRSdkApi.getInstance().onLogin(), "login"));
        // With a member id set, the next login finds a channel account.
        HuoUnionHelper.setMemberId("qx1");
        events.clear();
        BRSdkApi.getInstance().onLogin();
        // The openId login made a new account, which is asked for its real name first.
        waitUntil(() -> dialog() instanceof IdentifyDialog && dialog().isShowing());
        type(dialog(), R.id.brFullName, "张三");
        type(dialog(), R.id.brIDCode, "110101199001011234");
        click(dialog(), R.id.brSubmit);
        waitForEvent("login");
        assertTrue(events.get(0), events.get(0).startsWith("login success "));
        assertTrue(SdkData.isLoggedIn());

        BRSdkPay order = new BRSdkPay().setProductId("p1").setProductName("钻石").setProductPrice("648")
                .setServerId("1").setRoleId("r1");
        // With the paid flag false the order fails; set to true, the same order succeeds.
        assertEquals("pay error", pay(order));
        HuoUnionHelper.setPaid(true);
        assertEquals("pay success", pay(order));

        BRSdkRole role = new BRSdkRole().setServerId("1").setRoleId("r1").setRoleName("勇者").setRoleEvent(BRSdkRole.Event.online);
        assertEquals("role success", step(() -> BRSdkApi.getInstance().onUpRole(role), "role"));
        assertEquals("logout success", step(() -> BRSdkApi.getInstance().onLogout(), "logout"));
        // Logout clears the logged-in state, and exit then finishes the activity.
        assertFalse(SdkData.isLoggedIn());
        assertEquals("exit success", step(() -> BRSdkApi.getInstance().onExit(), "exit"));
        assertTrue(activity.isFinishing());
    }
}
