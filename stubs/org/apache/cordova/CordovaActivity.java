/*
 * Stand-in for the Cordova host (the maker's own build, whose activity is an AppCompatActivity):
 * only the members this app calls.
 */
package org.apache.cordova;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity that hosts the web view and the plugins of res/xml/config.xml.
 */
public class CordovaActivity extends AppCompatActivity {
    public static String TAG = "CordovaActivity";
    private CordovaWebViewImpl appView;
    private CordovaInterfaceImpl cordovaInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config.parser = new ConfigXmlParser();
        Config.parser.parse(this);
        super.onCreate(savedInstanceState);
        cordovaInterface = new CordovaInterfaceImpl(this);
    }

    /**
     * Creates the web view, shows it and loads the onload plugins.
     */
    protected void init() {
        appView = new CordovaWebViewImpl(new SystemWebView(this));
        setContentView(appView.getView());
        appView.init(cordovaInterface, Config.parser.getPluginEntries(), Config.parser.getPreferences());
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) appView.getPluginManager().onResume(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (appView != null) appView.getPluginManager().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appView != null) appView.getPluginManager().onDestroy();
    }

    /** An intent delivered to the running activity goes on to every plugin. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (appView != null) appView.getPluginManager().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }
}
