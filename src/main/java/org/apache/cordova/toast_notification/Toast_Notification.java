/*
 * Shows an Android toast from JavaScript: execute reads the message and duration from the first
 * argument object, and startToast picks the toast length and displays it.
 */
package org.apache.cordova.toast_notification;

import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Toast_Notification extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        // Any other action returns false and sends no callback.
        if (action.equals("toasted")) {
            JSONObject options = args.getJSONObject(0);
            // getString and getInt throw JSONException when a key is missing, which propagates out
            // of execute.
            String text = options.getString("message");

            int duration = options.getInt("duration");

            this.startToast(text, duration, callbackContext);
            callbackContext.success();
            result = true;
        }

        return result;
    }

    private void startToast(String text, int duration, CallbackContext callbackContext) {
        // A null or empty message shows no toast.
        if (text != null && text.length() > 0) {

            int set_duration;
            // Only 0 gives the short length; any other value, such as 1 or 3000, gives the long
            // one.
            if (duration == 0) {
                set_duration = Toast.LENGTH_SHORT;
            } else {
                set_duration = Toast.LENGTH_LONG;
            }

            Toast.makeText(this.cordova.getActivity().getApplicationContext(), text, set_duration).show();
            callbackContext.success(text);
        }
    }
}
