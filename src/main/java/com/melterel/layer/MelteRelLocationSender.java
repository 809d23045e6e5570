/*
 * Sends the device's current location as a message in a conversation, with a push notification for
 * each recipient that names the sender. requestSend first makes sure fine-location permission is
 * granted, then asks a shared Google Play services client for a single high-accuracy fix. The
 * listener turns that fix into a "location/coordinate" part holding lat, lon and label, notifies
 * the backend and sends the message. The client is a static field, so every instance shares one
 * connection, which init builds or reconnects. setConversation must be called before a fix
 * arrives, because the listener reads the stored conversation for its participants and mute
 * metadata.
 */
package com.melterel.layer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.melterel.plugins.AtlasCordova;
import com.calroto.atlas.messagetypes.MessageSender;
import com.calroto.atlas.messagetypes.location.LocationSender;
import com.calroto.atlas.util.Log;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.messaging.PushNotificationPayload;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MelteRelLocationSender extends LocationSender {

    private static final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * onRequestPermissionsResult acts only on results carrying this code, so the activity must
     * forward permission results with it unchanged.
     */
    public static final int PERMISSION_REQUEST_CODE = 31;

    /**
     * Set only through setConversation; the inner listener reads it, and a fix that arrives before
     * it is set fails with a NullPointerException on getParticipants.
     */
    private Conversation conversation = null;

    /**
     * Passed to the Play services error dialog so that onActivityResult can recognise the dialog's
     * result and run init again.
     */
    private static final int ACTIVITY_REQUEST_CODE = 30;

    /**
     * Held weakly so a sender kept around does not keep the activity alive; requestSend returns
     * false once it has been cleared.
     */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
    /**
     * Stays null while Play services is unavailable, and in that case getFreshLocation returns
     * false.
     */
    private static GoogleApiClient sGoogleApiClient;

    public MelteRelLocationSender(String title, Integer iconResId, Activity activity) {
        super(title, iconResId, activity);
        mActivity = new WeakReference<Activity>(activity);
        init(activity);
    }

    public MelteRelLocationSender(int titleResId, Integer iconResId, Activity activity) {
        this(activity.getString(titleResId), iconResId, activity);
    }

    /**
     * Reuses the shared client and reconnects it if it has dropped. Otherwise it builds the client
     * only when Play services reports SUCCESS. A user-recoverable result shows the resolution
     * dialog instead, and any other result is only logged, which leaves the client null.
     */
    private void init(Activity activity) {
        if (sGoogleApiClient != null) {
            if (!sGoogleApiClient.isConnected()) {
                sGoogleApiClient.connect();
            }
        } else {
            final int googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            if (googleAvailable == ConnectionResult.SUCCESS) {
                GoogleApiCallbacks callbacks = new GoogleApiCallbacks();
                // Built on the application context, so the static client holds no reference to the
                // activity.
                sGoogleApiClient = new GoogleApiClient.Builder(activity.getApplicationContext())
                        .addConnectionCallbacks(callbacks)
                        .addOnConnectionFailedListener(callbacks)
                        .addApi(LocationServices.API)
                        .build();
                sGoogleApiClient.connect();
            } else if (GooglePlayServicesUtil.isUserRecoverableError(googleAvailable)) {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, googleAvailable, ACTIVITY_REQUEST_CODE)
                        .show();
            } else if (Log.isLoggable(android.util.Log.ERROR)) {
                Log.e("Cannot update Google Play Services: " + googleAvailable);
            }
        }
    }

    /**
     * These callbacks only log, at verbose level; no other code waits on or reacts to the
     * connection state.
     */
    private static class GoogleApiCallbacks implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle bundle) {
            if (Log.isLoggable(android.util.Log.VERBOSE)) {
                Log.v("GoogleApiClient connected");
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (Log.isLoggable(android.util.Log.VERBOSE)) {
                Log.v("GoogleApiClient suspended");
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            if (Log.isLoggable(android.util.Log.VERBOSE)) {
                Log.v("GoogleApiClient failed: " + connectionResult);
            }
        }
    }

    /**
     * A non-static inner class, so it uses the enclosing sender's conversation and send. It holds
     * the sender it is given only weakly, and no message goes out once that sender is gone.
     */
    private class SenderLocationListener implements com.google.android.gms.location.LocationListener {
        private final WeakReference<LocationSender> mLocationSenderReference;

        public SenderLocationListener(LocationSender locationSender) {
            mLocationSenderReference = new WeakReference<LocationSender>(locationSender);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (Log.isLoggable(android.util.Log.VERBOSE)) {
                Log.v("Got fresh location");
            }
            // The sender is only checked for liveness here; the message below is built and sent
            // through the enclosing instance.
            LocationSender ls = mLocationSenderReference.get();
            if (ls != null) {
                LayerClient layerClient = AtlasCordova.getLayerClient();

                MelteRelIdentityProvider participantIdentityProvider = AtlasCordova.getParticipantProvider();
                try {

                    // get a user name for text to use in notification
                    String senderTitle = participantIdentityProvider.getParticipant(layerClient.getAuthenticatedUserId()).getName();

                    MessagePart locationPart;
                    // The part is JSON text stored as bytes, for example
                    // {"lat":…,"lon":…,"label":"<full name>"}. The label uses the full name, while
                    // the push text uses the first name.
                    locationPart = layerClient.newMessagePart("location/coordinate", new JSONObject()
                            .put("lat", location.getLatitude())
                            .put("lon", location.getLongitude())
                            .put("label", senderTitle)
                            .toString()
                            .getBytes());


                    Message message = layerClient.newMessage(new MessageOptions().userPushNotificationPayloads(preparePushMetadata()), locationPart);
                    // The backend is notified before send and whatever send returns; the outcome
                    // of the notice is only logged.
                    MelteRelLayerHelpers.notifyBackendOfMessageSent(AtlasCordova.getLayerClient().getAuthenticatedUserId(), conversation.getParticipants());

                    send(message);

                } catch (JSONException e) {
                    if (Log.isLoggable(android.util.Log.ERROR)) {
                        Log.e(e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Gives every recipient the same payload. The sender and any participant listed as muted
         * get no entry, so they get no push for this message; for example, participants [me, a, b]
         * with b muted give {a: payload}.
         */
        private Map<String, PushNotificationPayload> preparePushMetadata() {

            LayerClient layerClient = AtlasCordova.getLayerClient();
            MelteRelIdentityProvider participantIdentityProvider = AtlasCordova.getParticipantProvider();

            // get a user name for text to use in notification
            MelteRelIdentityProvider.Participant myUser = AtlasCordova.getParticipantProvider().getParticipant(AtlasCordova.getLayerClient().getAuthenticatedUserId());
            String senderTitle = participantIdentityProvider.getParticipant(layerClient.getAuthenticatedUserId()).getFirstName();


            // build the payload.
            // TODO: Localize the string.
            final String notificationText = senderTitle + " shared a location";
            PushNotificationPayload payload = new PushNotificationPayload.Builder()
                    .text(notificationText)
                    .build();

            // add this payload to every other participant who hasn't muted the conversation

            Map<String, PushNotificationPayload> payloadByUserId = new HashMap<String, PushNotificationPayload>();

            for (String participantId : conversation.getParticipants()) {
                if (!participantId.equals(myUser.getId()) && !userHasMutedConversation(participantId)) {
                    payloadByUserId.put(participantId, payload);
                }
            }

            return payloadByUserId;
        }



        /**
         * Reads a comma-separated id string from the conversation metadata and matches ids
         * exactly. "a,b" mutes a and b, but "a, b" holds " b", which does not match b. A missing
         * key means nobody is muted.
         */
        private boolean userHasMutedConversation(String userId) {
            boolean userHasMutedConversation = false;


            if (conversation.getMetadata().get("mutedParticipentIds") == null) {
                userHasMutedConversation = false;
            } else {
                String[] mutedParticipantIdsArray = ((String) conversation.getMetadata().get("mutedParticipentIds")).split(",");
                userHasMutedConversation = Arrays.asList(mutedParticipantIdsArray).contains(userId);
            }
            return userHasMutedConversation;
        }

    }

    @RequiresPermission(PERMISSION)
    private static boolean getFreshLocation(com.google.android.gms.location.LocationListener locationListener) {
        if (sGoogleApiClient == null) {
            if (Log.isLoggable(android.util.Log.ERROR)) {
                Log.e("GoogleApiClient not initialized");
            }
            return false;
        }
        if (Log.isLoggable(android.util.Log.VERBOSE)) {
            Log.v("Getting fresh location");
        }
        // Asks for at most one update at high accuracy, and caps both the request's lifetime and
        // the wait time at 10 * 1000 = 10000 ms. If no fix comes within 10 s, nothing is sent.
        LocationRequest req = new LocationRequest()
                .setNumUpdates(1)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setExpirationDuration(10 * 1000L)
                .setMaxWaitTime(10 * 1000L);
        try {
            // The listener is the only path to sending. If this call throws IllegalStateException,
            // the exception is logged and the method returns false instead of passing it on.
            LocationServices.FusedLocationApi.requestLocationUpdates(sGoogleApiClient, req, locationListener);
        } catch (IllegalStateException e) {
            if (Log.isLoggable(android.util.Log.ERROR)) {
                Log.e(e.getMessage(), e);
            }
            return false;
        }
        return true;
    }

    @Override
    @RequiresPermission(PERMISSION)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, which the platform gives when the request is interrupted, is
            // treated as a denial.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getFreshLocation(new SenderLocationListener(this));
            } else if (Log.isLoggable(android.util.Log.VERBOSE)) {
                Log.v("Location permission denied");
            }
        }
    }

    @Override
    @RequiresPermission(PERMISSION)
    public boolean requestSend() {
        Activity activity = mActivity.get();
        if (activity == null) {
            return false;
        }
        if (Log.isLoggable(android.util.Log.VERBOSE)) {
            Log.v("Sending location");
        }
        // Without permission, this starts the request and returns true at once. The fix is fetched
        // later in onRequestPermissionsResult, so true here does not mean a location was sent.
        if (ContextCompat.checkSelfPermission(activity, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{PERMISSION}, PERMISSION_REQUEST_CODE);
            return true;
        }
        return getFreshLocation(new SenderLocationListener(this));
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only the Play services dialog result is handled, and init runs again whatever the result
        // code. Any other code returns false so other handlers can take it.
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE:
                init(activity);
                return true;
            default:
                return false;
        }
    }


    @Override
    public MessageSender setConversation(Conversation conversation) {
        // Kept here because the listener and the push builder need the conversation's participants
        // and metadata.
        this.conversation = conversation;

        return super.setConversation(conversation);
    }
}
