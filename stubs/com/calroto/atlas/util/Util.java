// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.util;

import com.calroto.sdk.messaging.Conversation;

public class Util {
    /** Conversation metadata key of a conversation's title. */
    public static final String METADATA_KEY_CONVERSATION_TITLE = "conversationName";

    public static String getConversationMetadataTitle(Conversation conversation) {
        Object title = conversation.getMetadata().get(METADATA_KEY_CONVERSATION_TITLE);
        return title instanceof String ? (String) title : null;
    }

    public static void setConversationMetadataTitle(Conversation conversation, String title) {
        conversation.putMetadataAtKeyPath(METADATA_KEY_CONVERSATION_TITLE, title);
    }
}
