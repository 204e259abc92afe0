/*
 * Checks that BRApplication attaches with the SDK's language as its resource locale and as the JVM
 * default locale. It also checks that onConfigurationChanged hands the very same Configuration
 * object to listeners registered with LifecycleDispatcher.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.Configuration;

import com.welvolor.android.core.LifecycleDispatcher;
import com.welvolor.android.core.SdkData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleTest extends SdkTestCase {

    @Test
    public void attachGivesTheSdkLanguageAndConfigurationChangesReachTheListeners() {
        BRApplication application = (BRApplication) RuntimeEnvironment.getApplication();
        // The running application was attached in the SDK's default language.
        assertEquals(Locale.SIMPLIFIED_CHINESE, application.getResources().getConfiguration().getLocales().get(0));
        // Attaching changes the default locale for the whole JVM, so it is saved here and restored
        // in finally to keep later tests unaffected.
        Locale before = Locale.getDefault();
        try {
            SdkData.getInstance().setLanguage("en");
            // A fresh instance is attached to the running application's base context, so the
            // running application keeps its Chinese resources.
            BRApplication attached = new BRApplication();
            attached.attachBaseContext(application.getBaseContext());
            assertEquals(Locale.ENGLISH, attached.getResources().getConfiguration().getLocales().get(0));
            assertEquals(Locale.ENGLISH, Locale.getDefault());
        } finally {
            Locale.setDefault(before);
        }

        List<Configuration> configurations = new ArrayList<>();
        // EmptyLifecycleListener is subclassed so that only onConfiguration is overridden.
        LifecycleDispatcher.getInstance().addListener(new LifecycleDispatcher.EmptyLifecycleListener() {
            @Override
            public void onConfiguration(Configuration config) {
                configurations.add(config);
            }
        });
        // Copies the current configuration and changes only the orientation, so assertSame shows
        // the object is forwarded rather than rebuilt.
        Configuration landscape = new Configuration(application.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        application.onConfigurationChanged(landscape);
        assertEquals(1, configurations.size());
        assertSame(landscape, configurations.get(0));
    }
}
