/*
 * Robolectric tests of the chat conversation list and the participant provider. They use the
 * shared GroupBackend for members and the Chat helpers to create conversations and sign in.
 * showList switches the web view to the Chat tab and waits until every row is bound. contextMenu
 * and choose long-press a row, then read or pick entries from the AlertDialog that opens. The
 * tests cover opening a conversation, swipe-to-refresh with a good and a bad token, muting and
 * hiding from the menu, hiding by participant count, and loading, filtering and placeholders in
 * the participant provider.
 */
package com.melterel.layer;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calroto.atlas.provider.Participant;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.plugins.AtlasCordova;
import com.melterel.testing.Chat;
import com.melterel.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.GroupBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    /** Shows the Chat tab as the web app does and waits until the list shows this many rows. */
    private static RecyclerView showList(MainActivity activity, int rows) {
        // Registers the tab callback before the tab change, the same order the web app uses.
        Host.exec("Navigation", "registerTabCallback");
        Host.exec("Navigation", "triggerTabChange", "Chat");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.conversationlist);
        // Both counts are checked because the adapter can report rows before the RecyclerView has
        // laid them out, and callers use getChildAt on the laid-out rows.
        Host.await(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and returns the context menu's visible titles. */
    private static List<String> contextMenu(View row) {
        // Host.idle lets the posted work open the dialog before the latest dialog is read.
        row.performLongClick();
        Host.idle();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        // Each adapter entry is a MenuItem, so the titles list exactly what the open menu offers.
        for (int i = 0; i < items.getCount(); i++) titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        return titles;
    }

    private static void choose(View row, String title) {
        // The menu is opened again here, and the position is the title's index in that fresh menu.
        int position = contextMenu(row).indexOf(title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        Host.idle();
    }

    // A conversation that exists for the user is listed; tap and newconversation open the messages screen
    @Test
    public void listedConversationOpensMessagesScreen() {
        GroupBackend backend = GroupBackend.shared();
        GroupBackend.Member me = backend.addMember("Lucy", "Gray");
        GroupBackend.Member other = backend.addMember("Paul", "Stone");
        Conversation conversation = Chat.conversation(other, "See you Sunday", me);
        MainActivity activity = Chat.signIn(me);

        // A single row: the other member's name as the title and the last message below it, with
        // the empty-list hint hidden.
        View row = showList(activity, 1).getChildAt(0);
        assertEquals("Paul Stone", text(row, R.id.melterel_atlas_conversation_title));
        assertEquals("See you Sunday", text(row, R.id.melterel_atlas_conversation_last_message));
        assertEquals(View.GONE, activity.findViewById(R.id.start_conversation_hint).getVisibility());

        row.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesListActivity.class.getName(), opened.getComponent().getClassName());
        // The conversation id travels as a string extra; the new-conversation button starts the
        // same screen without it.
        assertEquals(conversation.getId().toString(), opened.getStringExtra(AtlasCordova.LAYER_CONVERSATION_ID));

        activity.findViewById(R.id.newconversation).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesListActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.hasExtra(AtlasCordova.LAYER_CONVERSATION_ID));
    }

    // Swipe-to-refresh reloads the users and the list; a failing reload shows the toast
    @Test
    public void swipeRefreshReloadsOrToastsFailure() throws Exception {
        GroupBackend.Member me = GroupBackend.shared().addMember("Joan", "Bell");
        MainActivity activity = Chat.signIn(me);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field so the
        // test can call onRefresh directly, as a pull gesture would.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);

        // The spinner is turned on first, so a later false from isRefreshing proves the refresh
        // finished.
        swipe.setRefreshing(true);
        pull.onRefresh();
        // The refresh is done once the spinner stops and the provider has reloaded the signed-in
        // user.
        Host.await(() -> !swipe.isRefreshing() && AtlasCordova.getParticipantProvider().getMatchingParticipants(null, null).containsKey(me.id));
        // After a successful refresh the list is back at full opacity.
        assertEquals(1.0f, activity.findViewById(R.id.conversationlist).getAlpha(), 0f);

        // A wrong token makes the reload fail. The finally block puts the real token back so
        // anything run after this test is signed in normally.
        AtlasCordova.authDetailsMap.put(AtlasCordova.AUTH_DETAILS_USER_AUTH_TOKEN, "wrong");
        try {
            swipe.setRefreshing(true);
            pull.onRefresh();
            Host.await(() -> !swipe.isRefreshing());
            assertEquals(activity.getString(R.string.failed_to_refresh_conversations), ShadowToast.getTextOfLatestToast());
        } finally {
            AtlasCordova.authDetailsMap.put(AtlasCordova.AUTH_DETAILS_USER_AUTH_TOKEN, me.authToken);
        }
    }

    // The context menu mutes and unmutes, then deletes the one-on-one for this user only
    @Test
    public void contextMenuMutesUnmutesAndLeaves() {
        GroupBackend backend = GroupBackend.shared();
        GroupBackend.Member me = backend.addMember("Rose", "King");
        GroupBackend.Member other = backend.addMember("Mark", "Reed");
        Conversation theirs = Chat.conversation(other, "Hi", me);
        MainActivity activity = Chat.signIn(me);
        RecyclerView list = showList(activity, 1);
        Conversation mine = AtlasCordova.getLayerClient().getConversation(theirs.getId());

        // A one-on-one conversation that is not muted offers these three entries, in this order.
        assertEquals("[Delete conversation, Mute notifications, Conversation settings]", contextMenu(list.getChildAt(0)).toString());
        choose(list.getChildAt(0), "Mute notifications");
        // Muting shows up three ways: in the helper's check, in the local mutedUsers preferences
        // keyed by conversation id, and as metadata mutedUsers.<user id> = 1 on the other member's
        // copy.
        assertTrue(MelteRelLayerHelpers.getConversationMutedForCurrentUser(mine));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("mutedUsers", 0).getBoolean(mine.getId().toString(), false));
        assertEquals("1", theirs.getMetadata().get("mutedUsers." + me.id));

        // Once muted, the menu entry reads Unmute notifications.
        choose(list.getChildAt(0), "Unmute notifications");
        assertFalse(MelteRelLayerHelpers.getConversationMutedForCurrentUser(mine));

        choose(list.getChildAt(0), "Delete conversation");
        // Deleting removes the row for this user only and brings the start hint back.
        Host.await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_conversation_hint).getVisibility());
        // The other member still has the conversation; only the hiddenUsers.<my id> metadata key
        // was set to 1.
        assertEquals(1, Chat.client(other).getConversations().size());
        assertEquals("1", theirs.getMetadata().get("hiddenUsers." + me.id));
    }

    // Hiding depends on the participant count; a group gets "Leave group"
    @Test
    public void hidingDependsOnParticipantCount() {
        GroupBackend backend = GroupBackend.shared();
        GroupBackend.Member me = backend.addMember("Eve", "Moss");
        GroupBackend.Member a = backend.addMember("Ian", "Cole");
        GroupBackend.Member b = backend.addMember("Zoe", "Park");
        // The group has three participants, a, me and b; the pair has two, a and me.
        Conversation group = Chat.conversation(a, "Welcome", me, b);
        Conversation pair = Chat.conversation(a, "Hello", me);
        MainActivity activity = Chat.signIn(me);
        RecyclerView list = showList(activity, 2);
        LayerClient client = AtlasCordova.getLayerClient();

        // Row 1 holds the group, and its menu offers Leave group.
        assertTrue(contextMenu(list.getChildAt(1)).contains("Leave group"));
        // Hiding a group removes the current user from its participants, leaving two, while the
        // other members keep the conversation.
        MelteRelLayerHelpers.setConversationHiddenForCurrentUser(client.getConversation(group.getId()));
        assertEquals(2, group.getParticipants().size());
        assertFalse(group.getParticipants().contains(me.id));
        assertEquals(1, Chat.client(b).getConversations().size());

        // Marks the pair as already hidden by a, so that hiding it for the current user too leaves
        // a with one conversation.
        pair.putMetadataAtKeyPath("hiddenUsers." + a.id, "1");
        MelteRelLayerHelpers.setConversationHiddenForCurrentUser(client.getConversation(pair.getId()));
        // Gone for the other member too; the group stays
        assertEquals(1, Chat.client(a).getConversations().size());

        // A new conversation with no other participants can be hidden and ends with an empty
        // participant list. The list then has no rows, because the current user has left or hidden
        // both listed conversations.
        Conversation alone = client.newConversation();
        MelteRelLayerHelpers.setConversationHiddenForCurrentUser(alone);
        assertTrue(alone.getParticipants().isEmpty());
        Host.await(() -> list.getAdapter().getItemCount() == 0);
    }

    // Participants load from /users with avatar URLs; filtering; unknown ids get a placeholder
    // and a throttled refresh
    @Test
    public void participantsLoadFilterAndPlaceholder() {
        GroupBackend backend = GroupBackend.shared();
        GroupBackend.Member me = backend.addMember("Adam", "Fox");
        GroupBackend.Member ruth = backend.addMember("Ruth", "Adamson");
        GroupBackend.Member gone = backend.addMember("Adam", "Former", false);
        Chat.signIn(me);
        MelteRelIdentityProvider provider = AtlasCordova.getParticipantProvider();

        // The avatar URL is the backend URL, /avatar/, the group key and the member id, followed
        // by query parameters: the token, v=1, the viewing user's id and the member's updatedAt.
        assertEquals(backend.url() + "/avatar/" + backend.groupKey + "/" + ruth.id + "?token=" + backend.avatarToken
                + "&v=1&userid=" + me.id + "&date=" + ruth.updatedAt, provider.getParticipant(ruth.id).getAvatarUrl().toString());
        // A member added with false is still returned when no filter text is given.
        assertTrue(provider.getMatchingParticipants(null, null).containsKey(gone.id));
        // The query is trimmed and matched without regard to case: " ADAMSON " finds only Ruth
        // Adamson, not Adam Fox.
        Map<String, Participant> found = provider.getMatchingParticipants(" ADAMSON ", new HashMap<>());
        assertEquals(Collections.singleton(ruth.id), found.keySet());
        // Filtered-out ids are dropped from text searches and from the full list alike.
        provider.setFilterOutParticipants(Collections.singletonList(ruth.id));
        assertFalse(provider.getMatchingParticipants("adam", new HashMap<>()).containsKey(ruth.id));
        assertTrue(provider.getMatchingParticipants("adam", new HashMap<>()).containsKey(me.id));
        Map<String, Participant> everyone = provider.getMatchingParticipants(null, null);
        assertTrue(everyone.containsKey(me.id) && !everyone.containsKey(ruth.id));

        // After the cache is cleared, an unknown id gets a placeholder named New User carrying the
        // requested id. A background reload also starts, which brings the signed-in user back.
        provider.clearCache();
        MelteRelIdentityProvider.Participant ghost = provider.getParticipant("ghost1");
        assertEquals("New User", ghost.getName());
        assertEquals("ghost1", ghost.getId());
        Host.await(() -> provider.getMatchingParticipants(null, null).containsKey(me.id));
        // A second miss right after that reload skips its own refresh and logs the skip under
        // GAIdentityProvider.
        provider.clearCache();
        provider.getParticipant("ghost2");
        assertTrue(ShadowLog.getLogsForTag("GAIdentityProvider").stream()
                .anyMatch(log -> log.msg.startsWith("Skipping auto-refresh as it was triggered")));
    }
}
