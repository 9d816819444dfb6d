/*
 * Binds each track of the held playlist to one row: its title, a description that is hidden when
 * empty, and a mark shown only on the row whose position equals the playlist's current index. Row
 * count and lookups all go through the playlist field, so a null playlist gives an empty list
 * instead of an error. Rows report taps and context-menu requests by adapter position to the two
 * listeners passed in, and either listener may be null, in which case that event is ignored.
 */
package com.mivorio.dev844351.app976472;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist, with a mark on the playlist's current track. A tap reports the
 * row to the OnItemClickListener; a long press opens a context menu that the
 * OnItemContextMenuListener fills for that row.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Inflated for every row. The layout may leave out any of row_title, row_description or
     * now_playing, because binding skips each view that was not found.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioItemAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or none).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row may change, including which one carries the current mark, so the whole list is
        // rebound.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none there.
     */
    public AudioItem getItem(int position) {
        // Both ends are guarded, so a position of -1 or one past a shrunken list yields null
        // instead of reaching the playlist.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            final String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A null or empty description collapses the view (GONE), so the row takes no space for
            // it.
            holder.description.setVisibility(
                    description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.currentMark != null) {
            // Read from the playlist at bind time, so the mark moves only when the affected rows
            // are bound again, for example after setPlaylist.
            final boolean current = playlist != null && playlist.getCurrentIndex() == position;
            // INVISIBLE instead of GONE keeps the mark's space in the layout whether or not the
            // row is current.
            holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Non-static so the row callbacks reach the adapter's listeners. It looks up the three views
     * once per inflated row and registers itself for clicks and context menus.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView currentMark;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            currentMark = row.findViewById(R.id.now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) while the adapter is updating; the
                // listener receives it unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The menu is filled only by the listener, with the row's adapter position as the
                // item index.
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
