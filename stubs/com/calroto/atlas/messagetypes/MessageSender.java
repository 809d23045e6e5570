// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.messagetypes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calroto.atlas.util.Log;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

/**
 * Base of every composer sender: builds messages with the client given to init and sends them
 * into the conversation set last.
 */
public abstract class MessageSender {

    /** Told after each message this sender put into its conversation. */
    public interface Callback {
        void onSent(MessageSender sender, Message message);
    }

    private Context mContext;
    private LayerClient mLayerClient;
    private Conversation mConversation;
    private Callback mCallback;

    public void init(Context context, LayerClient layerClient) {
        mContext = context;
        mLayerClient = layerClient;
    }

    public MessageSender setConversation(Conversation conversation) {
        mConversation = conversation;
        return this;
    }

    public MessageSender setCallback(Callback callback) {
        mCallback = callback;
        return this;
    }

    protected Context getContext() {
        return mContext;
    }

    protected LayerClient getLayerClient() {
        return mLayerClient;
    }

    /**
     * Sends into the current conversation; false when none is set.
     */
    protected boolean send(Message message) {
        if (mConversation == null) {
            if (Log.isLoggable(Log.ERROR)) Log.e("No conversation to send into");
            return false;
        }
        mConversation.send(message);
        if (mCallback != null) mCallback.onSent(this, message);
        return true;
    }

    /**
     * @return true when the result was this sender's.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Senders that ask for permissions continue here; the base asks for none. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** State to keep across re-creation of the screen; the base keeps none. */
    public Parcelable onSaveInstanceState() {
        return null;
    }

    public void onRestoreInstanceState(Parcelable state) {
    }
}
