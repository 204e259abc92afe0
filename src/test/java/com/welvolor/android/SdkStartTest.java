/*
 * Checks the start-up wiring. Robolectric's application is BRApplication, which has handed itself
 * to SdkCore, set a platform, and loaded the app id and URLs from the config asset. The current
 * activity falls back to the earlier one when a newer activity is destroyed.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.welvolor.android.core.LifecycleDispatcher;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;

import org.junit.Test;

public class SdkStartTest extends SdkTestCase {

    @Test
    public void applicationStartsTheSdkWithTheConfigAsset() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BRApplication);
        assertEquals(RuntimeEnvironment.getApplication(), SdkCore.getApplication());
        assertTrue(SdkCore.getPlatform() != null);
        assertEquals("10001", SdkData.getAppId());
        // The user-phone URL is the configured base on PORT with the given path appended.
        assertEquals("http://127.0.0.1:" + PORT + "/user.phone/init", SdkData.getUserPhoneUrl("/init"));
    }

    @Test
    public void aDestroyedActivityGivesWayToTheOneStillRunning() {
        // The second activity, once set up, becomes the current one.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(second.get(), LifecycleDispatcher.getCurrentActivity());
        second.pause().stop().destroy();
        assertEquals(activity, LifecycleDispatcher.getCurrentActivity());
    }
}
