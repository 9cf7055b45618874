/*
 * Binds a Playlist to a RecyclerView: the row count and titles come straight from the playlist,
 * and only the current row shows a badge for playlist.playerState. Click and context-menu
 * listeners are attached once per holder in onCreateViewHolder and read the holder's adapter
 * position when they fire, so a recycled holder reports the row it shows now. setPlaylist swaps
 * the data and redraws every row; a change in the current index or player state shows only after
 * the adapter is notified.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, built from the row layout it is given (row_title and
 * row_state). The current row (playlist.currentIndex()) shows the player state of
 * playlist.playerState as a word on a coloured badge. A tap and a long press are handed to the
 * screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnContextMenuCreateListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		RowHolder(View row) {
			super(row);
			// Either view may be missing from the row layout, and onBindViewHolder checks both for
			// null.
			title = (TextView) row.findViewById(R.id.row_title);
			state = (TextView) row.findViewById(R.id.row_state);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnContextMenuCreateListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuCreateListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		// Bounds are checked here as well, so a null playlist also gives null.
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
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// getAdapterPosition can be NO_POSITION (-1) while the layout updates; the
					// listener receives it unchanged.
					clickListener.onItemClick(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (contextMenuListener != null) {
					contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (holder.title != null) {
			// A missing item clears the title, so a recycled row does not keep its old text.
			holder.title.setText(item != null ? item.title : null);
		}
		if (holder.state == null) {
			return;
		}
		// Holders are recycled, so every non-current row must hide the badge explicitly.
		if (playlist == null || playlist.currentIndex() != position) {
			holder.state.setVisibility(View.GONE);
			return;
		}
		int word;
		int badge;
		AudioService.PlaybackState state = playlist.playerState;
		if (state == AudioService.PlaybackState.Playing) {
			word = R.string.row_playing;
			badge = R.drawable.row_state_playing;
		} else if (state == AudioService.PlaybackState.Paused) {
			word = R.string.row_paused;
			badge = R.drawable.row_state_paused;
		} else if (state == AudioService.PlaybackState.Preparing) {
			word = R.string.row_loading;
			badge = R.drawable.row_state_loading;
		} else {
			// Stopped and any other state show the plain current badge.
			word = R.string.row_current;
			badge = R.drawable.row_state_current;
		}
		holder.state.setText(word);
		holder.state.setBackgroundResource(badge);
		holder.state.setVisibility(View.VISIBLE);
	}
}
