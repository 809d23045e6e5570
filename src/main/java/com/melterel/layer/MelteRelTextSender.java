/*
 * Sends a text message whose push notification shows the sender's first name with "says", followed
 * by a preview of the text cut to a maximum length. requestSend rejects blank text, builds the
 * message part and the per-recipient payloads, notifies the backend, and then sends.
 * setConversation must be called first, because the payloads and the backend notice use the stored
 * conversation's participants.
 */
package com.melterel.layer;

import com.melterel.gracepointchurchnazarene.R;
import com.melterel.plugins.AtlasCordova;
import com.calroto.atlas.messagetypes.MessageSender;
import com.calroto.atlas.messagetypes.text.TextSender;
import com.calroto.atlas.util.Log;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.messaging.PushNotificationPayload;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Override the stock Atlas TextSender to allow us to add the correct user label to
 * the push notification.
 * */
public class MelteRelTextSender extends TextSender {

    private Conversation conversation = null;

    /**
     * The preview limit in characters; the no-argument constructor sets it to 200.
     */
    private final int mMaxNotificationLength;

    public MelteRelTextSender(int maxNotificationLength) {
        mMaxNotificationLength = maxNotificationLength;
    }

    public MelteRelTextSender() {
        this(200);
    }


    @Override
    public MessageSender setConversation(Conversation conversation) {
        this.conversation = conversation;
        return super.setConversation(conversation);
    }

    @Override
    public boolean requestSend(String text) {

        // Text made only of whitespace counts as empty, so the method returns false and nothing is
        // sent.
        if (text == null || text.trim().length() == 0) {
            if (Log.isLoggable(android.util.Log.ERROR)) {
                Log.e("No text to send");
            }
            return false;
        }

        if (Log.isLoggable(android.util.Log.VERBOSE)) {
            Log.v("Sending text message");
        }

        MessagePart messagePart = getLayerClient().newMessagePart(text);
        Map<String, PushNotificationPayload> payloadByUserId = preparePushMetadata(text);

        Message message = getLayerClient().newMessage(new MessageOptions().userPushNotificationPayloads(payloadByUserId), messagePart);
        // The backend is notified before send and whatever send returns.
        MelteRelLayerHelpers.notifyBackendOfMessageSent(AtlasCordova.getLayerClient().getAuthenticatedUserId(), conversation.getParticipants());

        return send(message);
    }


    private Map<String, PushNotificationPayload> preparePushMetadata(String text) {

        // get a user name for text to use in notification
        MelteRelIdentityProvider.Participant myUser = AtlasCordova.getParticipantProvider().getParticipant(AtlasCordova.getLayerClient().getAuthenticatedUserId());
        // The next step cuts the preview. Text with length at least mMaxNotificationLength keeps
        // its first mMaxNotificationLength characters plus an ellipsis: with the default, 250
        // characters become 200 + "…", and exactly 200 characters also get the ellipsis. This
        // title and the preview then fill the atlas_notification_text string resource.
        String senderTitle = myUser.getFirstName() + " says";

        // build the payload.
        // TODO: Localize the string.
        final String notificationText = getContext().getString(R.string.atlas_notification_text, senderTitle, text.length() >= mMaxNotificationLength ? text.substring(0, mMaxNotificationLength) + "\u2026" : text);
        PushNotificationPayload payload = new PushNotificationPayload.Builder()
                .text(notificationText)
                .build();

        // add this payload to every other participant who hasn't muted the conversation
        Map<String, PushNotificationPayload> payloadByUserId = new HashMap<String, PushNotificationPayload>();
        // The sender and any participant listed as muted get no payload, so they get no push.
        for (String participantId : conversation.getParticipants()) {
            if (!participantId.equals(myUser.getId()) && !userHasMutedConversation(participantId)) {
                payloadByUserId.put(participantId, payload);
            }
        }

        return payloadByUserId;
    }

    /**
     * The metadata value is a comma-separated id list matched exactly, so spaces after the commas
     * stop ids from matching; a missing key means nobody is muted.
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
