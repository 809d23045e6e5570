/*
 * Cordova plugin with two actions: one stores the caller's callback in a static field so that
 * discussion notifications can later be pushed to JavaScript, and the other opens the Messaging
 * activity. sendDiscussionNotification reads that shared callback, so it delivers nothing until
 * registerDiscussionCallback has run.
 */
package com.melterel.plugins;

import android.content.Intent;
import android.util.Log;

import com.melterel.messaging.Messaging;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonPlugin extends CordovaPlugin {
        
    private static String TAG = CommonPlugin.class.getSimpleName();
    /**
     * Shared by all instances and by the static sender; each new registration replaces the
     * previous one.
     */
    private static CallbackContext sDiscussionCallback;
   
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        
        if (action.equals("registerDiscussionCallback")) {
            Log.d(TAG, "registerDiscussionCallback called");
            sDiscussionCallback = callbackContext;
        } else if (action.equals("createNewPost")){
            if(AtlasCordova.authDetailsMap.get("mediaServerUrl")!= null){
                Intent intent = new Intent(this.cordova.getActivity(),Messaging.class);
                cordova.getActivity().startActivity(intent);
            }
        } else {
            result = false;
        }
        return result;

    }
    
    public static void sendDiscussionNotification(JSONObject parameter){
        if(sDiscussionCallback != null){
            Log.d(TAG, "Sending a new discussion via sDiscussionCallback");
            PluginResult pr = new PluginResult(PluginResult.Status.OK, parameter);
            // Keeping the callback open lets the same JavaScript callback receive further
            // notifications instead of closing after this one.
            pr.setKeepCallback(true);
            sDiscussionCallback.sendPluginResult(pr);
        } 
    }
}
