package com.melterel.layer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.melterel.gracepointchurchnazarene.R;
import com.melterel.plugins.AtlasCordova;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Metadata;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Various helper functions and constants for Layer
 */
public class MelteRelLayerHelpers {
    private static final String TAG = MelteRelLayerHelpers.class.getSimpleName();

    // Shared Preference for API options
    public interface SharedPreferenceKeys {
        String MELTEREL_API = "melteRelAPI";
    }

    // conversation metadata keys
    public interface MetadataKeys {
        String MUTED_USERS = "mutedUsers";
        String HIDDEN_USERS = "hiddenUsers";
    }

    private static final boolean debug = false;

    /**
     * Created lazily by the first playAlertSound call and reused afterwards; the Context of that
     * first call is the one used.
     */
    private static MediaPlayer alertSoundMediaPlayer = null;

    /**
     * Created once when the class loads and shared by every caller.
     */
    private static MelteRelAPI.MelteRelService sApiService = MelteRelAPI.getService();


    /**
     * Play the default alert notification sound explicitly
     * <p/>
     * This requires a raw sound resource in the apk for this.
     *
     * @param context
     */
    public static void playAlertSound(Context context) {
        if (alertSoundMediaPlayer == null) {
            // This requires a raw resource called new_message in the res/raw folder
            alertSoundMediaPlayer = MediaPlayer.create(context, context.getResources().getIdentifier("new_message", "raw", context.getPackageName()));
        }
        // If create() failed the player is still null and start() throws; the catch swallows it,
        // and the next call tries creation again.
        try {
            alertSoundMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Print the contents of a bundle to the log for debugging
     *
     * @param bundle bundle of stuff
     * @return a string of stuff, great for debugging
     */
    public static String toString(Bundle bundle) {
        return toString(bundle, ", ", "");
    }

    /**
     * Print the contents of a bundle to the log for debugging
     *
     * @param bundle         bundle of stuff
     * @param delimiter      normal delim, ", "
     * @param firstDelimiter first record delim, ""
     * @return a string of stuff, great for debugging
     */
    public static String toString(Bundle bundle, String delimiter, String firstDelimiter) {
        // A null bundle prints "null" rather than throwing.
        if (bundle == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        int i = 0;
        // Entries follow keySet() order and are numbered from 0; firstDelimiter precedes only the
        // first. With the defaults, a=1 and b=x give "[0: a : 1, 1: b : x]".
        for (String key : bundle.keySet()) {
            sb.append(i == 0 ? firstDelimiter : delimiter).append(i++).append(": ");
            Object value = bundle.get(key);
            sb.append(key).append(" : ").append(value);
        }
        sb.append(']');
        return sb.toString();
    }


    /**
     * Allow us to make the Status bar color, looked up by reflection.
     *
     * @param window
     * @param color
     */
    public static void setStatusBarColor(Window window, int color) {

        try {
            // Looked up by reflection so there is no direct call to Window.setStatusBarColor; any
            // failure, including a missing method, lands in the empty catch and leaves the window
            // unchanged.
            Method m = window.getClass().getMethod("setStatusBarColor", int.class);
            if (m != null) {
                m.invoke(window, color);

                // draw the system bar background and remove the translucent status bar
                window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(FLAG_TRANSLUCENT_STATUS);
            }

        } catch (Exception e) {
            // ignored where setStatusBarColor is unavailable
        }

    }

    // Allow us to make the Status bar color
    public static final int FLAG_TRANSLUCENT_STATUS = 0x04000000;
    /**
     * 0x80000000 is Integer.MIN_VALUE as an int; only its bit pattern matters to addFlags.
     */
    public static final int FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS = 0x80000000;


    // round transformation for avatar images
    public static Transformation roundAvatarTransformation = new RoundedTransformationBuilder()
            .oval(true)
            .build();

    /**
     * Show or hide the start conversation hint.
     * <p/>
     * @param show
     */
    public static void showNewConversationHint(boolean show) {
        // Does nothing when the Atlas view or the hint view is absent; GONE also frees the hint's
        // layout space.
        ViewGroup atlasView = AtlasCordova.getAtlasView();
        if (atlasView != null) {
            Context context = atlasView.getContext();
            View startConversationHint = atlasView.findViewById(R.id.start_conversation_hint);
            if (startConversationHint != null) {
                if (show) {
                    startConversationHint.setVisibility(View.VISIBLE);
                } else {
                    startConversationHint.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Muting writes a per-user metadata flag and mirrors it in a private "mutedUsers" preferences
     * file keyed by conversation id; commit() writes synchronously. Example: user u1 gives the
     * metadata key "mutedUsers.u1".
     */
    public static void setConversationMutedForCurrentUser(Conversation conversation, boolean shouldBeMuted) {
        final String metadataKey = generateMetadataKeyForCurrentUser(MetadataKeys.MUTED_USERS);
        SharedPreferences sharedPreferences =
                AtlasCordova.getActivity().getSharedPreferences(MetadataKeys.MUTED_USERS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (shouldBeMuted) {
            conversation.putMetadataAtKeyPath(metadataKey, "1");

            // sync the preferences and remember if the conversation is muted or not
            editor.putBoolean(conversation.getId().toString(), true);
            editor.commit();
            Log.d(TAG, "Muted conversation with id " + conversation.getId());
        } else {
            conversation.removeMetadataAtKeyPath(metadataKey);

            // sync the preferences and remember if the conversation is muted or not
            editor.remove(conversation.getId().toString());
            editor.commit();
            Log.d(TAG, "Unmuted conversation with id " + conversation.getId());
        }
    }

    public static boolean getConversationMutedForCurrentUser(Conversation conversation) {
        Metadata metadata = conversation.getMetadata();

        // Any value under the key counts as muted; the preferences mirror is not consulted here.
        return metadata.get(generateMetadataKeyForCurrentUser(MetadataKeys.MUTED_USERS)) != null;
    }


    /**
     * Outcome depends on participant count: fewer than 2 deletes for everyone, exactly 2 hides for
     * this user only, more than 2 leaves the group.
     */
    public static void setConversationHiddenForCurrentUser(Conversation conversation) {

        // Edge case: a conversation with less than 2 participants is deleted for everyone
        if (conversation.getParticipants().size() < 2) {
            Log.e(TAG, "Attempted to hide a conversation with less than 2 participants.");
            // Deletion is followed by removing every participant, and the method returns without
            // reaching the branches below.
            conversation.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
            conversation.removeParticipants(conversation.getParticipants());
            return;
        }

        // if the conversation involves 2 people, we hide the conversation for this user.
        // If it involves a larger group, the user leaves the group instead
        if (conversation.getParticipants().size() <= 2) {
            Log.d(TAG, "Hiding one-on-one conversation with id " + conversation.getId());

            // get the other user's user id so that we can track whether or not they've hidden this
            // conversation as well
            String otherUserId = null;
            List<String> participants = conversation.getParticipants();
            for (String id : participants) {
                // The first id that is not the authenticated user is taken as the other
                // participant; if none differs, otherUserId stays null and the lookup key becomes
                // "hiddenUsers.null".
                if (!AtlasCordova.getLayerClient().getAuthenticatedUserId().equals(id)) {
                    otherUserId = id;
                    break;
                }
            }

            // if this conversation has already been hidden by the other user, remove it completely
            if (conversation.getMetadata().get(generateMetadataKeyForUser(MetadataKeys.HIDDEN_USERS, otherUserId)) != null) {
                Log.d(TAG, "Other participant " + otherUserId + " has also hidden this conversation, so removing from the server.");
                conversation.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
            }

            // otherwise, delete it from this user's devices only
            else {
                Log.d(TAG, "Adding Metadata to hide conversation with id " + conversation.getId());
                conversation.putMetadataAtKeyPath(generateMetadataKeyForCurrentUser(MetadataKeys.HIDDEN_USERS), "1");
                conversation.delete(LayerClient.DeletionMode.ALL_MY_DEVICES);
            }
        }

        // if the conversation is a group conversation, leave it
        else {
            Log.d(TAG, "Leaving group conversation with id " + conversation.getId());
            // Leaving is a delete on this user's devices followed by removing this user from the
            // participant list.
            conversation.delete(LayerClient.DeletionMode.ALL_MY_DEVICES);
            String myUserID = AtlasCordova.getLayerClient().getAuthenticatedUserId();
            conversation.removeParticipants(myUserID);
        }
    }

    public static boolean getConversationHiddenForCurrentUser(Conversation conversation) {
        return conversation.getMetadata().get(generateMetadataKeyForCurrentUser(MetadataKeys.HIDDEN_USERS)) != null;
    }

    private static String generateMetadataKeyForCurrentUser(String metadataKeyRoot) {
        String userID = AtlasCordova.getLayerClient().getAuthenticatedUserId();

        return generateMetadataKeyForUser(metadataKeyRoot, userID);
    }


    private static String generateMetadataKeyForUser(String metadataKeyRoot, String userID) {
        // Keys are root + "." + user id, so each user's flag is independent; a null userID is
        // appended as the text "null".
        return metadataKeyRoot + "." + userID;
    }

    /**
     * Hacky method to send a mixpanel event via Javascript to JS land. This requires that we registered a callback with the
     * JS code.
     * <p/>
     * If we don't have a callback, we can't log events, so we'll just log an error.
     *
     * @param conversationID
     * @param participantCount
     * @param messageType
     */
    public static void sendMixPanelEventViaJavascript(String conversationID, int participantCount, @Nullable String messageType) {

        // the callback must have been registered from JS before events can be sent
        if (AtlasCordova.sMixPanelLogCallback == null) {
            Log.e(TAG, "sendMixPanelEventViaJavascript: The MixPanel callback hasn't been registered - check that the registerLogCallback() function is called from JS");
        } else {

            // Constructing request: the event name plus its properties
            JSONObject javascriptCallRequest = new JSONObject();
            try {

                javascriptCallRequest.put("event", "Sent Chat");

                JSONObject eventProps = new JSONObject();
                eventProps.put("Sender", AtlasCordova.getLayerClient().getAuthenticatedUserId());
                eventProps.put("Conversation", conversationID);
                eventProps.put("Participant Count", participantCount);

                // optionally add the message type to the event
                if (messageType != null) {
                    eventProps.put("Message Type", messageType);
                }

                javascriptCallRequest.put("properties", eventProps);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If a JSONException occurred, the request is still sent with whatever fields were put
            // before it.
            PluginResult responseToJavascript = new PluginResult(PluginResult.Status.OK, javascriptCallRequest);
            // Keeping the callback lets the same JS callback receive every later event; without it
            // Cordova releases the callback after this result.
            responseToJavascript.setKeepCallback(true);
            AtlasCordova.sMixPanelLogCallback.sendPluginResult(responseToJavascript);
        }
    }


    public static void notifyBackendOfMessageSent(String senderID, List<String> participants) {
        MelteRelAPI.MessageWasSentRequest request = new MelteRelAPI.MessageWasSentRequest();
        request.senderId = senderID;
        request.participants = participants;

        // Asynchronous: the log below runs before either callback, and a failure is only logged,
        // not retried.
        sApiService.messageWasSent(request, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.d(TAG, "Successfully hit backend to notifyBackendOfMessageSent");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Failed to notifyBackendOfMessageSent: " + error.getMessage());
            }
        });

        Log.d(TAG, "notifyBackendOfMessageSent: Sent by " + senderID + " to " + participants.toString());

    }


}
