package com.melterel.layer;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.calroto.atlas.provider.ParticipantProvider;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.squareup.picasso.Picasso;

/**
 * The authenticated user's conversations, newest first, reloaded whenever Layer reports a change.
 */
public class MelteRelAtlasConversationsRecyclerView extends RecyclerView {
    private MelteRelAtlasConversationsAdapter mAdapter;

    private final LayerChangeEventListener mChangeListener = new LayerChangeEventListener() {
        @Override
        public void onChangeEvent(Object changed) {
            refresh();
        }
    };

    public MelteRelAtlasConversationsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @throws IllegalStateException when the client is missing or not authenticated, since there
     *                               is no user whose conversations could be listed.
     */
    public MelteRelAtlasConversationsRecyclerView init(LayerClient layerClient, ParticipantProvider participantProvider, Picasso picasso) {
        if (layerClient == null || !layerClient.isAuthenticated()) {
            throw new IllegalStateException("LayerClient must be authenticated before listing conversations");
        }
        setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new MelteRelAtlasConversationsAdapter(getContext(), layerClient, participantProvider, picasso);
        setAdapter(mAdapter);
        layerClient.registerEventListener(mChangeListener);
        mAdapter.refresh();
        return this;
    }

    public MelteRelAtlasConversationsRecyclerView setInitialHistoricMessagesToFetch(long count) {
        mAdapter.setInitialHistoricMessagesToFetch(count);
        return this;
    }

    public MelteRelAtlasConversationsRecyclerView setOnConversationClickListener(MelteRelAtlasConversationsAdapter.OnConversationClickListener listener) {
        mAdapter.setOnConversationClickListener(listener);
        return this;
    }

    /**
     * Reloads the list; may be called from any thread (the user list loads in the background).
     * Does nothing before init.
     */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        } else if (mAdapter != null) {
            mAdapter.refresh();
        }
    }
}
