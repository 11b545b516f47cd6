/*
 * Binds the tracks of a Playlist to RecyclerView rows and routes taps and long presses back to the
 * screen through two listener interfaces. Row count and content come straight from the current
 * playlist, which setPlaylist swaps with a full refresh; a null playlist shows no rows. The static
 * addCacheEntries builds a row's download and playback context entries from an AudioCacheService
 * and an AudioService, naming each choice by its menu group id and using the row position as the
 * item id.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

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
 * The rows of a playlist: each shows its track's title and description, the current track in
 * bold. A tap reports the row to the ItemClickListener; a long press opens the row's context
 * menu, which the ContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain views with the ids title and
     * description.
     */
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist may differ from the old one in size and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Adds a row's download entries from what the cache service knows of its track (context
     * groups 11 download and play, 12 download, 13 cancel the download, 14 play the link, 15 play
     * the downloaded copy, 19 delete it), and for the track the player is on (player not null)
     * 16 pause, 17 stop and 18 back to the start.
     */
    static void addCacheEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cache,
            AudioService player) {
        if (item == null) {
            return;
        }
        if (item.isLink()) {
            // Without a cache service the track counts as unknown and not downloaded: an AUDIO
            // track then gets 11, 12 and 14, a STREAM track only 14.
            CacheItem cached = cache != null ? cache.getCacheItem(item.uri) : CacheItem.empty();
            boolean downloaded = cache != null && cache.isDownloaded(item.uri);
            // A queued or running download offers cancel in place of the download entries; the
            // play entry below is still added.
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (item.isDownloadable() && !downloaded) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Exactly one play entry is added, group 15 for a downloaded copy, else 14; every
            // entry uses the row position as its item id, so a handler can read the action from
            // the group id and the row from the item id.
            menu.add(downloaded ? 15 : 14, position, 0,
                    downloaded ? R.string.audio_context_menu_play_local : R.string.audio_context_menu_play_link);
            if (downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
        // Only the player's state is checked here, not which track it holds, so passing a non-null
        // player adds these entries to any row.
        if (player != null && player.hasTrack()) {
            // Pause is offered only while playing; stop is offered in any state that has a track,
            // including Preparing and Paused.
            if (player.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (!item.type.isLiveStream()) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent keeps the root's layout params, and attachToRoot is false
        // because the RecyclerView adds the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);

        // A null item leaves the holder's views as they were last bound.
        if (item != null) {
            holder.title.setText(item.title);
            // Rows are rebound only when the adapter is notified, so after the playlist's current
            // index changes the bold moves only once the caller notifies.
            holder.title.setTypeface(null,
                    playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
            holder.description.setText(item.description);
            // GONE rather than INVISIBLE, so a row without a description takes no space for it.
            holder.description.setVisibility(
                    TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * An inner class, so each holder reaches the adapter's two listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being removed
            // or before a data change is laid out; the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
