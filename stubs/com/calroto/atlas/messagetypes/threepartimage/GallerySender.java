// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.messagetypes.threepartimage;

import android.app.Activity;
import android.content.Intent;

import com.calroto.atlas.messagetypes.AttachmentSender;

import java.lang.ref.WeakReference;

/**
 * Sends an image picked from the gallery. requestSend opens the picker for result with request
 * code 10; the subclass turns the picked image into a message.
 */
public abstract class GallerySender extends AttachmentSender {
    public static final int ACTIVITY_REQUEST_CODE = 10;

    private final WeakReference<Activity> mActivity;

    public GallerySender(String title, Integer iconResId, Activity activity) {
        super(title, iconResId);
        mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public boolean requestSend() {
        Activity activity = mActivity.get();
        if (activity == null) return false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        return true;
    }
}
