/*
 * The adapter binds a RecyclerView to a playlist. The row count and each row's title and
 * description come from the current playlist, and the cache label comes from the cache store if
 * one is set. Either source can be swapped at any time, and each swap redraws every row. Row
 * holders turn taps and long presses into adapter positions before calling a listener, so rows
 * without a valid position are ignored.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: title, description and the item's cache state. The state is read
 * from the cache store while one is set. A tap opens the item's episode; a long press opens a
 * context menu that the OnItemContextListener fills, and whose choices go to the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void openEpisode(int index);
    }

    public interface OnItemContextListener {
        void onCreateItemMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    /**
     * May be null, and every row then shows the NONE state.
     */
    private AudioCacheStore cacheStore;
    /**
     * A null playlist gives zero rows and no binding.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextListener contextListener, Playlist playlist, AudioCacheStore cacheStore) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any position may change, so every row is rebound rather than a range.
        notifyDataSetChanged();
    }

    public void setCacheStore(AudioCacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent without attaching lets the row use the parent's layout params, while
        // RecyclerView adds the row itself.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // Stays NONE when the row has no item or no store is set.
        CacheItem.State state = CacheItem.State.NONE;
        if (item != null && cacheStore != null) state = cacheStore.getItemState(item.uri);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        String label = state.getLabel(context);
        holder.state.setText(label);
        // An empty label hides the view with GONE rather than INVISIBLE, so rows without a cache
        // state take no space for it.
        holder.state.setVisibility(label.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the row's data is being removed or changed, so a tap
            // during that time opens nothing.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) clickListener.openEpisode(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextListener != null) contextListener.onCreateItemMenu(menu, position);
        }
    }
}
