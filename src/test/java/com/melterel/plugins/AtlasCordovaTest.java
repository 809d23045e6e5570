/*
 * Checks the chat plugin's native sign-in and sign-out against a local group backend: Chat signs a
 * member in the way the web app does, and Host calls the plugin actions and reads their results.
 * Each test adds a fresh member to the shared backend so its sign-in works on a new user. Sign-in
 * completes off the main thread, so the tests poll with Host.await before checking the
 * conversations screen. A second sign-in without sign-out is refused, while sign-out followed by
 * sign-in works.
 */
package com.melterel.plugins;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.testing.Chat;
import com.melterel.testing.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import backend.GroupBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtlasCordovaTest {

    // Sign-in swaps the loading screen for the conversations screen with the empty-list hint
    @Test
    public void signInShowsConversationsScreenWithHint() throws Exception {
        // A new member has no conversations, which is why the empty-list hint is shown after
        // sign-in.
        GroupBackend.Member me = GroupBackend.shared().addMember("Mary", "Jones");
        MainActivity activity = Chat.signIn(me);

        assertEquals(View.GONE, activity.findViewById(R.id.loading_screen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_conversation_hint).getVisibility());
        assertEquals(me.id, AtlasCordova.getLayerClient().getAuthenticatedUserId());
        // The signed-in user id is also persisted in the layerPrefs preferences under layerUserId.
        assertEquals(me.id, RuntimeEnvironment.getApplication().getSharedPreferences("layerPrefs", 0).getString("layerUserId", null));

        // Authenticating while already signed in fails with an error result instead of starting a
        // second session.
        Host.Call again = Host.exec("Atlas", "melteRelAuthenticate", Chat.group(), Chat.user(me), Chat.env());
        assertFalse(again.ok());
        assertEquals("Layer has already been initialized", again.text());
    }

    // Each missing argument key gives its own error; the startup extra shows the alert
    @Test
    public void missingArgumentsAreRefusedAndStartupMessageIsShown() throws Exception {
        GroupBackend.Member me = GroupBackend.shared().addMember("Tom", "Hill");
        // The startup dialog extra makes the activity show an alert at launch with a fixed title
        // and the extra as its message.
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(AtlasCordova.INTENT_EXTRA_STARTUP_DIALOG_MESSAGE, "Your photo is in the gallery"));
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Photo saved", alert.getTitle().toString());
        assertEquals("Your photo is in the gallery", alert.getMessage().toString());

        // Each check removes one key from freshly built arguments, so only one argument is
        // incomplete per call.
        JSONObject group = Chat.group();
        group.remove("avatarToken");
        assertEquals("Missing groupObj.groupkey or groupObj.apikey when passing auth details to Layer",
                Host.exec("Atlas", "melteRelAuthenticate", group, Chat.user(me), Chat.env()).text());
        JSONObject user = Chat.user(me);
        user.remove("lastName");
        assertEquals("Missing userObj.id or userObj.authToken when passing auth details to Layer",
                Host.exec("Atlas", "melteRelAuthenticate", Chat.group(), user, Chat.env()).text());
        JSONObject env = Chat.env();
        env.remove("backendApiVersion");
        Host.Call call = Host.exec("Atlas", "melteRelAuthenticate", Chat.group(), Chat.user(me), env);
        assertFalse(call.ok());
        assertEquals("Missing envObj.backendServerUrl when passing auth details to Layer", call.text());
    }

    // Sign-out clears the participant cache, deauthenticates and shows the loading screen;
    // it works before any sign-in completed, and a sign-in may follow it
    @Test
    public void signOutShowsLoadingScreen() throws Exception {
        // As in a fresh process, where no sign-in has completed yet
        Field provider = AtlasCordova.class.getDeclaredField("identityProvider");
        provider.setAccessible(true);
        // Setting the static field to null puts the plugin in the state it has before any sign-in
        // completes in the process.
        provider.set(null, null);
        Host.launch();
        // Sign-out must succeed even with no identity provider yet.
        assertTrue(Host.exec("Atlas", "melteRelDeAuthenticate").ok());

        GroupBackend.Member me = GroupBackend.shared().addMember("Sam", "Ray");
        MainActivity activity = Chat.signIn(me);

        assertTrue(Host.exec("Atlas", "melteRelDeAuthenticate").ok());
        View loading = activity.findViewById(R.id.loading_screen);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Over the signed-out user's rows, taking their taps
        ViewGroup frame = (ViewGroup) loading.getParent();
        // A higher child index draws later, so the loading screen sits above the main container in
        // the same parent.
        assertTrue(frame.indexOfChild(loading) > frame.indexOfChild(activity.findViewById(R.id.main_container)) && loading.isClickable());
        assertFalse(AtlasCordova.getLayerClient().isAuthenticated());
        // Sign-out empties the participant cache; passing null to getMatchingParticipants returns
        // every cached participant.
        assertTrue(AtlasCordova.getParticipantProvider().getMatchingParticipants(null, null).isEmpty());
        assertNull(activity.findViewById(R.id.conversationlist));

        assertTrue(Host.exec("Atlas", "melteRelAuthenticate", Chat.group(), Chat.user(me), Chat.env()).ok());
        // The conversation list view is removed on sign-out and rebuilt after sign-in, so the wait
        // covers both the hidden loading screen and the list's return.
        Host.await(() -> loading.getVisibility() == View.GONE && activity.findViewById(R.id.conversationlist) != null);
        assertEquals(me.id, AtlasCordova.getLayerClient().getAuthenticatedUserId());
    }
}
