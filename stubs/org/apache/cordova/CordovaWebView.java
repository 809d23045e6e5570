/*
 * Stand-in for the Cordova host (the maker's own build): only the members this app calls.
 */
package org.apache.cordova;

import android.view.View;

/**
 * The web view as the plugins see it.
 */
public interface CordovaWebView {

    View getView();

    PluginManager getPluginManager();

    /**
     * Queues the JavaScript callback call for the page.
     */
    void sendPluginResult(PluginResult result, String callbackId);
}
