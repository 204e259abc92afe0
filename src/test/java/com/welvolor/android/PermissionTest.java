/*
 * Checks onPermission. Missing permissions are requested from the activity in one request, and the
 * forwarded result answers the listener once, with a grant flag on each Permission. A repeated
 * result for the same code is ignored. An already granted permission is answered at once without a
 * new request.
 */
package com.welvolor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.ui.BRUIPermission.Permission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.List;

public class PermissionTest extends SdkTestCase {

    @Test
    public void missingPermissionsAreAskedOfTheActivityAndTheResultAnswersTheListener() {
        Permission camera = new Permission().setPermission(Manifest.permission.CAMERA);
        Permission audio = new Permission().setPermission(Manifest.permission.RECORD_AUDIO);
        List<Permission[]> answers = new ArrayList<>();
        // answers::add records each array the listener receives, so the count shows how often it
        // was answered.
        BRSdkApi.getInstance().onPermission(new Permission[]{camera, audio}, answers::add);

        // Robolectric's shadow keeps the activity's last request, whose code is fed back below.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertTrue(answers.isEmpty());
        // The game forwards its activity's result to the SDK.
        BRSdkApi.getInstance().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // One answer carries both results, and each Permission reflects its own grant code.
        assertEquals(1, answers.size());
        assertTrue(camera.isGranted());
        assertFalse(audio.isGranted());
        // Finished: a later result with that code is not answered again.
        BRSdkApi.getInstance().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertEquals(1, answers.size());

        // Already granted: answered at once, the activity is not asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Permission again = new Permission().setPermission(Manifest.permission.CAMERA);
        BRSdkApi.getInstance().onPermission(new Permission[]{again}, answers::add);
        assertEquals(2, answers.size());
        assertTrue(again.isGranted());
        // The last request is still the first one, so no new request was made.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
