package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.platform.BaseChannel;
import com.welvolor.android.ui.BRUISplash3;
import com.welvolor.android.ui.SplashDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class SplashTest extends SdkTestCase {

    static class Platform extends BaseChannel {
        int splashes;

        @Override
        public void splash() {
            splashes++;
        }
    }

    @Test
    public void eachSplashTypeTellsThePlatformAndRunsTheTaskWhenItCloses() {
        Platform platform = new Platform();
        SdkCore.setPlatform(platform);
        List<String> ran = new ArrayList<>();

        // Type 1 (the config's) is SplashDialog; without a splash image it closes at once.
        SplashDialog.showSplash(() -> ran.add("dialog"));
        assertTrue(SdkData.isSplashShown());
        // Shown once: later calls only run the task.
        SplashDialog.showSplash(() -> ran.add("again"));
        assertEquals(List.of("dialog", "again"), ran);
        assertEquals(1, platform.splashes);

        SdkData.getInstance().parseConfig("{\"SplashType\":2}");
        SdkData.getInstance().setSplashShown(false);
        SplashDialog.showSplash(() -> ran.add("view"));
        assertTrue(SdkData.isSplashShown());
        assertEquals(2, platform.splashes);

        // Type 3 is an activity of its own.
        SdkData.getInstance().parseConfig("{\"SplashType\":3}");
        SdkData.getInstance().setSplashShown(false);
        SplashDialog.showSplash(() -> ran.add("activity"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BRUISplash3.class.getName(), intent.getComponent().getClassName());
        BRUISplash3 splash = Robolectric.buildActivity(BRUISplash3.class, intent).create().get();
        assertTrue(splash.isFinishing());
        assertEquals(List.of("dialog", "again", "view", "activity"), ran);
        assertEquals(3, platform.splashes);
        // Otherwise every resume of the game would start the splash again.
        assertTrue(SdkData.isSplashShown());
    }
}
