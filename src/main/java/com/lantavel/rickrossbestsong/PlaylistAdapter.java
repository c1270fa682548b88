/*
 * The adapter reads the tracks and the current index straight from the Playlist it holds, and
 * keeps no selection state of its own, so a screen that swaps playlists calls setPlaylist to
 * redraw every row. Each RowHolder is inflated from the layout given to the constructor. It passes
 * its adapter position to one of the two listeners. A null playlist shows as an empty list,
 * because getItemCount then returns 0.
 */
package com.lantavel.rickrossbestsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout a screen names, with the current track marked. A tap
 * on a row selects its track; a long press opens the row's context menu, which the screen fills and
 * whose items reach its onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemSelectListener {
		void onItemSelected(int index);
	}

	public interface ItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final ItemSelectListener selectListener;
	private final ItemContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	/**
	 * The context is not kept; rows inflate from the parent's context instead.
	 */
	public PlaylistAdapter(Context context, ItemSelectListener selectListener, ItemContextListener contextListener, Playlist playlist, int rowLayout) {
		this.selectListener = selectListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this call the list would go on drawing the old playlist's rows and count.
		notifyDataSetChanged();
	}

	/** Null when there is no such track. */
	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The position is always below getItemCount, which reads the same playlist.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// An empty or null description is set to GONE so that its space is freed: "" gives GONE,
		// while "Live" gives VISIBLE.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the marker's space, so rows with and without it line
		// up.
		holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View playing;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			playing = row.findViewById(R.id.row_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition gives the row's position at the time of the tap, not when it was
			// bound, and can be RecyclerView.NO_POSITION (-1) while a layout is pending.
			selectListener.onItemSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The index is passed along because the menu itself carries no position.
			contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
