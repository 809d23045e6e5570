/*
 * Stand-in for the Cordova host (the maker's own build): only the members this app calls.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The system web view that shows the app's page. The page reaches the plugins through the
 * "_cordovaNative" bridge: exec() calls a plugin and retrieveJsMessages() hands back the queued
 * callback calls.
 */
public class SystemWebView extends WebView {

    public SystemWebView(Context context) {
        super(context);
    }

    void attachBridge(final CordovaWebViewImpl cordovaWebView) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exec(String service, String action, String callbackId, String arguments) {
                cordovaWebView.getPluginManager().exec(service, action, callbackId, arguments);
            }

            @JavascriptInterface
            public String retrieveJsMessages() {
                return cordovaWebView.retrieveJsMessages();
            }
        }, "_cordovaNative");
    }
}
