/*
 * Tests for MelteRelConversationSettings. It is reached from MessagesListActivity's settings menu
 * item in one test and started directly with a "conversationId" extra in the other. The tests
 * rename the group through the group-name field and the update button. They long-press rows of the
 * participant list inside MelteRelAddressBar, confirm the resulting AlertDialogs, and leave the
 * group. The longPress and confirm helpers build on MessagesListActivityTest's press and settle,
 * so looper and Host work have finished before each assertion. The settings screen's result code
 * is passed back to the messages screen by hand to check that leaving also closes the
 * conversation.
 */
package com.melterel.layer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.calroto.atlas.util.Util;
import com.calroto.sdk.messaging.Conversation;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.plugins.AtlasCordova;
import com.melterel.testing.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.GroupBackend;

import static com.melterel.layer.MessagesListActivityTest.press;
import static com.melterel.layer.MessagesListActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MelteRelConversationSettingsTest {

    // From the messages screen: rename the group, remove a member by long-press, leave the group
    @Test
    public void renameRemoveMemberAndLeave() {
        GroupBackend backend = GroupBackend.shared();
        GroupBackend.Member me = backend.addMember("Mary", "Field");
        GroupBackend.Member ann = backend.addMember("Ann", "Field");
        GroupBackend.Member bob = backend.addMember("Bob", "Field");
        GroupBackend.Member cat = backend.addMember("Cat", "Field");
        Chat.signIn(me);
        // Three other members plus the signed-in user make four participants, so removing Ann
        // later still leaves a group.
        Conversation conversation = AtlasCordova.getLayerClient().newConversation(ann.id, bob.id, cat.id);
        ActivityController<MessagesListActivity> messages = Robolectric.buildActivity(MessagesListActivity.class, MessagesListActivityTest.open(conversation)).setup();
        // clickMenuItem selects the settings action as a tap on the menu would, and the messages
        // screen then starts settings for a result.
        shadowOf(messages.get()).clickMenuItem(R.id.conversation_action_settings);
        ShadowActivity.IntentForResult opened = shadowOf(messages.get()).getNextStartedActivityForResult();
        assertEquals(1221, opened.requestCode);
        // The settings screen is built from the exact intent the messages screen started, so it
        // receives the conversation id that screen put in it.
        MelteRelConversationSettings settings = Robolectric.buildActivity(MelteRelConversationSettings.class, opened.intent).setup().get();

        ((EditText) settings.findViewById(R.id.atlas_screen_conversation_settings_groupname_text)).setText("Choir");
        settings.findViewById(R.id.conversation_settings_update_button).performClick();
        // After settle, the new title shows both in the conversation metadata and on the messages
        // screen that is still open underneath.
        settle();
        assertEquals("Choir", Util.getConversationMetadataTitle(conversation));
        assertEquals("Choir", messages.get().getTitle().toString());

        // Ann's row is long-pressed and the dialog confirmed; the returned list is the adapter's
        // participant ids after the removal.
        List<String> listed = longPress(settings, ann.id, true);
        assertEquals("Removed Ann Field", ShadowToast.getTextOfLatestToast());
        assertFalse(conversation.getParticipants().contains(ann.id));
        assertFalse(listed.contains(ann.id));
        assertTrue(listed.contains(bob.id));

        settings.findViewById(R.id.conversation_settings_leave_button).performClick();
        // Leaving asks for confirmation too; confirming it removes the user, drops the
        // conversation from their client and finishes the screen.
        confirm();
        assertFalse(AtlasCordova.getLayerClient().getConversations().contains(conversation));
        assertFalse(conversation.getParticipants().contains(me.id));
        assertTrue(settings.isFinishing());
        // The settings result code is handed to the messages screen as onActivityResult would
        // deliver it; that screen finishing shows the result tells it to close.
        shadowOf(messages.get()).receiveResult(opened.intent, shadowOf(settings).getResultCode(), null);
        assertTrue(messages.get().isFinishing());
        messages.pause();
    }

    // Yourself cannot be removed; removing the only other member deletes the conversation for everyone
    @Test
    public void lastOtherMemberDeletesConversation() {
        GroupBackend backend = GroupBackend.shared();
        GroupBackend.Member me = backend.addMember("Mary", "Moss");
        GroupBackend.Member ann = backend.addMember("Ann", "Moss");
        Chat.signIn(me);
        Conversation conversation = AtlasCordova.getLayerClient().newConversation(ann.id);
        // Started without a messages screen: the only input is the conversation id string under
        // "conversationId".
        MelteRelConversationSettings settings = Robolectric.buildActivity(MelteRelConversationSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), MelteRelConversationSettings.class)
                        .putExtra("conversationId", conversation.getId().toString())).setup().get();

        // Long-pressing your own row shows a toast and no dialog, so nothing is confirmed.
        longPress(settings, me.id, false);
        assertEquals("To remove yourself please click Leave this Group above.", ShadowToast.getTextOfLatestToast());

        longPress(settings, ann.id, true);
        // Ann is still in the local participant list while Ann's own client has no conversations
        // left, so the conversation was removed instead of Ann.
        assertTrue(conversation.getParticipants().contains(ann.id));
        assertTrue(Chat.client(ann).getConversations().isEmpty());
        assertTrue(settings.isFinishing());
        // The screen finishes with RESULT_OK after the conversation is gone.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    /** Long-presses the member's row, confirming the dialog if asked; returns the listed member ids. */
    private static List<String> longPress(MelteRelConversationSettings settings, String userId, boolean confirm) {
        RecyclerView members = ((MelteRelAddressBar) settings.findViewById(R.id.conversation_participant_bar)).getParticipantList();
        // The row index comes from the adapter's mParticipantIds, so the id must be listed;
        // indexOf gives -1 for an unlisted id, no row is found and press fails.
        press(members, ((MelteRelAddressBar.AvailableConversationAdapter) members.getAdapter()).mParticipantIds.indexOf(userId), true);
        if (confirm) confirm();
        // The adapter's list is read after the press and confirmation, so it reflects any removal.
        return ((MelteRelAddressBar.AvailableConversationAdapter) members.getAdapter()).mParticipantIds;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
