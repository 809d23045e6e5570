package com.melterel.plugins;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AdminMemberAddPlugin extends CordovaPlugin {

    private static String TAG = AdminMemberAddPlugin.class.getSimpleName();
    /**
     * Only the most recently registered context is kept, shared by all instances of this plugin.
     */
    private static CallbackContext sRefreshMemberListCallback;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("registerRefreshMemberListCallback")) {
            Log.d(TAG, "registerRefreshMemberListCallback called");
            // No result is sent yet; the context stays open for later refresh requests.
            sRefreshMemberListCallback = callbackContext;
            return true;
        }
        return false;
    }

    /**
     * Tells the web app to reload its member list. Does nothing until the callback is registered.
     */
    public static void refreshMemberList() {
        if (sRefreshMemberListCallback != null) {
            Log.d(TAG, "Requesting a member list refresh via sRefreshMemberListCallback");
            PluginResult pr = new PluginResult(PluginResult.Status.OK);
            pr.setKeepCallback(true);
            sRefreshMemberListCallback.sendPluginResult(pr);
        }
    }
}
