package com.melterel.layer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melterel.gracepointchurchnazarene.R;
import com.calroto.atlas.provider.Participant;
import com.calroto.atlas.provider.ParticipantProvider;
import com.calroto.sdk.LayerClient;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Participant picker: a name filter over the provider's participants and a list to tap them into
 * the selection. With the address portion hidden it only lists the provider's participants.
 */
public class MelteRelAddressBar extends LinearLayout {

    private final View mAddressPortion;
    private final TextView mSelectedText;
    private final EditText mFilterText;
    private final RecyclerView mParticipantList;
    private final List<String> mSelectedParticipantIds = new ArrayList<>();

    private LayerClient mLayerClient;
    private ParticipantProvider mParticipantProvider;
    private AvailableConversationAdapter mAdapter;

    public MelteRelAddressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.conversation_address_bar, this, true);
        mAddressPortion = findViewById(R.id.conversation_address_portion);
        mSelectedText = (TextView) findViewById(R.id.conversation_address_selected);
        mFilterText = (EditText) findViewById(R.id.conversation_address_filter);
        mParticipantList = (RecyclerView) findViewById(R.id.conversation_address_list);
    }

    public MelteRelAddressBar init(LayerClient layerClient, ParticipantProvider participantProvider, Picasso picasso) {
        mLayerClient = layerClient;
        mParticipantProvider = participantProvider;
        mAdapter = new AvailableConversationAdapter(participantProvider, picasso, mSelectedParticipantIds);
        mParticipantList.setLayoutManager(new LinearLayoutManager(getContext()));
        mParticipantList.setAdapter(mAdapter);
        mParticipantList.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.SimpleOnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mAdapter.mSelectable && position != RecyclerView.NO_POSITION) {
                    toggleSelection(mAdapter.mParticipantIds.get(position));
                }
            }
        }));
        mFilterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }
        });
        refresh();
        return this;
    }

    /**
     * Hides the filter and the selection: the list then only shows the provider's participants.
     */
    public MelteRelAddressBar hideAddressPortion() {
        mAddressPortion.setVisibility(GONE);
        mAdapter.mSelectable = false;
        refresh();
        return this;
    }

    public RecyclerView getParticipantList() {
        return mParticipantList;
    }

    public List<String> getSelectedParticipantIds() {
        return new ArrayList<>(mSelectedParticipantIds);
    }

    /**
     * Lists the participants matching the typed filter, by name. While picking, the signed-in user
     * is left out: they take part anyway.
     */
    public void refresh() {
        String filter = mFilterText.getText().toString().trim();
        Map<String, Participant> matches = mParticipantProvider.getMatchingParticipants(filter.isEmpty() ? null : filter, new HashMap<String, Participant>());
        if (mAdapter.mSelectable) matches.remove(mLayerClient.getAuthenticatedUserId());
        List<Participant> participants = new ArrayList<>(matches.values());
        Collections.sort(participants, new Comparator<Participant>() {
            @Override
            public int compare(Participant a, Participant b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        mAdapter.mParticipantIds = new ArrayList<>();
        for (Participant participant : participants) mAdapter.mParticipantIds.add(participant.getId());
        mAdapter.notifyDataSetChanged();
    }

    private void toggleSelection(String participantId) {
        if (!mSelectedParticipantIds.remove(participantId)) mSelectedParticipantIds.add(participantId);
        List<String> names = new ArrayList<>();
        for (String id : mSelectedParticipantIds) names.add(mParticipantProvider.getParticipant(id).getName());
        mSelectedText.setText(TextUtils.join(", ", names));
        // Clearing the filter refreshes the list: the watcher runs on every setText.
        mFilterText.setText("");
    }

    /**
     * One row per participant id in mParticipantIds: avatar, name and, while picking, whether
     * they are selected.
     */
    public static class AvailableConversationAdapter extends RecyclerView.Adapter<AvailableConversationAdapter.ViewHolder> {
        public List<String> mParticipantIds = new ArrayList<>();
        private final ParticipantProvider mParticipantProvider;
        private final Picasso mPicasso;
        private final List<String> mSelectedParticipantIds;
        private boolean mSelectable = true;

        public AvailableConversationAdapter(ParticipantProvider participantProvider, Picasso picasso, List<String> selectedParticipantIds) {
            mParticipantProvider = participantProvider;
            mPicasso = picasso;
            mSelectedParticipantIds = selectedParticipantIds;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_participant_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String participantId = mParticipantIds.get(position);
            Participant participant = mParticipantProvider.getParticipant(participantId);
            holder.mName.setText(participant.getName());
            holder.mSelected.setVisibility(mSelectable ? VISIBLE : GONE);
            holder.mSelected.setChecked(mSelectedParticipantIds.contains(participantId));
            mPicasso.load(participant.getAvatarUrl())
                    .transform(MelteRelLayerHelpers.roundAvatarTransformation)
                    .into(holder.mAvatar);
        }

        @Override
        public int getItemCount() {
            return mParticipantIds.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView mAvatar;
            final TextView mName;
            final CheckBox mSelected;

            ViewHolder(View itemView) {
                super(itemView);
                mAvatar = (ImageView) itemView.findViewById(R.id.conversation_participant_avatar);
                mName = (TextView) itemView.findViewById(R.id.conversation_participant_name);
                mSelected = (CheckBox) itemView.findViewById(R.id.conversation_participant_selected);
            }
        }
    }
}
