/*
 * Checks role reporting after login. A valid role reaches the listener as a success and becomes
 * the SDK's current role. A role on server "0" is refused with a long toast and no role callback.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.utils.BRJson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RoleTest extends LoggedInTestCase {

    @Test
    public void validRoleIsReported() {
        login();
        BRSdkRole role = new BRSdkRole().setServerId("s1").setRoleId("r1").setRoleName("勇者");
        BRSdkApi.getInstance().onUpRole(role);
        waitForEvent("role");
        // The last recorded callback must be the role success.
        assertEquals("role success", events.get(events.size() - 1));
        // assertSame requires the very object that was passed in to be stored, not an equal one.
        assertSame(role, SdkData.getRole());
    }

    @Test
    public void roleOnServerZeroIsRefusedWithALongToast() {
        login();
        BRSdkRole role = new BRSdkRole().setServerId("0").setRoleId("r1");
        BRSdkApi.getInstance().onUpRole(role);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast text embeds the role serialized by BRJson as the string's format argument.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.welvolor_role_invalid, BRJson.toJson(role)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // No event starting with "role" means the listener was never told about the refused role.
        assertTrue(events.stream().noneMatch(e -> e.startsWith("role")));
    }
}
