/*
 * Screen for one conversation's settings: a participant list without the address input, a
 * group-name field and a leave button. onCreate looks up the conversation from the
 * "conversationId" extra, and every later handler reads that field, so nothing here works before
 * onCreate has run. Long-pressing a participant asks for confirmation, then either removes that
 * user or, with two or fewer participants, deletes the whole conversation. Users removed here are
 * recorded in deletedUsers, which getMatchingParticipants uses to keep them out of its result.
 * This activity, which is also a ParticipantProvider, is passed to the address bar's init.
 */
package com.melterel.layer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melterel.gracepointchurchnazarene.R;
import com.melterel.plugins.AtlasCordova;
import com.calroto.atlas.provider.Participant;
import com.calroto.atlas.provider.ParticipantProvider;
import com.calroto.atlas.util.Util;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;

import java.util.HashMap;
import java.util.Map;
import java.util.List;

public class MelteRelConversationSettings extends Activity implements ParticipantProvider {

    private static final String TAG = MelteRelConversationSettings.class.getSimpleName();
    /**
     * Set once in onCreate from the intent extra; the dialogs, updateGroupName and
     * getMatchingParticipants all read it.
     */
    private Conversation conversation;
    private MelteRelAddressBar mAddressBar;
    /**
     * Participants removed on this screen, keyed by id. Entries are only ever added, so a removed
     * user stays excluded for the life of the activity, even while the conversation's participant
     * list still names them.
     */
    private Map<String,Participant> deletedUsers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atlas_screen_conversation_settings);
        prepareActionBar();

        // The launching intent must carry extras with "conversationId" holding a conversation URI
        // string; without extras getExtras() returns null and this line throws.
        String conversationId = getIntent().getExtras().getString("conversationId");
        conversation = AtlasCordova.getLayerClient().getConversation(Uri.parse(conversationId));

        mAddressBar = ((MelteRelAddressBar) findViewById(R.id.conversation_participant_bar))
                .init(AtlasCordova.getLayerClient(), this, AtlasCordova.getPicasso())
                .hideAddressPortion();


            // Only long presses are handled; each one rebuilds the confirmation dialog for the row
            // under the finger.
            mAddressBar.getParticipantList().addOnItemTouchListener(new RecyclerItemClickListener(this,new RecyclerItemClickListener.SimpleOnItemClickListener()
            {
                @Override
                public void onItemLongPress(View childView, final int position) {
                    String currentUserId = AtlasCordova.getLayerClient().getAuthenticatedUserId();
                    Participant participant = getParticipant(position);
                    // The signed-in user cannot remove themselves from the list; leaving goes
                    // through leaveGroup instead.
                    if(participant.getId().equals(currentUserId)){
                        Toast.makeText(getApplicationContext(),"To remove yourself please click Leave this Group above.", Toast.LENGTH_SHORT).show();
                    } else {

                        // The participant count is taken when the dialog is built and reused by
                        // the click handler. With 3 participants the dialog offers removal; with 2
                        // it offers deleting the conversation for everyone.
                        final int count = conversation.getParticipants().size();
                        AlertDialog alertDialog = new AlertDialog.Builder(MelteRelConversationSettings.this).create();
                        alertDialog.setTitle("Confirm");

                        if (count > 2) {
                            alertDialog.setMessage("Remove this user?");
                        } else {
                            alertDialog.setMessage("This conversation only has one other participant. Delete conversation?");
                        }

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        if(count > 2){
                                            // The participant is looked up again by position when
                                            // the button is pressed, not reused from the
                                            // long-press.
                                            Participant participant = getParticipant(position);
                                            // Recorded before the server-side removal so that,
                                            // when refresh re-queries the provider,
                                            // getMatchingParticipants drops this id even if the
                                            // conversation still lists it.
                                            deletedUsers.put(participant.getId(), participant);
                                            conversation.removeParticipants(participant.getId());
                                            MelteRelAddressBar.AvailableConversationAdapter adapter = (MelteRelAddressBar.AvailableConversationAdapter) mAddressBar.getParticipantList().getAdapter();
                                            // The bar is refreshed first, then the adapter is told
                                            // its data changed so the removed row disappears.
                                            mAddressBar.refresh();
                                            adapter.notifyDataSetChanged();
                                            Toast.makeText(getApplicationContext(), "Removed " + participant.getName(), Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Removing one of two participants would leave a
                                            // conversation with one member, so the whole
                                            // conversation is deleted for all participants
                                            // instead.
                                            conversation.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
                                            Toast.makeText(getApplicationContext(),"This conversation is now deleted.", Toast.LENGTH_SHORT).show();
                                            // finishActivity closes any activity this one started
                                            // with request code REQUEST_CODE_SETTINGS. The result
                                            // is set before finish() so the caller receives
                                            // RESULT_OK.
                                            finishActivity(MessagesListActivity.REQUEST_CODE_SETTINGS);
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }


                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel only reports that nothing changed; the dialog
                                        // closes on its own.
                                        Participant participant = getParticipant(position);
                                        Toast.makeText(getApplicationContext(), "Did not remove " + participant.getName(), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        };

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Okay", listener);
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", listener);
                        alertDialog.show();
                    }
                }

                // Maps a list position to a user id through the adapter's mParticipantIds, then
                // asks the app-wide provider rather than this activity's getParticipant. For an
                // unknown id that provider returns a placeholder named "New User" and starts a
                // throttled user-list refresh.
                private Participant getParticipant(int position){
                    MelteRelAddressBar.AvailableConversationAdapter adapter = (MelteRelAddressBar.AvailableConversationAdapter) mAddressBar.getParticipantList().getAdapter();
                    String participantId = adapter.mParticipantIds.get(position);
                    Participant participant = AtlasCordova.getParticipantProvider().getParticipant(participantId);
                    return participant;
                }
            }));


        // The group-name EditText would otherwise raise the keyboard as soon as the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /*********************************
         * UPDATE EXISTING GROUPNAME FIELD
         *********************************/
        String title = Util.getConversationMetadataTitle(conversation);
        // With no stored title the field keeps whatever text the layout gives it.
        if (title != null) {
            EditText editText = (EditText) findViewById(R.id.atlas_screen_conversation_settings_groupname_text);
            editText.setText(title);
        }



    }

    /**
     * Saves the field's current text as the conversation's metadata title. Empty text is saved as
     * an empty title rather than skipped, and the toast is shown whatever was saved.
     */
    public void updateGroupName(View view){
        Log.i(TAG, "Updating group name");

        EditText editText = (EditText) findViewById(R.id.atlas_screen_conversation_settings_groupname_text);
        String groupName = "";

        if(editText.getText() != null){
            groupName = editText.getText().toString();
        }

        Util.setConversationMetadataTitle(conversation,groupName);
        Toast.makeText(getApplicationContext(),"Updated group name",Toast.LENGTH_SHORT).show();
    }

    /**
     * With more than two members, the user leaves: the conversation is removed from this user's
     * devices and the user from its participants. With two or fewer, the conversation is deleted for all participants. Both paths
     * close the screen with RESULT_OK.
     */
    public void leaveGroup(View view){
        Log.i(TAG, "Updating group name");

        // Count is captured when the dialog opens, as in the long-press handler: 3 or more takes
        // the leave path, 2 or fewer deletes the conversation.
        final int count = conversation.getParticipants().size();

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Confirm");
        if (count > 2) {
            alertDialog.setMessage("Leave the group?");
        } else {
            alertDialog.setMessage("This conversation only has one other participant. Delete conversation?");
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (count > 2)
                        {
                            // The conversation is first deleted from this user's own devices, then
                            // the user is taken out of the participant list the others see.
                            conversation.delete(LayerClient.DeletionMode.ALL_MY_DEVICES);
                            conversation.removeParticipants(AtlasCordova.getLayerClient().getAuthenticatedUserId());
                            Toast.makeText(getApplicationContext(), "You have now left.", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            conversation.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
                            Toast.makeText(getApplicationContext(),"This conversation is now deleted.", Toast.LENGTH_SHORT).show();
                        }
                        finishActivity(MessagesListActivity.REQUEST_CODE_SETTINGS);
                        setResult(Activity.RESULT_OK);
                        finish();
                        break;

                    // Cancel does nothing further; the screen stays open.
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", listener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", listener);
        alertDialog.show();
    }


    /**
     * The filter argument is ignored. For each id the conversation currently lists, ids removed on
     * this screen are taken out of result and all others are put in. Entries already in a
     * passed-in result that are not participants stay untouched. Example: participants [a, b, c]
     * with b in deletedUsers gives a result holding a and c, without b.
     */
    @Override
    public Map<String, Participant> getMatchingParticipants(String filter, Map<String, Participant> result) {
        if (result == null) {
            result = new HashMap<>();
        }

        String currentUserId = AtlasCordova.getLayerClient().getAuthenticatedUserId();
        List<String> conversationParticipantIds  = conversation.getParticipants();


        for(String userId : conversationParticipantIds ) {
            // For an unknown id this is a placeholder from the app-wide provider, so the log names
            // "New User".
            Participant p = getParticipant(userId);

            if(deletedUsers.get(userId) != null){
                Log.i(TAG,"Removing user " + p.getName());
                result.remove(userId);
            } else {
                Log.i(TAG,"Adding user " + p.getName());
                result.put(userId, getParticipant(userId));
            }
        }

        return result;
    }

    /**
     * Delegates to the app-wide provider, so unknown ids return a placeholder rather than null.
     */
    @Override
    public Participant getParticipant(String userId) {
        return AtlasCordova.getParticipantProvider().getParticipant(userId);
    }

    /**
     * Only forwards to the base class; no request code is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses findViewById, so it must run after setContentView, as onCreate does. The left button
     * closes the screen without setting a result.
     */
    private void prepareActionBar() {

        ImageView image = (ImageView) findViewById(R.id.atlas_actionbar_left_btn);
        image.setVisibility(View.VISIBLE);
        image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.atlas_ctl_btn_back));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MelteRelConversationSettings.this.finish();
            }
        });

        TextView textView = (TextView) findViewById(R.id.atlas_actionbar_title_text);
        textView.setText(getString(R.string.atlas_screen_settings_title));
    }
}
