/*
 * Sends a picture chosen from the device gallery as a three-part image message. Before sending, it
 * tells the backend a message went out and attaches a push payload for each recipient except the
 * sender and users listed as muted in the conversation metadata. setConversation must be called
 * before the gallery result arrives, because onActivityResult and the push helpers read the stored
 * conversation.
 */
package com.melterel.layer;

import android.app.Activity;
import android.content.Intent;

import com.melterel.plugins.AtlasCordova;
import com.calroto.atlas.messagetypes.MessageSender;
import com.calroto.atlas.messagetypes.threepartimage.GallerySender;
import com.calroto.atlas.messagetypes.threepartimage.ThreePartImageUtils;
import com.calroto.atlas.util.Log;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.PushNotificationPayload;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MelteRelGallerySender extends GallerySender {

    /**
     * Kept alongside the base class's copy so the helpers here can read participants and metadata;
     * null until setConversation is called.
     */
    private Conversation conversation = null;

    public MelteRelGallerySender(String title, Integer actionIconResId, Activity activity) {
        super(title, actionIconResId, activity);
    }

    public MelteRelGallerySender(int titleResId, Integer actionIconResId, Activity activity) {
        // Resolves the string resource and then uses the String-title constructor.
        this(activity.getString(titleResId), actionIconResId, activity);
    }

    @Override
    public MessageSender setConversation(Conversation conversation) {
        this.conversation = conversation;
        return super.setConversation(conversation);
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only ACTIVITY_REQUEST_CODE is treated as this sender's gallery result. Any other code
        // returns false so another handler can take it.
        if (requestCode != ACTIVITY_REQUEST_CODE) return false;
        // A cancelled or failed pick is logged and still reported as handled, so no other handler
        // sees it and no message is sent.
        if (resultCode != Activity.RESULT_OK) {
            if (Log.isLoggable(android.util.Log.ERROR)) Log.e("Result: " + requestCode + ", data: " + data);
            return true;
        }
        if (Log.isLoggable(android.util.Log.VERBOSE)) Log.v("Received gallery response");

        try {
            // data.getData() is the chosen image's URI. An IOException while building the message
            // is logged, nothing is sent, and the result still counts as handled.
            Message message = ThreePartImageUtils.newThreePartImageMessage(activity, getLayerClient(), data.getData());
            message.getOptions().userPushNotificationPayloads(preparePushMetadata());
            // The backend is told before send(message), with the full participant list, sender
            // included.
            MelteRelLayerHelpers.notifyBackendOfMessageSent(
                    AtlasCordova.getLayerClient().getAuthenticatedUserId(),
                    conversation.getParticipants()
            );
            send(message);
        } catch (IOException e) {
            if (Log.isLoggable(android.util.Log.ERROR)) Log.e(e.getMessage(), e);
        }

        return true;
    }


    /**
     * One payload built from the sender's first name is shared by every recipient. Example:
     * participants [me, a, b] with muted ids "b" give a map holding only a.
     */
    private Map<String, PushNotificationPayload> preparePushMetadata() {

        LayerClient client = AtlasCordova.getLayerClient();
        MelteRelIdentityProvider.Participant p = AtlasCordova.getParticipantProvider().getParticipant(AtlasCordova.getLayerClient().getAuthenticatedUserId());

        MelteRelIdentityProvider participantProvider = AtlasCordova.getParticipantProvider();
        String myName = participantProvider.getParticipant(client.getAuthenticatedUserId()).getFirstName();

        PushNotificationPayload payload = new PushNotificationPayload.Builder()
                .text(myName + " sent you an image")
                .build();

        Map<String,PushNotificationPayload> payloadHashMap = new HashMap<>();
        for(String userId : conversation.getParticipants()){
            if (!userId.equals(p.getId()) && !userHasMutedConversation(userId))
            {
                payloadHashMap.put(userId,payload);
            }
        }
        return payloadHashMap;
    }


    /**
     * Reads metadata key "mutedParticipentIds" as one comma-separated String and matches ids
     * exactly after splitting, without trimming. "u1,u2" marks u2 as muted, while "u1, u2" would
     * not, because the split piece is " u2". A missing key means nobody is muted.
     */
    private boolean userHasMutedConversation(String userId){
        boolean muted;

        if (conversation.getMetadata().get("mutedParticipentIds") == null){
            muted = false;
        } else {

            String[] mutedParticipantIdsArray = ((String) conversation.getMetadata().get("mutedParticipentIds")).split(",");
            muted = Arrays.asList(mutedParticipantIdsArray).contains(userId);
        }

        return muted;
    }



}
