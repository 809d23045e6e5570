/*
 * Stand-in for Google Play services (com.google.android.gms, not available here): only the members
 * this app calls.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Disabled location providers can be switched on by the user in the system settings; a missing
     * LocationManager cannot be fixed.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_DISABLED;
    }
}
