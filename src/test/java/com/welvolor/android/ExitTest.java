package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.ui.SplashDialog;

import org.junit.Test;

public class ExitTest extends SdkTestCase {

    @Test
    public void exitDialogCancelsOrConfirms() {
        // The game's resume showed the splash first.
        waitUntil(() -> dialog() instanceof SplashDialog && !dialog().isShowing());
        BRSdkApi.getInstance().onExit();
        waitUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.brNegative) != null);
        click(dialog(), R.id.brPositive);
        waitForEvent("exit");
        assertEquals("exit cancel", events.get(0));
        assertFalse(activity.isFinishing());

        BRSdkApi.getInstance().onExit();
        waitUntil(() -> dialog().isShowing());
        click(dialog(), R.id.brNegative);
        waitUntil(() -> events.size() == 2);
        assertEquals("exit success", events.get(1));
        assertTrue(activity.isFinishing());
    }
}
