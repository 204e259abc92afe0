/*
 * Covers two dialogs raised outside the normal flow. An update prompt appears before the login
 * page when the stub reports an update. A disconnect error appears when there is no active
 * network, and its retry resends init.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NoticeTest extends LoggedInTestCase {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The stub outlives a single test, so the update value is reset after each one to keep later
     * tests free of the update dialog.
     */
    @After
    public void noUpdate() {
        server.setUpdate("3");
    }

    @Test
    public void updateDialogComesBeforeTheLoginPage() {
        // With "2" set, the init result reports an update as available.
        server.setUpdate("2");
        BRSdkApi.getInstance().onInit();
        waitForEvent("init success");
        assertTrue(SdkData.getInitResult().isUpdateAvailable());
        BRSdkApi.getInstance().onLogin();
        waitUntil(() -> showing(R.id.brPositive));
        Dialog update = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.welvolor_update_title), text(update, R.id.brTitle));
        // brPositive opens the stub's download URL in an activity, and the login page still
        // follows.
        click(update, R.id.brPositive);
        assertEquals("http://127.0.0.1:" + PORT + "/user.phone/download",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        waitUntil(() -> showing(R.id.brRegAccount));
    }

    @Test
    public void offlineRequestShowsAnErrorWhoseRetryResends() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, init shows the disconnect error and reports no event.
        shadowOf(manager).setActiveNetworkInfo(null);
        BRSdkApi.getInstance().onInit();
        waitUntil(() -> showing(R.id.brPositive));
        Dialog error = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.welvolor_disconnect_error), text(error, R.id.brMessage));
        assertTrue(events.isEmpty());
        // The network is restored before retrying, so the resent init succeeds.
        shadowOf(manager).setActiveNetworkInfo(network);
        click(error, R.id.brPositive);
        waitForEvent("init success");
    }
}
