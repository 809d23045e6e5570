/*
 * Stand-in for Google Play services (com.google.android.gms, not available here): only the members
 * this app calls. The fused provider is replaced by the platform LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        /**
         * Listens on GPS for high accuracy (network otherwise, or when GPS is off) until numUpdates
         * fixes arrived or the request expired.
         */
        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            final LocationManager lm = client.getLocationManager();
            String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            final android.location.LocationListener platformListener = new android.location.LocationListener() {
                private int mDelivered = 0;

                @Override
                public void onLocationChanged(Location location) {
                    if (++mDelivered >= request.mNumUpdates) lm.removeUpdates(this);
                    listener.onLocationChanged(location);
                }
            };
            lm.requestLocationUpdates(provider, 0L, 0f, platformListener, Looper.getMainLooper());
            if (request.mExpirationDuration != Long.MAX_VALUE) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lm.removeUpdates(platformListener);
                    }
                }, request.mExpirationDuration);
            }
        }
    }
}
