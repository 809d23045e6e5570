/*
 * End-to-end Robolectric tests for MessagesListActivity. The first test starts a new conversation
 * by filtering and picking members in the address bar, then sends text, a gallery image, a camera
 * photo and a location. It checks the message list, the "Sent Chat" events passed to the Atlas log
 * callback, the messages the backend received, and the static foreground and active-conversation
 * state. The second test covers whitespace-only text and per-recipient push payloads. The
 * package-visible helpers open, settle and press are also used by the other layer tests: open
 * builds the launch intent, settle runs 50 ms of main-looper time and then the Host, and press
 * synthesizes touch events.
 */
package com.melterel.layer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.PushNotificationPayload;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.plugins.AtlasCordova;
import com.melterel.testing.Chat;
import com.melterel.testing.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.GroupBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesListActivityTest {

    // Pick two members, then send text, a gallery image, a camera photo and a location
    @Test
    public void newConversationSendsEveryKindOfMessage() throws Exception {
        GroupBackend backend = GroupBackend.shared();
        GroupBackend.Member me = backend.addMember("Mary", "Stone");
        GroupBackend.Member ann = backend.addMember("Ann", "Xylo");
        GroupBackend.Member bob = backend.addMember("Bob", "Yarrow");
        Chat.signIn(me);
        // Registered before any send, so log.results collects one event per sent message in order.
        Host.Call log = Host.exec("Atlas", "registerLogCallback");
        // The location client is static; a fresh process would not have one yet.
        Field client = MelteRelLocationSender.class.getDeclaredField("sGoogleApiClient");
        client.setAccessible(true);
        client.set(null, null);
        // Launched without a conversation id, so the screen starts with the address bar for
        // choosing participants.
        ActivityController<MessagesListActivity> controller = Robolectric.buildActivity(MessagesListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessagesListActivity.class)).setup();
        MessagesListActivity screen = controller.get();
        assertTrue(MessagesListActivity.layerInForeground);

        MelteRelAddressBar bar = (MelteRelAddressBar) screen.findViewById(R.id.conversation_address_bar);
        // The filters "xylo" and "YARROW" differ in case from the surnames Xylo and Yarrow; after
        // each filter the first listed row is tapped to add that member.
        for (String name : new String[]{"xylo", "YARROW"}) {
            ((EditText) bar.findViewById(R.id.conversation_address_filter)).setText(name);
            press(bar.getParticipantList(), 0, false);
        }
        // A single space is not sent, so no conversation is created and the address bar stays
        // visible.
        send(screen, " ");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The first real text creates the conversation with the picked members and hides the
        // address bar.
        send(screen, "Hello both");
        Conversation conversation = AtlasCordova.getActiveConversation();
        assertEquals(new HashSet<>(Arrays.asList(me.id, ann.id, bob.id)), new HashSet<>(conversation.getParticipants()));
        assertEquals(View.GONE, bar.getVisibility());

        attach(screen, "Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = jpeg(new File(screen.getFilesDir(), "picked.jpg"));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Camera and fine-location permissions are granted before those attachments, so both start
        // their work without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        attach(screen, "Camera");
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        // The capture intent names its output file in EXTRA_OUTPUT; the test writes a JPEG at that
        // path and then reports RESULT_OK with no data, as a camera app would.
        jpeg(new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);

        attach(screen, "Location");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6062);
        fix.setLongitude(-122.3321);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A simulated GPS fix at 47.6062, -122.3321 answers the location request, and settle lets
        // the location message be sent.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.conversation_messages_list);
        // Four rows in send order: text at 0, gallery image at 1, camera photo at 2, location at
        // 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Hello both", body(list, 0).getText().toString());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.conversation_message_image).getVisibility());
        // Coordinates are shown with five decimals: 47.6062 becomes "47.60620" and -122.3321
        // becomes "-122.33210".
        assertEquals("Location: 47.60620, -122.33210", body(list, 3).getText().toString());
        // The gallery image message at index 1 is made of three parts.
        assertEquals(3, conversation.getMessages().get(1).getParts().size());

        List<String> types = new ArrayList<>();
        // Every log result must be a "Sent Chat" event from this sender in this three-member
        // conversation; the message types are collected to check their order.
        for (Host.Result result : log.results) {
            JSONObject event = (JSONObject) result.message;
            assertEquals("Sent Chat", event.getString("event"));
            assertEquals(me.id, event.getJSONObject("properties").getString("Sender"));
            assertEquals(3, event.getJSONObject("properties").getInt("Participant Count"));
            assertEquals(conversation.getId().toString(), event.getJSONObject("properties").getString("Conversation"));
            types.add(event.getJSONObject("properties").getString("Message Type"));
        }
        assertEquals(Arrays.asList("text", "image", "image", "location"), types);
        // Delivery to the backend is asynchronous, so the test waits until four messages from this
        // sender have arrived there.
        Host.await(() -> backend.sentMessages().stream().filter(m -> me.id.equals(m.optString("senderId"))).count() == 4);

        // After the activity is recreated it reloads the same four messages.
        controller.recreate();
        assertEquals(4, ((RecyclerView) controller.get().findViewById(R.id.conversation_messages_list)).getAdapter().getItemCount());
        // Pausing clears both the static foreground flag and the active conversation.
        controller.pause();
        assertFalse(MessagesListActivity.layerInForeground);
        assertNull(AtlasCordova.getActiveConversation());
    }

    // Blank text is not sent; the sender and muted members get no push payload
    @Test
    public void blankTextIsDroppedAndPushSkipsSenderAndMuted() throws Exception {
        GroupBackend backend = GroupBackend.shared();
        GroupBackend.Member me = backend.addMember("Mary", "Lane");
        GroupBackend.Member ann = backend.addMember("Ann", "Lane");
        GroupBackend.Member bob = backend.addMember("Bob", "Lane");
        Chat.signIn(me);
        Conversation conversation = AtlasCordova.getLayerClient().newConversation(ann.id, bob.id);
        // Muted members are stored as a comma-separated id string; "x" matches no member, so only
        // Ann is muted.
        conversation.putMetadataAtKeyPath("mutedParticipentIds", "x," + ann.id);
        ActivityController<MessagesListActivity> controller = Robolectric.buildActivity(MessagesListActivity.class, open(conversation)).setup();

        // Whitespace-only text adds no message.
        send(controller.get(), "   ");
        assertTrue(conversation.getMessages().isEmpty());
        send(controller.get(), "Choir at 7");
        // Payloads are keyed by recipient id: the sender Mary and the muted Ann get none, so only
        // Bob has one, and its text starts with the sender's first name.
        Map<String, PushNotificationPayload> payloads = conversation.getMessages().get(0).getOptions().getUserPushNotificationPayloads();
        assertEquals(Collections.singleton(bob.id), payloads.keySet());
        assertEquals("Mary says: Choir at 7", payloads.get(bob.id).getText());
        controller.pause();
    }

    /** The device's media scan of a camera's file:// output (targets below 30): the file is its own address. */
    public static class MediaProvider extends SearchRecentSuggestionsProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so Robolectric can register it.
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
    }

    static Intent open(Conversation conversation) {
        // The conversation id is passed as a string under AtlasCordova.LAYER_CONVERSATION_ID.
        return new Intent(RuntimeEnvironment.getApplication(), MessagesListActivity.class)
                .putExtra(AtlasCordova.LAYER_CONVERSATION_ID, conversation.getId().toString());
    }

    private static void send(MessagesListActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.conversation_message_text)).setText(text);
        screen.findViewById(R.id.conversation_send_button).performClick();
        settle();
    }

    private static void attach(MessagesListActivity screen, String title) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewById(R.id.conversation_attachments).findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first view whose content description matches the title is clicked; an unmatched
        // title leaves the list empty and get(0) throws.
        found.get(0).performClick();
        settle();
    }

    private static TextView body(RecyclerView list, int position) {
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.conversation_message_body);
    }

    private static File jpeg(File file) throws Exception {
        // The parent folder is created first because a camera output path may point into a
        // directory that does not exist yet.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Runs pending work and a layout pass. */
    static void settle() {
        // 50 ms of virtual time on the main looper runs posted work and layout, then the Host's
        // queued work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Host.idle();
    }

    /** Taps, or long-presses, a list row the way a finger does. */
    static void press(RecyclerView list, int position, boolean longPress) {
        // Settling first ensures the row has been laid out, so it has a view holder and real
        // bounds.
        settle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The touch lands at the centre of the row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // For a long press the finger is held past the long-press timeout plus 100 ms, so the
        // long-click callback fires while it is down.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // A long press ends with ACTION_CANCEL instead of ACTION_UP, so no ordinary click follows
        // the long click; a tap ends with ACTION_UP at the same point.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), longPress ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
