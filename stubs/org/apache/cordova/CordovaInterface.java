/*
 * Stand-in for the Cordova host (the maker's own build, whose activity is an AppCompatActivity):
 * only the members this app calls.
 */
package org.apache.cordova;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * What a plugin sees of its host activity.
 */
public interface CordovaInterface {

    AppCompatActivity getActivity();

    /**
     * Starts an activity whose result is handed to the given plugin's onActivityResult.
     */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
