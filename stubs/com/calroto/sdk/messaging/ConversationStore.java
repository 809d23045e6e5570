// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.messaging;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.listeners.LayerChangeEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The messaging server, in process: one store per app id, shared (statically) by every client of
 * that app id. Holds the conversations with their participants, metadata and messages, and tells
 * every client's change listeners about each change.
 */
public final class ConversationStore {
    private static final Map<String, ConversationStore> sStores = new HashMap<>();

    static final class Record {
        final Uri id = Uri.parse("layer:///conversations/" + UUID.randomUUID());
        final List<String> participants = new ArrayList<>();
        /** Users who deleted it with ALL_MY_DEVICES; a new message brings it back. */
        final Set<String> deletedFor = new HashSet<>();
        boolean deleted;
        final Metadata metadata = new Metadata();
        final List<Message> messages = new ArrayList<>();
        long lastActivity;
    }

    /** What the server keeps per connected client: its conversation objects and its listeners. */
    private static final class Session {
        final Map<Record, Conversation> views = new HashMap<>();
        final List<LayerChangeEventListener> listeners = new ArrayList<>();
    }

    private final List<Record> mRecords = new ArrayList<>();
    private final Map<LayerClient, Session> mSessions = new WeakHashMap<>();
    private long mClock = 0;
    private Handler mMainHandler;

    public static synchronized ConversationStore forApp(String appId, Looper mainLooper) {
        ConversationStore store = sStores.get(appId);
        if (store == null) {
            store = new ConversationStore();
            sStores.put(appId, store);
        }
        synchronized (store) {
            store.mMainHandler = new Handler(mainLooper);
        }
        return store;
    }

    private Session session(LayerClient client) {
        Session session = mSessions.get(client);
        if (session == null) {
            session = new Session();
            mSessions.put(client, session);
        }
        return session;
    }

    /** The one Conversation object this client has for the record. */
    synchronized Conversation view(LayerClient client, Record record) {
        Conversation conversation = session(client).views.get(record);
        if (conversation == null) {
            conversation = new Conversation(client, this, record);
            session(client).views.put(record, conversation);
        }
        return conversation;
    }

    public synchronized Conversation newConversation(LayerClient client, List<String> participants) {
        Record record = new Record();
        record.participants.add(client.getAuthenticatedUserId());
        for (String id : participants) {
            if (!record.participants.contains(id)) record.participants.add(id);
        }
        record.lastActivity = ++mClock;
        mRecords.add(record);
        Conversation conversation = view(client, record);
        changed(conversation);
        return conversation;
    }

    /** Null for an unknown id; a deleted conversation is still returned. */
    public synchronized Conversation getConversation(LayerClient client, Uri id) {
        for (Record record : mRecords) {
            if (record.id.equals(id)) return view(client, record);
        }
        return null;
    }

    /** The client user's conversations (participant, not deleted for them), newest activity first. */
    public synchronized List<Conversation> getConversations(LayerClient client) {
        String userId = client.getAuthenticatedUserId();
        List<Record> records = new ArrayList<>();
        for (Record record : mRecords) {
            if (!record.deleted && record.participants.contains(userId) && !record.deletedFor.contains(userId)) {
                records.add(record);
            }
        }
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(Record a, Record b) {
                return Long.compare(b.lastActivity, a.lastActivity);
            }
        });
        List<Conversation> conversations = new ArrayList<>();
        for (Record record : records) conversations.add(view(client, record));
        return conversations;
    }

    public synchronized MessagePart getMessagePart(Uri partId) {
        for (Record record : mRecords) {
            for (Message message : record.messages) {
                for (MessagePart part : message.getParts()) {
                    if (partId.equals(part.getId())) return part;
                }
            }
        }
        return null;
    }

    public synchronized void registerEventListener(LayerClient client, LayerChangeEventListener listener) {
        session(client).listeners.add(listener);
    }

    public synchronized void unregisterEventListener(LayerClient client, LayerChangeEventListener listener) {
        session(client).listeners.remove(listener);
    }

    synchronized void touch(Record record) {
        record.lastActivity = ++mClock;
    }

    /** Tells every listener of every client, later on the main thread. */
    synchronized void changed(final Object what) {
        for (Session session : mSessions.values()) {
            for (final LayerChangeEventListener listener : session.listeners) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChangeEvent(what);
                    }
                });
            }
        }
    }
}
