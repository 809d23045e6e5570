/*
 * Stand-in for Google Play services (com.google.android.gms, not available here): only the members
 * this app calls. Play services cannot run on this host, so location comes from the platform's
 * android.location.LocationManager.
 */
package com.google.android.gms.common;

/**
 * Outcome of an availability check or a connection attempt.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    /** No LocationManager on this device. */
    public static final int SERVICE_MISSING = 1;
    /** The LocationManager is there but no location provider is enabled. */
    public static final int SERVICE_DISABLED = 3;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mErrorCode + "}";
    }
}
