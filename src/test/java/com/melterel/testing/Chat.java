/*
 * Builds the three JSON arguments the web app passes to the chat plugin's authenticate action,
 * from values kept by the shared group backend, and drives a full sign-in through Host. It can
 * also start separate chat clients that sign in as other members, answering each authentication
 * challenge with an identity token fetched from the backend's /layer/authenticate endpoint. group,
 * user and env must be built after the member is added to the backend, since they read its keys,
 * tokens and URL at call time. Failures anywhere are rethrown as AssertionError so tests fail with
 * the cause.
 */
package com.melterel.testing;

import android.view.View;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.MessageOptions;
import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.plugins.AtlasCordova;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import backend.GroupBackend;

/**
 * Chat sign-in as the web app does it, and a second chat client acting for another member.
 */
public final class Chat {

    /**
     * Group keys sent in the sign-in call; the same keys also go as headers in identityToken.
     */
    public static JSONObject group() throws JSONException {
        GroupBackend backend = GroupBackend.shared();
        return new JSONObject().put("groupkey", backend.groupKey).put("apikey", backend.apiKey).put("avatarToken", backend.avatarToken);
    }

    public static JSONObject user(GroupBackend.Member member) throws JSONException {
        return new JSONObject().put("id", member.id).put("firstName", member.firstName).put("lastName", member.lastName).put("authToken", member.authToken);
    }

    /**
     * The backend and media URLs are both the local backend's URL; API version 1 is sent for chat
     * sign-in.
     */
    public static JSONObject env() throws JSONException {
        String url = GroupBackend.shared().url();
        return new JSONObject().put("backendServerUrl", url).put("mediaServerUrl", url).put("androidPushSenderId", "1234567890").put("backendApiVersion", "1");
    }

    /** The web app's updateCustomFields call for this member. */
    public static void customFields(GroupBackend.Member member, boolean companyAndJob, JSONArray customFields, boolean paymentEnabled) throws JSONException {
        GroupBackend backend = GroupBackend.shared();
        JSONObject group = new JSONObject().put("groupkey", backend.groupKey).put("apikey", backend.apiKey)
                .put("backendServerUrl", backend.url()).put("backendApiVersion", "2")
                .put("authToken", member.authToken).put("userId", member.id).put("paymentEnabled", paymentEnabled);
        Host.exec("Navigation", "updateCustomFields", new JSONObject().put("companyNamesAndJobTitlesBool", companyAndJob)
                .put("customProfileFields", customFields), group);
    }

    /** Launches MainActivity, signs the member in to chat and waits for the conversations screen and the user list. */
    public static MainActivity signIn(GroupBackend.Member user) {
        // Launches a fresh activity each time, so callers get the new instance to inspect.
        MainActivity activity = Host.launch();
        try {
            Host.Call call = Host.exec("Atlas", "melteRelAuthenticate", group(), user(user), env());
            // A refused sign-in fails the test with the plugin's own error text.
            if (!call.ok()) throw new AssertionError("melteRelAuthenticate failed: " + call.text());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        // All three must hold: the list view exists, the main container is visible and the
        // participant cache knows the signed-in user.
        Host.await(() -> activity.findViewById(R.id.conversationlist) != null
                && activity.findViewById(R.id.main_container).getVisibility() == View.VISIBLE
                && AtlasCordova.getParticipantProvider().getMatchingParticipants(null, null).containsKey(user.id));
        return activity;
    }

    /** A chat client of the app signed in as this member through the backend's /layer/authenticate (as that member's own app would). */
    public static LayerClient client(GroupBackend.Member member) {
        // Run before creating a client instance, as the chat SDK expects.
        LayerClient.applicationCreated(RuntimeEnvironment.getApplication());
        // Uses the backend's app id, so this client talks to the same chat service as the app
        // under test.
        LayerClient client = LayerClient.newInstance(RuntimeEnvironment.getApplication(), GroupBackend.shared().layerAppId);
        client.registerAuthenticationListener(new LayerAuthenticationListener() {
            @Override
            public void onAuthenticationChallenge(LayerClient client, String nonce) {
                // The nonce from the challenge must be signed by the backend for this member; the
                // token returned by identityToken answers it.
                client.answerAuthenticationChallenge(identityToken(member, nonce));
            }

            @Override
            public void onAuthenticated(LayerClient client, String userId) {
            }

            @Override
            public void onAuthenticationError(LayerClient client, LayerException exception) {
                // An authentication error fails the test from the listener's callback.
                throw new AssertionError(exception);
            }

            @Override
            public void onDeauthenticated(LayerClient client) {
            }
        });
        // Connects and then authenticates; the client is returned without waiting for
        // authentication to finish.
        client.connect();
        client.authenticate();
        return client;
    }

    /** A conversation the creator starts with the others, with one text message from the creator. */
    public static Conversation conversation(GroupBackend.Member creator, String text, GroupBackend.Member... others) {
        LayerClient client = client(creator);
        String[] ids = new String[others.length];
        // Only the other members' ids are passed; the creator is the client's own signed-in user.
        for (int i = 0; i < others.length; i++) ids[i] = others[i].id;
        Conversation conversation = client.newConversation(ids);
        // The message is sent on the conversation as soon as it is created, through the creator's
        // client.
        conversation.send(client.newMessage(new MessageOptions(), client.newMessagePart(text)));
        return conversation;
    }

    private static String identityToken(GroupBackend.Member member, String nonce) {
        GroupBackend backend = GroupBackend.shared();
        try {
            // Posts the nonce with the group keys and the member's id and auth token as headers,
            // as the member's own app would.
            HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/layer/authenticate").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("groupkey", backend.groupKey);
            connection.setRequestProperty("apikey", backend.apiKey);
            connection.setRequestProperty("userid", member.id);
            connection.setRequestProperty("userauthtoken", member.authToken);
            try (OutputStream out = connection.getOutputStream()) {
                // Request body is a JSON object with one field, nonce, in UTF-8.
                out.write(new JSONObject().put("nonce", nonce).toString().getBytes(StandardCharsets.UTF_8));
            }
            // The \A delimiter makes the scanner return the whole response body as one token,
            // which is parsed as JSON for identity_token.
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(scanner.next()).getString("identity_token");
            }
        } catch (Exception e) {
            // An HTTP error, a missing field or a bad body all end here as a failed assertion.
            throw new AssertionError(e);
        }
    }
}
