/*
 * Runs onExit three times in a row. The brPositive button and the back key each report "exit
 * cancel" and leave the activity running, while brNegative reports "exit success" and finishes the
 * activity. Events accumulate across the rounds, so each round waits for the list to reach its new
 * size.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.ui.SplashDialog;

import org.junit.Test;

public class ExitTest extends SdkTestCase {

    @Test
    public void exitDialogCancelsOrConfirms() {
        // The game's resume showed the splash first.
        waitUntil(() -> dialog() instanceof SplashDialog && !dialog().isShowing());
        BRSdkApi.getInstance().onExit();
        // brNegative tells the exit dialog apart from the splash, which is still the latest dialog
        // until the exit dialog appears.
        waitUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.brNegative) != null);
        click(dialog(), R.id.brPositive);
        waitForEvent("exit");
        assertEquals("exit cancel", events.get(0));
        assertFalse(activity.isFinishing());

        // Back cancels as well.
        BRSdkApi.getInstance().onExit();
        waitUntil(() -> dialog().isShowing());
        // Both a down and an up event are sent, because a dialog acts on back when the key is
        // released.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> events.size() == 2);
        assertEquals("exit cancel", events.get(1));

        BRSdkApi.getInstance().onExit();
        waitUntil(() -> dialog().isShowing());
        click(dialog(), R.id.brNegative);
        waitUntil(() -> events.size() == 3);
        assertEquals("exit success", events.get(2));
        assertTrue(activity.isFinishing());
    }
}
