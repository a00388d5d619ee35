/*
 * Shows a Playlist in a RecyclerView by reading each row straight from the Playlist it holds.
 * setPlaylist swaps that list and redraws every row. Each ViewHolder passes its tap and its
 * context-menu creation, together with its adapter position, to the two listeners given to the
 * constructor. Rows are inflated from the layout id passed in, and that layout must contain the
 * row_title and row_description views.
 */
package com.ralrera.rashed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the playlist's tracks, the current one in bold. A tap plays a track; a long press opens
 * the track's context menu, whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick( int position );
	}

	public interface ContextMenuListener
	{
		void onCreateContextMenu( ContextMenu menu, int position );
	}

	/**
	 * This is an inner, non-static class so that its handlers can reach the adapter's two
	 * listeners.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title, description;

		ViewHolder( View view )
		{
			super( view );
			title = ( TextView ) view.findViewById( R.id.row_title );
			description = ( TextView ) view.findViewById( R.id.row_description );
			view.setOnClickListener( this );
			view.setOnCreateContextMenuListener( this );
		}

		public void onClick( View v )
		{
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
			// removed or laid out, and the listener receives that value unchanged.
			itemClickListener.onItemClick( getAdapterPosition() );
		}

		public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
		{
			contextMenuListener.onCreateContextMenu( menu, getAdapterPosition() );
		}
	}

	private final LayoutInflater inflater;

	private final ItemClickListener itemClickListener;

	private final ContextMenuListener contextMenuListener;

	private Playlist playlist;

	private final int rowLayout;

	public PlaylistAdapter( Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout )
	{
		inflater = LayoutInflater.from( context );
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
		// The whole list is rebound because the new playlist may differ from the old one in size
		// and order.
		notifyDataSetChanged();
	}

	public AudioItem getItem( int position )
	{
		return playlist.getItem( position );
	}

	@Override
	public int getItemCount()
	{
		// The playlist must be non-null from construction on, because this and every bind
		// dereference it.
		return playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		// attachToRoot is false because RecyclerView adds the row itself. Passing parent still
		// lets the layout params of the row's root apply.
		return new ViewHolder( inflater.inflate( rowLayout, parent, false ) );
	}

	@Override
	public void onBindViewHolder( ViewHolder holder, int position )
	{
		AudioItem item = playlist.getItem( position );
		holder.title.setText( item.title );
		// The typeface is set on every bind, bold or normal, because a recycled holder keeps the
		// typeface of the row it showed before.
		holder.title.setTypeface( null, playlist.isCurrentIndex( position ) ? Typeface.BOLD : Typeface.NORMAL );
		holder.description.setText( item.description );
	}
}
