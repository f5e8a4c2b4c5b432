/*
 * Binds one track row and forwards its input. bind fills three text views and marks the row
 * activated when it shows the current track, hiding any view whose text is null or empty. A tap or
 * a context-menu request reads the adapter's listener at that moment and passes the row's adapter
 * position. So a listener set or cleared on the adapter after the row was built still applies.
 */
package com.zalvolor.kalilhusarymp3;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of a track list: its title, description and status; a tap goes to the list's item-click
 * listener and a long press builds the row's context menu through the list's context-menu listener,
 * both with the row's position.
 */
public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

	/** Implemented by screens that follow the player's state in their rows. */
	public interface PlayerStateListener {
	}

	/** Implemented by screens whose rows follow changes of the playlist. */
	public interface PlaylistChangeListener {
	}

	private final AudioListAdapter adapter;
	private final TextView titleView;
	private final TextView descriptionView;
	private final TextView statusView;

	public AudioViewHolder(View itemView, AudioListAdapter adapter) {
		super(itemView);
		this.adapter = adapter;
		// Any of the three views may be missing from the row layout; setText then skips it, since
		// findViewById returned null.
		titleView = (TextView) itemView.findViewById(R.id.row_title);
		descriptionView = (TextView) itemView.findViewById(R.id.row_description);
		statusView = (TextView) itemView.findViewById(R.id.row_status);
		itemView.setOnClickListener(this);
		itemView.setOnCreateContextMenuListener(this);
	}

	/** Shows an item; the current track of the list is marked as activated. */
	void bind(AudioItem item, boolean current, String status) {
		itemView.setActivated(current);
		setText(titleView, item != null ? item.title : null);
		setText(descriptionView, item != null ? item.description : null);
		setText(statusView, status);
	}

	private static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
			// A view with null or empty text is GONE rather than blank, so it takes no space in
			// the row.
			view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		if (adapter.itemClickListener != null) {
			adapter.itemClickListener.onItemClick(getAdapterPosition());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (adapter.contextMenuListener != null) {
			adapter.contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
