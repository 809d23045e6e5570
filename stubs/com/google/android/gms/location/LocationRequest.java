/*
 * Stand-in for Google Play services (com.google.android.gms, not available here): only the members
 * this app calls.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    int mNumUpdates = Integer.MAX_VALUE;
    long mExpirationDuration = Long.MAX_VALUE;
    /**
     * Upper bound for batched delivery. The LocationManager delivers each fix as it comes, which
     * always stays within this bound, so nothing else reads it.
     */
    long mMaxWaitTime;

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

    public LocationRequest setMaxWaitTime(long millis) {
        mMaxWaitTime = millis;
        return this;
    }
}
