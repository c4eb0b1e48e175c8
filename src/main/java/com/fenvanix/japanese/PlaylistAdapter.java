/*
 * Turns a shared Playlist into RecyclerView rows: the row count and each row's text come straight
 * from the playlist, so a screen that swaps in another list calls setPlaylist to rebind every row.
 * Each RowHolder passes taps and long presses to the screen's two listeners with its adapter
 * position, and the screen decides what they do. The playlist's current index and playbackState
 * choose the marker on one row only.
 */
package com.fenvanix.japanese;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a station's playlist. A row shows its item's title and description; the current row
 * is marked with the playlist's playback state (playing, paused or stopped). A tap calls the click
 * listener, a long press opens the row's context menu, which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void populateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null: getItemCount then reports 0, so no row is ever bound against it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A full rebind, since the new list may differ in size, items and current index.
		notifyDataSetChanged();
	}

	/** The AudioItem at the position, or null when there is none. */
	public Object getItem(int position)
	{
		// Guards both a missing list and a bad position, such as the -1 a row reports while it is
		// being removed.
		return (playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder row, int position)
	{
		AudioItem item = playlist.getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
		row.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);

		// Only the current row gets a marker; INVISIBLE, not GONE, keeps the marker's space so
		// every row lays out the same.
		if (playlist.isCurrentIndex(position))
		{
			row.state.setImageResource(getStateMarker(playlist.playbackState));
			row.state.setVisibility(View.VISIBLE);
		}
		else row.state.setVisibility(View.INVISIBLE);
	}

	private static int getStateMarker(AudioService.PlaybackState state)
	{
		switch (state)
		{
			// Preparing shares the play marker with Playing; Stopped and any other state fall
			// through to the stop marker.
			case Preparing:
			case Playing:
				return R.drawable.control_play;

			case Paused:
				return R.drawable.control_pause;

			default:
				return R.drawable.control_stop;
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final ImageView state;
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			state = (ImageView) row.findViewById(R.id.row_state);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition can be -1 (RecyclerView.NO_POSITION) while the row is being
			// rebound, so the listener must check it.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.populateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
