// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.LayerClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * One client's view of a conversation held by the ConversationStore. Acts as that client's
 * authenticated user.
 */
public class Conversation {
    private final LayerClient mClient;
    private final ConversationStore mStore;
    private final ConversationStore.Record mRecord;

    Conversation(LayerClient client, ConversationStore store, ConversationStore.Record record) {
        mClient = client;
        mStore = store;
        mRecord = record;
    }

    public Uri getId() {
        return mRecord.id;
    }

    /** A copy, including the authenticated user while they take part. */
    public List<String> getParticipants() {
        synchronized (mStore) {
            return new ArrayList<>(mRecord.participants);
        }
    }

    public void removeParticipants(String... userIds) {
        removeParticipants(Arrays.asList(userIds));
    }

    public void removeParticipants(Collection<String> userIds) {
        synchronized (mStore) {
            mRecord.participants.removeAll(userIds);
            mStore.changed(this);
        }
    }

    /** ALL_PARTICIPANTS removes it for everyone; ALL_MY_DEVICES only for this user, until a new message. */
    public void delete(LayerClient.DeletionMode mode) {
        synchronized (mStore) {
            if (mode == LayerClient.DeletionMode.ALL_PARTICIPANTS) {
                mRecord.deleted = true;
            } else {
                mRecord.deletedFor.add(mClient.getAuthenticatedUserId());
            }
            mStore.changed(this);
        }
    }

    /** Stores the message as sent by the authenticated user. */
    public void send(Message message) {
        synchronized (mStore) {
            message.mId = Uri.parse("layer:///messages/" + UUID.randomUUID());
            for (int i = 0; i < message.getParts().size(); i++) {
                message.getParts().get(i).mId = Uri.parse(message.mId + "/parts/" + i);
            }
            message.mSenderId = mClient.getAuthenticatedUserId();
            message.mConversation = this;
            mRecord.messages.add(message);
            mRecord.deletedFor.clear();
            mStore.touch(mRecord);
            mStore.changed(message);
        }
    }

    /** Oldest first. */
    public List<Message> getMessages() {
        synchronized (mStore) {
            List<Message> messages = new ArrayList<>();
            for (Message message : mRecord.messages) messages.add(message.seenIn(this));
            return messages;
        }
    }

    /** Null when nothing was sent yet. */
    public Message getLastMessage() {
        synchronized (mStore) {
            return mRecord.messages.isEmpty() ? null : mRecord.messages.get(mRecord.messages.size() - 1).seenIn(this);
        }
    }

    public void putMetadataAtKeyPath(String keyPath, String value) {
        synchronized (mStore) {
            mRecord.metadata.put(keyPath, value);
            mStore.changed(this);
        }
    }

    public void removeMetadataAtKeyPath(String keyPath) {
        synchronized (mStore) {
            mRecord.metadata.remove(keyPath);
            mStore.changed(this);
        }
    }

    public Metadata getMetadata() {
        return mRecord.metadata;
    }
}
