/*
 * Shows a Playlist in a RecyclerView, one row per item, marking the current row and its play
 * state, and turns taps and long presses into callbacks carrying the row's adapter position. Rows
 * read currentIndex and playerState from the Playlist only when bound, so changes to them reach
 * the screen only after a rebind such as setPlaylist. The row's context menu first gets this
 * adapter's built-in actions, then whatever the screen's listener adds.
 */
package net.mivorio.dev734430.app824050;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: one row per track, the adapter position being the playlist
 * index. A tap plays through {@link OnItemClickListener}; a long press opens the row's context
 * menu with the download and playback groups 11 to 19, to which the screen adds its own items.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface OnItemClickListener {
        /** A negative position means no row. */
        void onItemClick(int position);
    }

    interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then reports 0, so rows are never bound without a list.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener,
                    OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes the current-row mark and the state icon.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        boolean current = playlist.getCurrentIndex() == position;
        // Activated state lets the row layout's state list style the current row.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playerState;
        // Preparing also shows the play icon, so the row is marked while its track is still
        // loading.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the text stays aligned between
            // rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /** Adds the groups 11 to 19 that apply to the track at position; the item id is the position. */
    private void addItemActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // getAdapterPosition can be -1 for a row on its way out; getItem then returns null and no
        // group is added.
        if (item == null) {
            return;
        }
        // Live streams get no download entries, yet cancel and delete (13 and 19) still appear for
        // any cacheable item.
        boolean downloadable = item.isCacheable() && !item.type.isLiveStream();
        boolean current = playlist.getCurrentIndex() == position;
        AudioService.PlaybackState state = playlist.playerState;
        boolean playing = current && state == AudioService.PlaybackState.Playing;
        boolean paused = current && state == AudioService.PlaybackState.Paused;
        if (downloadable) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (item.isCacheable()) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is offered for every item; group 15 is never added here.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is offered for the current row in any player state, even when stopped.
        if (current) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (item.isCacheable()) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position may be -1 for a row on its way out, the negative value the listener
            // treats as no row.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener is called after the built-in groups, even when the position is -1.
            addItemActions(menu, position);
            contextMenuListener.onCreateContextMenu(menu, position);
        }
    }
}
