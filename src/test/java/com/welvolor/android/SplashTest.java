/*
 * Shows the splash in each of its three configured types and checks the image on screen, how long
 * it stays, that the task runs afterwards, that the platform's splash hook is called each time,
 * and that the shown flag stops repeats. A counting Platform replaces the SDK's platform, and
 * passSplash steps the main looper's clock across the configured two seconds. Between types the
 * test changes SplashType and resets the shown flag so the next call shows again.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.platform.BaseChannel;
import com.welvolor.android.ui.BRUISplash2;
import com.welvolor.android.ui.BRUISplash3;
import com.welvolor.android.ui.SplashDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SplashTest extends SdkTestCase {

    /**
     * Counts splash calls so the test can tell how often the SDK asked the platform.
     */
    static class Platform extends BaseChannel {
        int splashes;

        @Override
        public void splash() {
            splashes++;
        }
    }

    /** The first image in the window. */
    private static ImageView image(View view) {
        // Depth-first search in child order, returning null when no ImageView exists.
        if (view instanceof ImageView) return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView image = image(((ViewGroup) view).getChildAt(i));
            if (image != null) return image;
        }
        return null;
    }

    /** The portrait splash image is on screen (the test screen is portrait). */
    private static void assertSplashImage(ImageView image) {
        assertTrue(image.isShown());
        // The drawable must have been created from the portrait resource.
        assertEquals(R.drawable.welvolor_splash_port, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** The config's "Splash" is 2 seconds: the splash is still up just before, and closed after. */
    private static void passSplash(View view, List<String> ran, int tasks) {
        // At 1900 ms the splash is still showing and the task has not run; at 2100 ms in total it
        // has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(view.isShown());
        assertEquals(tasks - 1, ran.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(tasks, ran.size());
    }

    @Test
    public void eachSplashTypeShowsItsImageForTheConfiguredTimeThenRunsTheTask() {
        Platform platform = new Platform();
        SdkCore.setPlatform(platform);
        List<String> ran = new ArrayList<>();

        // Type 1 (the config's) is SplashDialog.
        SplashDialog.showSplash(() -> ran.add("dialog"));
        // The flag is already set while the splash is showing.
        assertTrue(SdkData.isSplashShown());
        ImageView dialogImage = image(dialog().getWindow().getDecorView());
        assertSplashImage(dialogImage);
        passSplash(dialogImage, ran, 1);
        assertFalse(dialog().isShowing());
        // Shown once: later calls only run the task.
        SplashDialog.showSplash(() -> ran.add("again"));
        assertEquals(List.of("dialog", "again"), ran);
        assertEquals(1, platform.splashes);

        // Type 2 is an image over the game's window.
        SdkData.getInstance().parseConfig("{\"SplashType\":2}");
        // Clearing the flag lets the next call show a splash again.
        SdkData.getInstance().setSplashShown(false);
        SplashDialog.showSplash(() -> ran.add("view"));
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // Type 2 adds a BRUISplash2, itself an ImageView, to the window manager.
        ImageView overlay = (ImageView) windows.getViews().stream().filter(v -> v instanceof BRUISplash2).findFirst().orElse(null);
        assertNotNull(overlay);
        assertSplashImage(overlay);
        passSplash(overlay, ran, 3);
        // The overlay is removed from the window manager once the time has passed.
        assertFalse(windows.getViews().contains(overlay));
        assertEquals(2, platform.splashes);

        // Type 3 is an activity of its own.
        SdkData.getInstance().parseConfig("{\"SplashType\":3}");
        SdkData.getInstance().setSplashShown(false);
        SplashDialog.showSplash(() -> ran.add("activity"));
        // Type 3 only starts an activity, which the test then builds from the recorded intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BRUISplash3.class.getName(), intent.getComponent().getClassName());
        BRUISplash3 splash = Robolectric.buildActivity(BRUISplash3.class, intent).setup().get();
        ImageView activityImage = image(splash.getWindow().getDecorView());
        assertSplashImage(activityImage);
        assertFalse(splash.isFinishing());
        passSplash(activityImage, ran, 4);
        // The splash activity finishes itself after the configured time.
        assertTrue(splash.isFinishing());
        assertEquals(List.of("dialog", "again", "view", "activity"), ran);
        assertEquals(3, platform.splashes);
        // Otherwise every resume of the game would start the splash again.
        assertTrue(SdkData.isSplashShown());
    }
}
