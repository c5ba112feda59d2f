/*
 * Shows a Playlist in a RecyclerView. The item count and each bound row read straight from the
 * playlist, and the current index decides which row is activated. Row taps and long presses are
 * passed on, as playlist indexes, to the two listeners given at construction. setPlaylist swaps
 * the source and rebinds every row.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: adapter position = playlist index. A row shows the track's title and
 * description (TextViews row_title and row_description of the screen's row layout) and is
 * activated while it is the current track. A tap plays the row, a long press opens its context
 * menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int index);
    }

    public interface ContextMenuListener
    {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows, and onBindViewHolder is never called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int index)
    {
        // Returns null for a null playlist or an index out of range. The result is typed as
        // Object, so callers cast it to AudioItem.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // With attachToRoot false, the parent only supplies layout params, and RecyclerView adds
        // the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = (AudioItem)getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Activation follows the current index at bind time, so a row changes only when it is
        // bound again.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override public void onClick(View v)
        {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is waiting
            // for layout, and that value is passed to the listener as it is.
            if(itemClickListener != null) itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The index follows the same rule as onClick. The listener adds the menu items for
            // that index.
            if(contextMenuListener != null) contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
