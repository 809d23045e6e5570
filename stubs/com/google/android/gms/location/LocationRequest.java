/*
 * Stand-in for Google Play services (com.google.android.gms, not available here): only the members
 * this app calls.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int mPriority;
    int mNumUpdates = Integer.MAX_VALUE;
    long mExpirationDuration = Long.MAX_VALUE;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        mExpirationDuration = millis;
        return this;
    }

    /**
     * Upper bound for batched delivery. The LocationManager delivers each fix as it comes, which
     * always stays within any bound, so there is nothing to keep.
     */
    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }
}
