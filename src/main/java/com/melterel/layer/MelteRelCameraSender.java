/*
 * Lets a chat user send a photo. requestSend checks the camera permission and, once it is granted,
 * launches the system camera with an output file whose path is remembered. When the camera
 * returns, onActivityResult turns that file into a three-part image message, attaches
 * per-recipient push text, notifies the backend and sends the message. setConversation must be
 * called before a result arrives, because the conversation supplies the participants and the mute
 * list. The pending file path survives activity recreation through the instance-state methods.
 */
package com.melterel.layer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.melterel.plugins.AtlasCordova;
import com.calroto.atlas.messagetypes.MessageSender;
import com.calroto.atlas.messagetypes.threepartimage.CameraSender;
import com.calroto.atlas.messagetypes.threepartimage.ThreePartImageUtils;
import com.calroto.atlas.util.Log;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.PushNotificationPayload;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class MelteRelCameraSender extends CameraSender {
    // Request code for both the camera permission request and the capture intent
    private static final int RESULT_CAMERA_IMAGE = 20;

    public MelteRelCameraSender(@NonNull String label, Integer iconResourceId, @NonNull Activity a) {
        super(label, iconResourceId, a);
        this.activity = a;
    }

    /**
     * Holds the path of the photo the camera is writing; it is set before the intent launches and
     * read when the result arrives or state is saved.
     */
    private final AtomicReference<String> mPhotoFilePath = new AtomicReference<>(null);
    private Conversation conversation = null;
    private Activity activity;

    @Override
    public MessageSender setConversation(Conversation conversation) {
        this.conversation = conversation;
        return super.setConversation(conversation);
    }

    private void startCameraIntent(Activity activity) {
        // For example, a clock reading of 123 ms gives "cameraOutput123.jpg" in the app's external
        // pictures directory.
        String filename = "cameraOutput" + System.currentTimeMillis() + ".jpg";
        File photoFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
        // Stored before launching so that onActivityResult and onSaveInstanceState can find the
        // file even if the activity is recreated while the camera runs.
        mPhotoFilePath.set(photoFile.getAbsolutePath());
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri cameraOutputUri = Uri.fromFile(photoFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
        activity.startActivityForResult(cameraIntent, RESULT_CAMERA_IMAGE);
    }

    @Override
    public boolean requestSend() {
        // Stays false whenever permission is missing or there is no activity, so the caller learns
        // that no camera result is pending.
        boolean mWaitingForCamera = false;

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the dialog explains first, only
            // its positive button issues the request, and its negative button does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(activity)
                        .setTitle("Permissions required")
                        .setMessage("We require camera permissions to continue. Please allow the permissions on your phone.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reuses RESULT_CAMERA_IMAGE as the permission request code; the
                                // outcome arrives through the activity's permission callback, not
                                // through onActivityResult.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.CAMERA},
                                        RESULT_CAMERA_IMAGE);

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        RESULT_CAMERA_IMAGE);
            }
        } else {
            if (activity != null) {
                if (Log.isLoggable(Log.VERBOSE)) Log.v("Sending camera image");
                startCameraIntent(activity);
                mWaitingForCamera = true;
            }
        }

        return mWaitingForCamera;
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returning false marks a result from another request as not handled here.
        if (requestCode != RESULT_CAMERA_IMAGE) return false;

        // A cancelled or failed capture is still reported as handled, but nothing is sent.
        if (resultCode != Activity.RESULT_OK) {
            if (Log.isLoggable(Log.ERROR)) Log.e("Result: " + requestCode + ", data: " + data);
            return true;
        }

        if (Log.isLoggable(Log.VERBOSE)) Log.v("Received camera response");

        try {
            Message message = ThreePartImageUtils.newThreePartImageMessage(activity, getLayerClient(), new File(mPhotoFilePath.get()));
            // Push payloads are part of the message options, so they must be attached before send.
            message.getOptions().userPushNotificationPayloads(preparePushMetadata());
            // Runs only after the message was built, so a failed file read skips both this
            // notification and the send.
            MelteRelLayerHelpers.notifyBackendOfMessageSent(AtlasCordova.getLayerClient().getAuthenticatedUserId(), conversation.getParticipants());
            send(message);
        } catch (IOException e) {
            if (Log.isLoggable(Log.ERROR))
                Log.e(e.getMessage(), e);
        }

        return true;
    }


    private Map<String, PushNotificationPayload> preparePushMetadata() {

        // The current user's own participant record supplies both the first name for the push text
        // and the id to exclude from recipients.
        MelteRelIdentityProvider.Participant sender = AtlasCordova.getParticipantProvider().getParticipant(AtlasCordova.getLayerClient().getAuthenticatedUserId());
        String name = sender.getFirstName();

        // For example, a first name of Ana gives "Ana sent an image"; one payload object is shared
        // by every recipient.
        String pushText = name + " sent an image";
        PushNotificationPayload payload = new PushNotificationPayload.Builder()
                .text(pushText)
                .build();

        HashMap<String, PushNotificationPayload> payloadMap = new HashMap<String, PushNotificationPayload>();
        for (String id : conversation.getParticipants()) {

            // Recipients are every participant except the sender and anyone who muted the
            // conversation.
            if (!id.equals(sender.getId()) && !userHasMutedConversation(id)) {
                payloadMap.put(id, payload);
            }
        }
        return payloadMap;
    }

    private boolean userHasMutedConversation(String id) {
        boolean mutedConversation;

        // The metadata key is spelled "mutedParticipentIds"; with no entry, nobody counts as
        // muted.
        if (conversation.getMetadata().get("mutedParticipentIds") == null) {
            mutedConversation = false;
        } else {
            // Matches whole comma-separated ids exactly: "a,b,c" mutes "b", while "a, b" yields "
            // b" and does not.
            String[] mutedParticipantIdsArray =((String) conversation.getMetadata().get("mutedParticipentIds")).split(",");
            mutedConversation = Arrays.asList(mutedParticipantIdsArray).contains(id);
        }

        return mutedConversation;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        String photoFilePath = mPhotoFilePath.get();
        // With no photo pending, no state is saved, and onRestoreInstanceState skips the resulting
        // null.
        if (photoFilePath == null) return null;
        Bundle bundle = new Bundle();
        bundle.putString("photoFilePath", photoFilePath);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable == null) return;
        String photoFilePath = ((Bundle) parcelable).getString("photoFilePath");
        mPhotoFilePath.set(photoFilePath);
    }
}
