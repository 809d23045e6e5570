/*
 * Stand-in for Google Play services (com.google.android.gms, not available here): only the members
 * this app calls.
 */
package com.google.android.gms.common.api;

/**
 * Names an API a GoogleApiClient is built for.
 */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
