/*
 * Checks the protocol dialog. Agreeing reports success and stores the choice in BRShared, so a
 * second onProtocol answers at once without showing the dialog again. Denying reports cancel,
 * leaves the stored flag false and finishes the activity.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.ui.ProtocolDialog;
import com.welvolor.android.utils.BRShared;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProtocolTest extends SdkTestCase {

    /**
     * Asks for the protocol and waits until its dialog is on screen.
     */
    private void showProtocol() {
        BRSdkApi.getInstance().onProtocol();
        waitUntil(() -> dialog() instanceof ProtocolDialog && dialog().isShowing());
    }

    @Test
    public void agreeingIsKeptSoTheNextCallAnswersAtOnce() {
        showProtocol();
        click(dialog(), R.id.brPositive);
        waitForEvent("protocol");
        assertEquals("protocol success", events.get(0));
        assertTrue(BRShared.getInstance().getProtocol());

        BRSdkApi.getInstance().onProtocol();
        waitUntil(() -> events.size() == 2);
        assertEquals("protocol success", events.get(1));
        // Only one ProtocolDialog was ever shown, so the second call was answered from the stored
        // flag.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProtocolDialog).count());
    }

    @Test
    public void denyingCancelsAndClosesTheGame() {
        showProtocol();
        click(dialog(), R.id.brNegative);
        waitForEvent("protocol");
        assertEquals("protocol cancel", events.get(0));
        assertFalse(BRShared.getInstance().getProtocol());
        assertTrue(activity.isFinishing());
    }
}
