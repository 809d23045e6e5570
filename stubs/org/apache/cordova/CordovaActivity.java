/*
 * Stand-in for the Cordova host (the maker's own build, whose activity is an AppCompatActivity):
 * only the members this app calls.
 */
package org.apache.cordova;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Activity that hosts the web view and the plugins of res/xml/config.xml.
 */
public class CordovaActivity extends AppCompatActivity {
    protected CordovaWebView appView;
    protected CordovaPreferences preferences;
    protected String launchUrl;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaInterfaceImpl cordovaInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        Config.parser = parser;
        preferences = parser.getPreferences();
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        super.onCreate(savedInstanceState);
        cordovaInterface = new CordovaInterfaceImpl(this);
    }

    /**
     * Creates the web view, shows it and loads the onload plugins.
     */
    protected void init() {
        CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebView(this));
        appView = webView;
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(appView.getView());
        webView.init(cordovaInterface, pluginEntries, preferences);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (appView != null) appView.getPluginManager().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) appView.getPluginManager().onResume(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appView != null) appView.getPluginManager().onPause(false);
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
