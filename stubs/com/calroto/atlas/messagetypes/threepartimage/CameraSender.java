// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.messagetypes.threepartimage;

import android.app.Activity;

import com.calroto.atlas.messagetypes.AttachmentSender;

/**
 * Sends a photo taken with the camera; the subclass starts the camera and sends its picture.
 */
public abstract class CameraSender extends AttachmentSender {

    public CameraSender(String title, Integer iconResId, Activity activity) {
        super(title, iconResId);
    }
}
