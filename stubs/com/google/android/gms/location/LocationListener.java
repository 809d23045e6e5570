/*
 * Stand-in for Google Play services (com.google.android.gms, not available here): only the members
 * this app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
