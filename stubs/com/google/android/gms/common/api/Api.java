/*
 * Stand-in for Google Play services (com.google.android.gms, not available here): only the members
 * this app calls.
 */
package com.google.android.gms.common.api;

/**
 * Identifies (by instance) an API a GoogleApiClient is built for.
 */
public final class Api {
}
