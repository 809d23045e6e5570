/*
 * Stand-in for the Cordova host (the maker's own build): only the members this app calls.
 */
package org.apache.cordova;

import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Creates the plugins of config.xml, routes the page's exec calls to them and hands them the
 * activity's lifecycle.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";

    private final LinkedHashMap<String, PluginEntry> entryMap = new LinkedHashMap<>();
    private final LinkedHashMap<String, CordovaPlugin> pluginMap = new LinkedHashMap<>();
    private final CordovaWebView app;
    private final CordovaInterface ctx;
    private final CordovaPreferences preferences;

    public PluginManager(CordovaWebView app, CordovaInterface ctx, Collection<PluginEntry> entries, CordovaPreferences preferences) {
        this.app = app;
        this.ctx = ctx;
        this.preferences = preferences;
        for (PluginEntry entry : entries) {
            entryMap.put(entry.service, entry);
        }
    }

    /**
     * Loads the onload plugins, in config.xml order.
     */
    public void init() {
        for (PluginEntry entry : entryMap.values()) {
            if (entry.onload) {
                getPlugin(entry.service);
            }
        }
    }

    /**
     * Returns the plugin of a service, creating it on first use; null for an unknown service.
     */
    public CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = pluginMap.get(service);
        PluginEntry entry = entryMap.get(service);
        if (plugin == null && entry != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create plugin " + entry.pluginClass, e);
            }
            pluginMap.put(service, plugin);
            plugin.privateInitialize(ctx, app, preferences);
        }
        return plugin;
    }

    /**
     * The page's cordova.exec(success, fail, service, action, args) arrives here.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, app);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            Log.d(TAG, "exec() call to unknown plugin: " + service);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            Log.e(TAG, "Uncaught exception from plugin", e);
            callbackContext.error(e.getMessage());
        }
    }

    private ArrayList<CordovaPlugin> plugins() {
        return new ArrayList<>(pluginMap.values());
    }

    public void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : plugins()) plugin.onResume(multitasking);
    }

    public void onStop() {
        for (CordovaPlugin plugin : plugins()) plugin.onStop();
    }

    public void onNewIntent(Intent intent) {
        for (CordovaPlugin plugin : plugins()) plugin.onNewIntent(intent);
    }

    public void onDestroy() {
        for (CordovaPlugin plugin : plugins()) plugin.onDestroy();
    }
}
