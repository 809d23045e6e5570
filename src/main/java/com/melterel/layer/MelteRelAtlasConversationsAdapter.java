package com.melterel.layer;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melterel.gracepointchurchnazarene.R;
import com.calroto.atlas.provider.ParticipantProvider;
import com.calroto.atlas.util.Util;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the conversations list: title (or the other participants' names), last message and
 * the avatar of the first other participant. Conversations the user has hidden are left out.
 */
public class MelteRelAtlasConversationsAdapter extends RecyclerView.Adapter<MelteRelAtlasConversationsAdapter.ViewHolder> {

    public interface OnConversationClickListener {
        void onConversationClick(MelteRelAtlasConversationsAdapter adapter, Conversation conversation);

        boolean onConversationLongClick(MelteRelAtlasConversationsAdapter adapter, Conversation conversation);
    }

    private final LayoutInflater mInflater;
    private final LayerClient mLayerClient;
    private final ParticipantProvider mParticipantProvider;
    private final Picasso mPicasso;
    private List<Conversation> mConversations = new ArrayList<>();
    private OnConversationClickListener mClickListener;
    /**
     * How much history a row reads: 0 shows no last message.
     */
    private long mHistoricMessagesToFetch = 1;

    public MelteRelAtlasConversationsAdapter(Context context, LayerClient layerClient, ParticipantProvider participantProvider, Picasso picasso) {
        mInflater = LayoutInflater.from(context);
        mLayerClient = layerClient;
        mParticipantProvider = participantProvider;
        mPicasso = picasso;
    }

    public void setInitialHistoricMessagesToFetch(long count) {
        mHistoricMessagesToFetch = count;
    }

    public void setOnConversationClickListener(OnConversationClickListener listener) {
        mClickListener = listener;
    }

    public void refresh() {
        List<Conversation> conversations = new ArrayList<>();
        for (Conversation conversation : mLayerClient.getConversations()) {
            if (!MelteRelLayerHelpers.getConversationHiddenForCurrentUser(conversation)) {
                conversations.add(conversation);
            }
        }
        mConversations = conversations;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mConversations.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.melterel_atlas_conversation_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Conversation conversation = mConversations.get(position);
        holder.mTitle.setText(getTitle(conversation, mLayerClient, mParticipantProvider));

        Uri avatarUrl = null;
        for (String id : conversation.getParticipants()) {
            if (!id.equals(mLayerClient.getAuthenticatedUserId())) {
                avatarUrl = mParticipantProvider.getParticipant(id).getAvatarUrl();
                break;
            }
        }

        Message lastMessage = mHistoricMessagesToFetch > 0 ? conversation.getLastMessage() : null;
        holder.mLastMessage.setText(lastMessage == null ? "" : describe(lastMessage));

        mPicasso.load(avatarUrl)
                .placeholder(R.drawable.melterel_atlas_avatar_placeholder)
                .transform(MelteRelLayerHelpers.roundAvatarTransformation)
                .into(holder.mAvatar);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) mClickListener.onConversationClick(MelteRelAtlasConversationsAdapter.this, conversation);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mClickListener != null && mClickListener.onConversationLongClick(MelteRelAtlasConversationsAdapter.this, conversation);
            }
        });
    }

    /**
     * The group name, else the other participants' names (also the messages screen's title).
     */
    static String getTitle(Conversation conversation, LayerClient layerClient, ParticipantProvider participantProvider) {
        String title = Util.getConversationMetadataTitle(conversation);
        if (title != null && title.trim().length() > 0) return title;
        List<String> names = new ArrayList<>();
        for (String id : conversation.getParticipants()) {
            if (!id.equals(layerClient.getAuthenticatedUserId())) names.add(participantProvider.getParticipant(id).getName());
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Text for a text message, else a word for its kind.
     */
    private String describe(Message message) {
        String type = MessagesListActivity.messageType(message);
        if ("image".equals(type)) return mInflater.getContext().getString(R.string.melterel_atlas_last_message_photo);
        if ("location".equals(type)) return mInflater.getContext().getString(R.string.melterel_atlas_last_message_location);
        return "text".equals(type) ? new String(message.getParts().get(0).getData()) : "";
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mAvatar;
        final TextView mTitle;
        final TextView mLastMessage;

        ViewHolder(View itemView) {
            super(itemView);
            mAvatar = (ImageView) itemView.findViewById(R.id.melterel_atlas_conversation_avatar);
            mTitle = (TextView) itemView.findViewById(R.id.melterel_atlas_conversation_title);
            mLastMessage = (TextView) itemView.findViewById(R.id.melterel_atlas_conversation_last_message);
        }
    }
}
