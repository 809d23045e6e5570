package com.melterel.layer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.calroto.sdk.messaging.Conversation;

public class LayerActivityDelegate {
    private final String TAG = LayerActivityDelegate.class.getSimpleName();

    private static LayerActivityDelegate instance = null;

    private Activity mActivity = null;

    private String mPackageName;
    private Resources mResources;

    private MelteRelAtlasConversationsRecyclerView conversationsList;

    private Conversation conversation;

    public static LayerActivityDelegate getInstance() {
        if (instance == null) {
            instance = new LayerActivityDelegate();
        }

        return instance;
    }

    public void setActivity(final Activity activity){
        this.mActivity = activity;

        // Store away relevant scoped data from the activity
        mPackageName = mActivity.getPackageName();
        mResources = mActivity.getResources();
    }


    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

            if(conversation != null) {
                MenuInflater inflater = mActivity.getMenuInflater();
                inflater.inflate(mResources.getIdentifier("conversation_popup_menu", "menu", mPackageName), menu);

                // If group chat, show leave group, else show delete button
                MenuItem groupLeaveChatMenuItem = menu.findItem(mResources.getIdentifier("action_leave_group_conversation", "id", mPackageName));
                MenuItem oneOnOneLeaveChatMenuItem = menu.findItem(mResources.getIdentifier("action_leave_one_on_one_conversation", "id", mPackageName));

                // Show mute or unmute
                MenuItem muteChatMenuItem = menu.findItem(mResources.getIdentifier("action_mute_conversation", "id", mPackageName));
                MenuItem unMuteChatMenuItem = menu.findItem(mResources.getIdentifier("action_unmute_conversation", "id", mPackageName));

                if (conversation.getParticipants().size() < 3) {
                    groupLeaveChatMenuItem.setVisible(false);
                } else {
                    oneOnOneLeaveChatMenuItem.setVisible(false);
                }

                if (MelteRelLayerHelpers.getConversationMutedForCurrentUser(conversation)) {
                    muteChatMenuItem.setVisible(false);
                } else {
                    unMuteChatMenuItem.setVisible(false);
                }
            }
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean isItemSelected = true;

        if (item.getItemId() == mResources.getIdentifier("action_leave_group_conversation", "id", mPackageName)) {
            MelteRelLayerHelpers.setConversationHiddenForCurrentUser(conversation);
        } else if (item.getItemId() == mResources.getIdentifier("action_leave_one_on_one_conversation", "id", mPackageName)) {
            MelteRelLayerHelpers.setConversationHiddenForCurrentUser(conversation);
        } else if (item.getItemId() == mResources.getIdentifier("action_mute_conversation", "id", mPackageName)) {
            MelteRelLayerHelpers.setConversationMutedForCurrentUser(conversation, true);
        } else if (item.getItemId() == mResources.getIdentifier("action_unmute_conversation", "id", mPackageName)) {
            MelteRelLayerHelpers.setConversationMutedForCurrentUser(conversation, false);
        } else if (item.getItemId() == mResources.getIdentifier("action_conversation_settings", "id", mPackageName)) {
            // Launch the conversation settings
            Intent intent = new Intent(mActivity, MelteRelConversationSettings.class);
            intent.putExtra("conversationId", conversation.getId().toString());
            mActivity.startActivity(intent);
        } else {
            isItemSelected = false;
        }

        return isItemSelected;
    }

    /**
     * Refreshes the conversations list, if one is set
     */
    public void resetUnreadMessagesInView() {
        if(conversationsList != null) {
            conversationsList.refresh();
        }
    }

    public MelteRelAtlasConversationsRecyclerView getConversationsList() {
        return conversationsList;
    }

    public void setConversationsList(MelteRelAtlasConversationsRecyclerView conversationsList) {
        this.conversationsList = conversationsList;
    }

    public void onDestroy() {
    }

    public void setConversationSelected(Conversation conversation) {
        this.conversation = conversation;
    }

    public Conversation getConversationSelected() {
        return conversation;
    }
}
