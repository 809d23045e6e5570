// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.messagetypes.location;

import android.app.Activity;

import com.calroto.atlas.messagetypes.AttachmentSender;

/**
 * Shares the device's location; the subclass gets the fix and sends it.
 */
public abstract class LocationSender extends AttachmentSender {

    public LocationSender(String title, Integer iconResId, Activity activity) {
        super(title, iconResId);
    }
}
