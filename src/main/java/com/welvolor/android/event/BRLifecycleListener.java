package com.welvolor.android.event;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity lifecycle callbacks plus the activity and application events the game forwards to the
 * SDK (results, configuration changes and permission results).
 */
public interface BRLifecycleListener extends Application.ActivityLifecycleCallbacks {

    /**
     * Receives every result whatever its request code; implementations filter on the code they
     * issued, as BRUIPermission does.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfiguration(Configuration config);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
