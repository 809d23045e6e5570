/*
 * Stand-in for the Cordova host (the maker's own build): only the members this app calls.
 */
package org.apache.cordova;

import android.view.View;

import java.util.List;

/**
 * Joins the system web view, the plugin manager and the queue of callback calls for the page.
 */
public class CordovaWebViewImpl implements CordovaWebView {
    private final SystemWebView view;
    private final StringBuilder jsMessages = new StringBuilder();
    private PluginManager pluginManager;

    public CordovaWebViewImpl(SystemWebView view) {
        this.view = view;
    }

    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        pluginManager = new PluginManager(this, cordova, pluginEntries, preferences);
        view.attachBridge(this);
        pluginManager.init();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        boolean success = result.getStatus() == PluginResult.Status.OK.ordinal();
        synchronized (jsMessages) {
            jsMessages.append("cordova.callbackFromNative('").append(callbackId).append("',")
                    .append(success).append(',').append(result.getStatus()).append(",[")
                    .append(result.getMessage()).append("],").append(result.getKeepCallback()).append(");\n");
        }
    }

    /**
     * Hands the queued callback calls to the page, one statement a line, and empties the queue.
     */
    public String retrieveJsMessages() {
        synchronized (jsMessages) {
            String messages = jsMessages.toString();
            jsMessages.setLength(0);
            return messages;
        }
    }

    public void loadUrl(String url) {
        view.loadUrl(url);
    }
}
