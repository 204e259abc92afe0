package com.welvolor.android.ui;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.welvolor.android.core.LifecycleDispatcher;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime permission requests made through the current activity. The game activity forwards its
 * onRequestPermissionsResult to BRSdkApi, which hands it to LifecycleDispatcher, where each
 * request listens for its own request code.
 */
public class BRUIPermission {

    /**
     * Request codes start high so they are unlikely to meet the game's own codes.
     */
    private static final AtomicInteger nextRequestCode = new AtomicInteger(0x4252);

    private BRUIPermission() {
    }

    /**
     * Checks every permission; those already granted are marked so. When all are granted the
     * listener is answered at once with the same array. Otherwise the missing ones are requested
     * from the current activity, and the listener gets the array, each entry marked, when the
     * result comes back. With finish true the request stops listening after that answer; with
     * false it stays registered and answers again if a result with its request code is delivered
     * later.
     */
    public static void request(final Permission[] permissions, final BRValueListener<Permission[]> listener,
                               final boolean finish) {
        // Precondition: a current activity exists; both the checks and the request go through it.
        Activity activity = LifecycleDispatcher.getCurrentActivity();
        List<String> missing = new ArrayList<>();
        for (Permission permission : permissions) {
            permission.granted = activity.checkSelfPermission(permission.permission)
                    == PackageManager.PERMISSION_GRANTED;
            // A permission listed twice is checked for each entry but requested once.
            if (!permission.granted && !missing.contains(permission.permission)) {
                missing.add(permission.permission);
            }
        }
        // All granted: answered synchronously on the caller's thread, with no request and no
        // listener registered.
        if (missing.isEmpty()) {
            listener.onValue(permissions);
            return;
        }

        // Each request gets its own code so overlapping requests are told apart; getAndIncrement
        // keeps this right across threads.
        final int requestCode = nextRequestCode.getAndIncrement();
        LifecycleDispatcher.getInstance().addListener(new LifecycleDispatcher.EmptyLifecycleListener() {
            @Override
            public void onRequestPermissionsResult(int code, String[] names, int[] grantResults) {
                // Results for other codes, including the game's own, are ignored.
                if (code != requestCode) {
                    return;
                }
                // Removed before answering, so with finish true the listener answers at most once.
                if (finish) {
                    LifecycleDispatcher.getInstance().removeListener(this);
                }
                // Only the names in the result change; an empty result (an interrupted request)
                // leaves every missing permission refused.
                for (int i = 0; i < names.length && i < grantResults.length; i++) {
                    // Every entry with a matching name is updated, so duplicates end with the same
                    // state.
                    for (Permission permission : permissions) {
                        if (permission.permission.equals(names[i])) {
                            permission.granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                        }
                    }
                }
                BRLogger.d("%s", Arrays.toString(permissions));
                // The caller's own array comes back, its granted flags overwritten in place.
                listener.onValue(permissions);
            }
        });
        // Only missing names are requested; entries already granted keep true unless the result
        // names them.
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    /**
     * 权限
     */
    public static class Permission {

        private String permission;
        /**
         * Overwritten by request() on every check and result.
         */
        private boolean granted;

        /**
         * Returns this so the permission can be built in an array initializer.
         */
        public Permission setPermission(String permission) {
            this.permission = permission;
            return this;
        }

        /**
         * The state from the last check or result; false before any request.
         */
        public boolean isGranted() {
            return granted;
        }

        @Override
        public String toString() {
            return "Permission{" +
                    "permission='" + permission + '\'' +
                    ", granted=" + granted +
                    '}';
        }
    }
}
