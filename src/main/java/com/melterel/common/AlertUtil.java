package com.melterel.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple alert dialogs shown by the native screens.
 */
public class AlertUtil {

    /**
     * Shows a title and message with a single OK button that closes the dialog.
     */
    public static void showOkAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shows a two-button dialog; the listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static void showCustomButtonsAlertWithListener(Context context, String positiveLabel, String negativeLabel,
                                                          String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveLabel, listener)
                .setNegativeButton(negativeLabel, listener)
                .show();
    }
}
