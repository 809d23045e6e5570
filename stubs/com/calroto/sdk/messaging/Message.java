// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.messaging;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * A message built by LayerClient.newMessage; it gets its id, sender and conversation when
 * Conversation.send stores it on the server.
 */
public class Message {
    private final MessageOptions mOptions;
    private final List<MessagePart> mParts;
    Uri mId;
    String mSenderId;
    Conversation mConversation;

    public Message(MessageOptions options, MessagePart... parts) {
        mOptions = options;
        mParts = Arrays.asList(parts);
    }

    /** The same stored message as seen through another client's conversation object. */
    Message seenIn(Conversation conversation) {
        Message copy = new Message(mOptions, mParts.toArray(new MessagePart[0]));
        copy.mId = mId;
        copy.mSenderId = mSenderId;
        copy.mConversation = conversation;
        return copy;
    }

    public MessageOptions getOptions() {
        return mOptions;
    }

    public List<MessagePart> getParts() {
        return mParts;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public Conversation getConversation() {
        return mConversation;
    }
}
