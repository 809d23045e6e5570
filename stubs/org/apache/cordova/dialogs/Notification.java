/*
 * Stand-in for Cordova's dialogs plugin: only the member this app calls.
 */
package org.apache.cordova.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

/**
 * Native alert dialogs.
 */
public class Notification extends CordovaPlugin {

    /**
     * Shows a dialog with one button; the callback gets 0 when the button closes it.
     */
    public void alert(final String message, final String title, final String buttonLabel, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(cordova.getActivity())
                        .setMessage(message)
                        .setTitle(title)
                        .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
                            }
                        })
                        .show();
            }
        });
    }
}
