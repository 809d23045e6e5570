/*
 * Checks, under Robolectric, that PermissionHandler works through the activity that Host.launch
 * returns. CAMERA is first reported as not granted. requestPermission then shows up on that
 * activity's shadow as its last permission request, with the same code and permission. A result
 * passed to the activity's onRequestPermissionsResult reaches a listener registered with
 * addToNotificationResult. hasPermission turns true only once the permission is granted on the
 * application.
 */
package org.apache.cordova;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {

    /**
     * Keeps the code and grant results of the last result it was given. requestCode starts at -1,
     * so a result that never arrives leaves it unequal to 7 and fails the check.
     */
    static class Listener implements NotificationResult {
        int requestCode = -1;
        int[] grantResults;

        @Override
        public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            this.requestCode = requestCode;
            this.grantResults = grantResults;
        }
    }

    @Test
    public void requestsCheckAndDeliversResultsThroughTheHostActivity() {
        MainActivity activity = Host.launch();
        String[] camera = {Manifest.permission.CAMERA};

        // Robolectric grants no runtime permission until a test grants it, so CAMERA starts out
        // denied.
        assertFalse(PermissionHandler.hasPermission(Manifest.permission.CAMERA));
        PermissionHandler.requestPermission(7, Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(camera, request.requestedPermissions);

        Listener listener = new Listener();
        PermissionHandler.addToNotificationResult(listener);
        // Plays the user's answer by calling the activity's callback directly. The listener has to
        // be registered before this call to receive it.
        activity.onRequestPermissionsResult(7, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(7, listener.requestCode);
        assertEquals(PackageManager.PERMISSION_GRANTED, listener.grantResults[0]);

        // Delivering a granted result only calls the callback and changes no permission state, so
        // the permission has to be granted on the application's shadow before hasPermission can
        // report true.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionHandler.hasPermission(Manifest.permission.CAMERA));
    }
}
