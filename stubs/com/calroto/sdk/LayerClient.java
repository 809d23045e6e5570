// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls, plus the
// queries the chat screens need. The server is in process (messaging.ConversationStore).
package com.calroto.sdk;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.ConversationStore;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Imitates the messaging SDK client over an in-process ConversationStore that all clients of one
 * app id share, so those clients see each other's conversations and changes without a network.
 * Authentication here checks an HMAC-signed token against a nonce this client issued, rather than
 * sending the token to a server.
 */
public class LayerClient {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom sRandom = new SecureRandom();
    private static Looper sMainLooper;

    public enum DeletionMode {ALL_PARTICIPANTS, ALL_MY_DEVICES}

    /** Push delivery is the device's and is not rebuilt here, so the sender id is not used. */
    public static class Options {
        public Options googleCloudMessagingSenderId(String senderId) {
            return this;
        }
    }

    private final String mAppId;
    private final ConversationStore mStore;
    private final List<LayerAuthenticationListener> mAuthListeners = new ArrayList<>();
    private final Set<String> mOutstandingNonces = new HashSet<>();
    private boolean mConnected = false;
    private String mUserId = null;

    /** Must run before newInstance: change events are delivered on this application's main thread. */
    public static void applicationCreated(Application application) {
        sMainLooper = application.getMainLooper();
    }

    public static LayerClient newInstance(Context context, String appId) {
        return newInstance(context, appId, new Options());
    }

    public static LayerClient newInstance(Context context, String appId, Options options) {
        if (sMainLooper == null) throw new IllegalStateException("LayerClient.applicationCreated() was not called");
        return new LayerClient(appId);
    }

    private LayerClient(String appId) {
        mAppId = appId;
        mStore = ConversationStore.forApp(appId, sMainLooper);
    }

    public void registerAuthenticationListener(LayerAuthenticationListener listener) {
        mAuthListeners.add(listener);
    }

    public void registerEventListener(LayerChangeEventListener listener) {
        mStore.registerEventListener(this, listener);
    }

    public void unregisterEventListener(LayerChangeEventListener listener) {
        mStore.unregisterEventListener(this, listener);
    }

    /**
     * Only sets the flag, so isConnected is true at once and no connection callbacks follow,
     * unlike the SDK, which connects to its server in the background.
     */
    public void connect() {
        mConnected = true;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Issues a fresh nonce to every authentication listener. */
    public void authenticate() {
        byte[] bytes = new byte[24];
        sRandom.nextBytes(bytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        synchronized (mOutstandingNonces) {
            mOutstandingNonces.add(nonce);
        }
        for (LayerAuthenticationListener listener : new ArrayList<>(mAuthListeners)) {
            listener.onAuthenticationChallenge(this, nonce);
        }
    }

    /**
     * Accepts base64url(payload) + "." + base64url(HMAC-SHA256 keyed by the app id over the first
     * part), payload {"nce": an outstanding nonce, "prn": the user id}.
     */
    public void answerAuthenticationChallenge(String identityToken) {
        String userId = verify(identityToken);
        for (LayerAuthenticationListener listener : new ArrayList<>(mAuthListeners)) {
            if (userId == null) {
                listener.onAuthenticationError(this, new LayerException("Invalid identity token"));
            } else {
                listener.onAuthenticated(this, userId);
            }
        }
    }

    private String verify(String identityToken) {
        try {
            String[] parts = identityToken.split("\\.");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mAppId.getBytes(UTF8), "HmacSHA256"));
            byte[] signature = mac.doFinal(parts[0].getBytes(UTF8));
            if (parts.length != 2 || !MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(parts[1]))) {
                return null;
            }
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), UTF8));
            synchronized (mOutstandingNonces) {
                if (!mOutstandingNonces.remove(payload.getString("nce"))) return null;
            }
            mUserId = payload.getString("prn");
            return mUserId;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isAuthenticated() {
        return mUserId != null;
    }

    public String getAuthenticatedUserId() {
        return mUserId;
    }

    public void deauthenticate() {
        mUserId = null;
        synchronized (mOutstandingNonces) {
            mOutstandingNonces.clear();
        }
        for (LayerAuthenticationListener listener : new ArrayList<>(mAuthListeners)) {
            listener.onDeauthenticated(this);
        }
    }

    /** A new conversation of the authenticated user and these participants. */
    public Conversation newConversation(String... participants) {
        return mStore.newConversation(this, Arrays.asList(participants));
    }

    public Conversation getConversation(Uri id) {
        return mStore.getConversation(this, id);
    }

    /** The authenticated user's conversations, newest activity first. */
    public List<Conversation> getConversations() {
        return mStore.getConversations(this);
    }

    public MessagePart getMessagePart(Uri id) {
        return mStore.getMessagePart(id);
    }

    public Message newMessage(MessageOptions options, MessagePart... parts) {
        return new Message(options, parts);
    }

    public MessagePart newMessagePart(String text) {
        return new MessagePart("text/plain", text.getBytes(UTF8));
    }

    public MessagePart newMessagePart(String mimeType, byte[] data) {
        return new MessagePart(mimeType, data);
    }
}
