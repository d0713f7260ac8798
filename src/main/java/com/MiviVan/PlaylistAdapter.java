/*
 * Turns a Playlist into RecyclerView rows built from the layout passed in, each showing the item's
 * title and description. A click or a long press on a row reaches the screen through the two
 * listener interfaces, along with the row's adapter position. setPlaylist swaps the data and
 * redraws every row, and a null playlist shows no rows at all.
 */
package com.MiviVan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, the description under it, and the current track in
 * bold. The screen shares the playlist with AudioService, which keeps its current index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is rebound because nothing says which items changed; the new playlist also decides
     * which row is drawn bold.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or for a position out of range.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read when the click happens rather than when the holder is
                // created, because a holder is reused for other positions. While a change is
                // pending it is RecyclerView.NO_POSITION (-1), which the listener receives as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A long press opens a context menu; the screen's onContextItemSelected gets the choice.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // RecyclerView binds only positions below getItemCount, so playlist is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // The bold state is fixed at bind time, so when the current index moves, the old and new
        // rows stay as drawn until they are rebound.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks up the two text views once per inflated row, so binding a row never searches the
     * layout; rowLayout must contain row_title and row_description.
     */
    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        RowHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
