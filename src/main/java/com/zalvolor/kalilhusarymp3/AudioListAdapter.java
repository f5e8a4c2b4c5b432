/*
 * Binds playlist items to rows inflated from the given layout, marking the row at the playlist's
 * current index. When a session is set, each row also gets the status text for its item's uri.
 * Replacing the playlist or the session rebinds every row. Each holder receives the adapter itself
 * so it can reach the click and context menu listeners.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a playlist in a screen's RecyclerView, laid out with the screen's row layout; with a
 * session (the cache service) each row also shows its track's cache or play status.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioViewHolder> {

	/** A row was tapped. */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** A row's context menu is being built; its items carry the row position as item id. */
	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	/**
	 * Package-visible for AudioViewHolder, which receives this adapter.
	 */
	final ItemClickListener itemClickListener;
	final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;
	private PlaylistSession session;

	public AudioListAdapter(Context context, ItemClickListener itemClickListener,
					ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this(context, itemClickListener, contextMenuListener, playlist, null, rowLayoutRes);
	}

	public AudioListAdapter(Context context, ItemClickListener itemClickListener,
					ContextMenuListener contextMenuListener, Playlist playlist, AudioCacheService cacheService,
					int rowLayoutRes) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.session = cacheService;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setCacheService(AudioCacheService cacheService) {
		// The service is stored as the session, just as the six-argument constructor does.
		setSession(cacheService);
	}

	/** null while the screen holds no session (e.g. once it unbound the cache service). */
	public void setSession(PlaylistSession session) {
		this.session = session;
		notifyDataSetChanged();
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item at a position, or null for a position out of the list. */
	public AudioItem getItem(int position) {
		// Without a playlist every position gives null.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// No playlist means no rows, so onBindViewHolder only runs with a playlist set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
		return new AudioViewHolder(row, this);
	}

	@Override
	public void onBindViewHolder(AudioViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// The status text is null without a session or without an item, and the holder gets it
		// that way.
		holder.bind(item, playlist.getCurrentIndex() == position,
						session != null && item != null ? session.getStatus(item.uri).getDisplayText(context) : null);
	}
}
