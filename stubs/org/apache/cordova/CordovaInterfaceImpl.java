/*
 * Stand-in for the Cordova host (the maker's own build): only the members this app calls.
 */
package org.apache.cordova;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * The host activity as the plugins see it; remembers which plugin waits for an activity result.
 */
public class CordovaInterfaceImpl implements CordovaInterface {
    private final AppCompatActivity activity;
    private CordovaPlugin activityResultCallback;

    public CordovaInterfaceImpl(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
