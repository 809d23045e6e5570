/*
 * Robolectric tests that call LayerPushReceiver directly with push intents and check what it
 * leaves behind: the Chat tab badge counter in the "MELTEREL_TABS" shared preferences,
 * notifications posted to the shadow NotificationManager, and vibration. Each test signs in one
 * backend member and opens a conversation with a second one. It then stops the main activity, or
 * opens a messages screen on that conversation, to set up background, foreground or
 * open-conversation state before pushing. The push helper runs the receiver and then idles the
 * Host, so the badge and notification assertions see the receiver's finished work.
 */
package com.melterel.layer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calroto.sdk.messaging.Conversation;
import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.navigation.MelteRelTab;
import com.melterel.plugins.AtlasCordova;
import com.melterel.testing.Chat;
import com.melterel.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import backend.GroupBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LayerPushReceiverTest {

    // With the app in the background a push raises the Chat badge and posts a notification opening the Chat tab
    @Test
    public void backgroundPushPostsNotification() {
        MainActivity main = Chat.signIn(GroupBackend.shared().addMember("Mary", "Bell"));
        Conversation conversation = AtlasCordova.getLayerClient().newConversation(GroupBackend.shared().addMember("Ann", "Bell").id);
        // Stopping the main activity puts the app in the background, which is the case that posts
        // a notification; without it the push takes the foreground path and only vibrates, as the
        // second test shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // The badge is read before the push, so the assertion checks an increase of one rather
        // than an absolute value.
        int badge = chatBadge();

        push(conversation, "Ann says: Hello");
        assertEquals(badge + 1, chatBadge());
        // Robolectric starts each test with no posted notifications, so the single push above
        // produces the only entry.
        Notification notification = notifications().get(0);
        assertEquals("Ann says: Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent recovers the Intent wrapped in the notification's PendingIntent, so its
        // target activity and extras can be checked.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Chat", opens.getStringExtra("desiredTab"));
        // The conversation id sent under "layer-conversation-id" in the push comes back as a
        // string extra with the same key.
        assertEquals(conversation.getId().toString(), opens.getStringExtra("layer-conversation-id"));

        // Tapped while the app runs
        Host.Call tabs = Host.exec("Navigation", "registerTabCallback");
        // Delivering the saved intent through onNewIntent on the running MainActivity is what a
        // tap on the notification does while the app is alive.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, opens);
        Host.idle();
        assertEquals("Chat", tabs.json().optString("tabName"));
    }

    // In the foreground only vibrate; muted or open conversations stay silent; the badge counts all
    @Test
    public void foregroundMutedAndOpenConversationsPostNothing() {
        MainActivity main = Chat.signIn(GroupBackend.shared().addMember("Mary", "Dale"));
        Conversation conversation = AtlasCordova.getLayerClient().newConversation(GroupBackend.shared().addMember("Ann", "Dale").id);
        int badge = chatBadge();

        push(conversation, "one");
        // The first push arrives with the main activity still started, so the only effect is a 200
        // ms vibration.
        assertEquals(200, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // Push "two" is sent in the background but with the conversation muted, and is unmuted
        // right after, so only that push is silenced.
        MelteRelLayerHelpers.setConversationMutedForCurrentUser(conversation, true);
        push(conversation, "two");
        MelteRelLayerHelpers.setConversationMutedForCurrentUser(conversation, false);

        // Push "three" arrives while a resumed MessagesListActivity shows the same conversation.
        ActivityController<MessagesListActivity> open = Robolectric.buildActivity(MessagesListActivity.class, MessagesListActivityTest.open(conversation)).setup();
        push(conversation, "three");
        // Push "four" carries no conversation id at all, yet it is still counted in the badge.
        new LayerPushReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.calroto.sdk.PUSH").putExtra("text", "four"));
        open.pause();

        // None of the four pushes posted a notification, while the badge rose by four, once for
        // each of them.
        assertTrue(notifications().isEmpty());
        assertEquals(badge + 4, chatBadge());
    }

    private static void push(Conversation conversation, String text) {
        // As the system delivers a manifest receiver's broadcast: a new receiver per intent.
        new LayerPushReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.calroto.sdk.PUSH")
                .putExtra("text", text).putExtra("layer-conversation-id", conversation.getId()));
        Host.idle();
    }

    private static int chatBadge() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MELTEREL_TABS", Context.MODE_PRIVATE)
                .getInt(MelteRelTab.getSharedPrefsKey("Chat"), 0);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
