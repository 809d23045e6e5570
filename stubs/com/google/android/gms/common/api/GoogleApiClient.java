/*
 * Stand-in for Google Play services (com.google.android.gms, not available here): only the members
 * this app calls. Connecting means reaching the platform LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Imitates the Play services client by checking the platform LocationManager instead of connecting
 * to Play services, never calls onConnectionSuspended, and adds getLocationManager, which the real
 * class lacks.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private LocationManager mLocationManager;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    /**
     * Connects on the main looper, like the real client, and reports the outcome to the listeners.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                if (status == ConnectionResult.SUCCESS) {
                    mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    for (ConnectionCallbacks callbacks : mConnectionCallbacks) callbacks.onConnected(null);
                } else {
                    for (OnConnectionFailedListener listener : mFailedListeners) listener.onConnectionFailed(new ConnectionResult(status));
                }
            }
        });
    }

    public boolean isConnected() {
        return mLocationManager != null;
    }

    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * The Api is ignored here, whereas the real builder adds it to the client.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
