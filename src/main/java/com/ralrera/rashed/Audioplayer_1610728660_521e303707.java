package com.ralrera.rashed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * The second audio screen: it lists its playlist from its own playlist manager, plays a tapped
 * track through the bound AudioService, and shows a track's details from a long press. The steps
 * of a details lookup are the nested classes StreamInfoListener, TagsListener, DetailsFallback and
 * LookupFailure.
 */
public class Audioplayer_1610728660_521e303707 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static final String PLAYLIST_FILE = "Audioplayer_1610728660_521e303707_playlist.json";

	private static final int DIALOG_DETAILS = 2;

	private static final int DIALOG_GETTING_DETAILS = 3;

	/**
	 * How long a lookup may take before its details are shown without tags.
	 */
	private static final int DETAILS_TIMEOUT_MILLIS = 5000;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private RecyclerView recyclerView;

	private Playlist playlist;

	private AudioService audioService;

	private LocalBroadcastManager localBroadcastManager;

	private final PlaylistManagerReceiver playlistReceiver = new PlaylistManagerReceiver();

	private final Handler handler = new Handler();

	/**
	 * The running lookup: its item, its task and its pending fallback (DetailsFallback).
	 */
	private AudioItem detailItem;
	private AsyncTask<?, ?, ?> detailTask;
	private Runnable detailFallback;

	/**
	 * The root of DIALOG_DETAILS, a ScrollView; null until the dialog is first created.
	 */
	private View detailView;

	String lastErrorMessage;
	String detailTitle;
	String detailArtist;
	String detailAlbum;
	String detailGenre;
	String detailComment;
	String detailLocation;
	/**
	 * Set before showDialog, because onPrepareDialog fills DIALOG_DETAILS only while this flag is
	 * true.
	 */
	boolean detailsRequested;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			audioService = ( AudioService ) ( ( ServiceBinder ) service ).reference.get();
		}

		public final void onServiceDisconnected( ComponentName name )
		{
			audioService = null;
		}
	};

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audioplayer_1610728660_521e303707_activity_title );

		recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
		recyclerView.setLayoutManager( new LinearLayoutManager( this ) );
	}

	/**
	 * Each start asks the playlist manager for the saved playlist; its reply arrives through
	 * PlaylistManagerReceiver, which is registered until the screen stops.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		bindService( new Intent( "com.ralrera.rashed.audio.action.START", null, this, AudioService.class ), playerConnection, Context.BIND_AUTO_CREATE );

		IntentFilter filter = new IntentFilter( Audioplayer_1610728660_521e303707_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
		filter.addAction( Audioplayer_1610728660_521e303707_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
		filter.addAction( Audioplayer_1610728660_521e303707_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		localBroadcastManager.registerReceiver( playlistReceiver, filter );

		startService( Audioplayer_1610728660_521e303707_PlaylistManager.createLoadIntent( this, PLAYLIST_FILE ) );
	}

	@Override
	public void onStop()
	{
		super.onStop();

		unbindService( playerConnection );
		audioService = null;

		localBroadcastManager.unregisterReceiver( playlistReceiver );
	}

	@Override
	public void onDestroy()
	{
		// A running lookup and its fallback end with the screen.
		cancelFallback();
		clearLookup();

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected void onToolbarSwatchReady( int defaultForegroundColor, int primaryColor )
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audioplayer_1610728660_521e303707_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onItemClick( int position )
	{
		if ( playlist == null || audioService == null )
			return;

		playlist.setCurrentIndex( position );
		recyclerView.getAdapter().notifyDataSetChanged();

		audioService.setPlaylist( playlist );
		audioService.playerType = 0;
		audioService.setSharedPlayback( false );

		Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
		intent.putExtra( "com.ralrera.rashed.extra.TRACK_INDEX", position );
		startService( intent );
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, int position )
	{
		if ( playlist == null || !playlist.isValidIndex( position ) )
			return;

		menu.setHeaderTitle( playlist.getItem( position ).title );
		menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The one item, track details: group 6, with the track position as its id
		if ( item.getGroupId() != 6 || playlist == null )
			return super.onContextItemSelected( item );

		detailItem = playlist.getItem( item.getItemId() );
		showDialog( DIALOG_GETTING_DETAILS );
		return true;
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		switch ( id )
		{
			case DIALOG_GETTING_DETAILS:
			{
				// Not cancelable: the fallback ends every lookup.
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setCancelable( false );
				break;
			}

			case DIALOG_DETAILS:
				detailView = LayoutInflater.from( this ).inflate( R.layout.audio_track_details, null );
				dialog = new AlertDialog.Builder( this ).setCancelable( true ).setView( detailView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public final void onClick( DialogInterface dialog, int which )
					{
						detailsRequested = false;
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public final void onCancel( DialogInterface dialog )
					{
						detailsRequested = false;
					}
				} ).create();
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			case DIALOG_DETAILS:
				if ( !detailsRequested )
					break;

				showDetail( R.id.detail_title, R.string.detail_title, detailTitle );
				showDetail( R.id.detail_artist, R.string.detail_artist, detailArtist );
				showDetail( R.id.detail_album, R.string.detail_album, detailAlbum );
				showDetail( R.id.detail_genre, R.string.detail_genre, detailGenre );
				showDetail( R.id.detail_comment, R.string.detail_comment, detailComment );
				showDetail( R.id.detail_location, R.string.detail_location, detailLocation );
				break;

			case DIALOG_GETTING_DETAILS:
			{
				// The lookup starts each time this dialog is prepared: a live stream's status page
				// answers StreamInfoListener, any other track's tags go to TagsListener. Without an
				// item (the dialog came back with a recreated screen) no lookup can start.
				AudioItem item = detailItem;
				if ( item == null )
				{
					handler.post( new LookupFailure( this ) );
					break;
				}

				if ( item.trackType.isLiveStream() )
				{
					UrlInfoTask task = new UrlInfoTask( new StreamInfoListener( this, item ) );
					detailTask = task;
					task.execute( item.uri );
				}
				else
				{
					TrackTagsTask task = new TrackTagsTask( new TagsListener( this, item ) );
					detailTask = task;
					task.execute( item );
				}

				detailFallback = new DetailsFallback( this, item );
				handler.postDelayed( detailFallback, DETAILS_TIMEOUT_MILLIS );
				break;
			}
		}
	}

	/**
	 * Shows the text only when the value is non-null and non-empty.
	 */
	private void showDetail( int viewId, int formatId, String value )
	{
		TextView textView = ( TextView ) detailView.findViewById( viewId );
		textView.setText( getString( formatId, value ) );
		textView.setVisibility( value != null && value.length() > 0 ? View.VISIBLE : View.GONE );
	}

	/**
	 * Shows a resolved live stream as details, as the launcher screen's showTrackInfo does: the
	 * current song after the title, and the server's figures as the comment. StreamInfoListener calls
	 * it on the main thread.
	 */
	private void showStreamDetails( AudioItem item, ResolvedTrack track )
	{
		removeDialog( DIALOG_GETTING_DETAILS );
		clearLookup();

		String eol = System.getProperty( "line.separator" );
		detailTitle = track.getTitle().length() > 0 ? item.title + eol + eol + track.getTitle() : item.title;
		detailArtist = "";
		detailAlbum = "";
		detailGenre = "";
		detailComment = getString( track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + eol +
				getString( R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners ) + eol +
				getString( R.string.metadata_peak_listeners, track.peakListeners ) + eol +
				getString( R.string.metadata_max_listeners, track.maxListeners ) + eol +
				getString( R.string.metadata_bitrate, track.bitrate );
		detailLocation = item.location;
		resetDetailScroll();
		detailsRequested = true;
		cancelFallback();
		showDialog( DIALOG_DETAILS );
	}

	/**
	 * Ends the running lookup; a task still running makes no callback.
	 */
	private void clearLookup()
	{
		if ( detailTask != null )
			detailTask.cancel( true );
		detailTask = null;
		detailItem = null;
	}

	private void resetDetailScroll()
	{
		if ( detailView != null )
			detailView.scrollTo( 0, 0 );
	}

	private void cancelFallback()
	{
		handler.removeCallbacks( detailFallback );
		detailFallback = null;
	}

	/**
	 * A lookup that fails ends with the toast of LookupFailure instead of its fallback.
	 */
	private void failLookup()
	{
		cancelFallback();
		clearLookup();
		handler.post( new LookupFailure( this ) );
	}

	/**
	 * Passes the resolved track for the captured item to the activity.
	 */
	static final class StreamInfoListener implements UrlInfoTask.ResolveListener
	{
		final Audioplayer_1610728660_521e303707 activity;
		final AudioItem item;

		StreamInfoListener( Audioplayer_1610728660_521e303707 activity, AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResolved( ResolvedTrack track )
		{
			activity.showStreamDetails( item, track );
		}

		@Override
		public final void onResolveError( String message, int code )
		{
			// Only error codes -3 and -1 keep their message
			if ( code == -3 || code == -1 )
			{
				activity.lastErrorMessage = message;
			}
		}
	}

	/**
	 * When track info arrives, fills the detail fields for the captured item and replaces the
	 * progress dialog with the details dialog.
	 */
	static final class TagsListener implements TrackInfoListener
	{
		final Audioplayer_1610728660_521e303707 activity;
		final AudioItem item;

		TagsListener( Audioplayer_1610728660_521e303707 activity, AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfoReceived( TrackInfo trackInfo )
		{
			activity.removeDialog( DIALOG_GETTING_DETAILS );
			activity.clearLookup();
			activity.detailTitle = item.title;
			// A null trackInfo still opens the details dialog, with artist, album and genre left
			// blank.
			if ( trackInfo != null )
			{
				activity.detailArtist = trackInfo.artist;
				activity.detailAlbum = trackInfo.album;
				activity.detailGenre = trackInfo.genre;
			}
			else
			{
				activity.detailArtist = "";
				activity.detailAlbum = "";
				activity.detailGenre = "";
			}
			activity.detailComment = "";
			activity.detailLocation = item.location;
			activity.resetDetailScroll();
			activity.detailsRequested = true;
			activity.cancelFallback();
			activity.showDialog( DIALOG_DETAILS );
		}
	}

	/**
	 * Gives the same result as a null trackInfo in TagsListener, but cancelFallback runs here before
	 * the fields are filled rather than after.
	 */
	static final class DetailsFallback implements Runnable
	{
		final Audioplayer_1610728660_521e303707 activity;
		final AudioItem item;

		DetailsFallback( Audioplayer_1610728660_521e303707 activity, AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			activity.removeDialog( DIALOG_GETTING_DETAILS );
			activity.clearLookup();
			activity.cancelFallback();
			activity.detailTitle = item.title;
			activity.detailArtist = "";
			activity.detailAlbum = "";
			activity.detailGenre = "";
			activity.detailComment = "";
			activity.detailLocation = item.location;
			activity.resetDetailScroll();
			activity.detailsRequested = true;
			activity.showDialog( DIALOG_DETAILS );
		}
	}

	/**
	 * Closes the progress dialog and shows a toast.
	 */
	static final class LookupFailure implements Runnable
	{
		final Audioplayer_1610728660_521e303707 activity;

		LookupFailure( Audioplayer_1610728660_521e303707 activity )
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog( DIALOG_GETTING_DETAILS );
			Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Reads a track's artist, album and genre in the background: a TrackInfo, or null when it has
	 * none of them. A track that cannot be read fails the lookup.
	 */
	class TrackTagsTask extends AsyncTask<AudioItem, Void, TrackInfo>
	{
		private final TrackInfoListener listener;

		private boolean failed;

		TrackTagsTask( TrackInfoListener listener )
		{
			this.listener = listener;
		}

		@Override
		protected TrackInfo doInBackground( AudioItem... params )
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				AudioItem item = params[0];
				if ( item.isAsset() )
				{
					AssetFileDescriptor fd = getAssets().openFd( item.location );
					retriever.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
					fd.close();
				}
				else
					retriever.setDataSource( item.uri, new HashMap<String, String>() );

				TrackInfo trackInfo = new TrackInfo();
				trackInfo.artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
				trackInfo.album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM );
				trackInfo.genre = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_GENRE );
				retriever.release();
				return trackInfo.artist != null || trackInfo.album != null || trackInfo.genre != null ? trackInfo : null;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				failed = true;
				return null;
			}
		}

		@Override
		protected void onPostExecute( TrackInfo trackInfo )
		{
			if ( failed )
				failLookup();
			else
				listener.onTrackInfoReceived( trackInfo );
		}
	}

	/**
	 * Shows the manager's playlist once it is loaded or expanded. When no saved playlist could be
	 * loaded, it hands the manager a base playlist to expand from this screen's arrays and save,
	 * so the next start loads the file.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( Audioplayer_1610728660_521e303707_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals( action ) )
			{
				Audioplayer_1610728660_521e303707_PlaylistManager.setSharedPlaylist( new Playlist.PlaylistExpander( "Audioplayer_1610728660_521e303707/playlist_0",
						getString( R.string.Audioplayer_1610728660_521e303707_activity_title ) ).build() );

				Intent expand = new Intent( Audioplayer_1610728660_521e303707_PlaylistManager.ACTION_EXPAND, null, context, Audioplayer_1610728660_521e303707_PlaylistManager.class );
				expand.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1610728660_521e303707_track_files );
				expand.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1610728660_521e303707_track_titles );
				expand.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1610728660_521e303707_track_descriptions );
				expand.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1610728660_521e303707_track_types );
				expand.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE );
				expand.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true );
				startService( expand );
			}
			else
			{
				playlist = Audioplayer_1610728660_521e303707_PlaylistManager.getSharedPlaylist();
				recyclerView.setAdapter( new PlaylistAdapter( Audioplayer_1610728660_521e303707.this, Audioplayer_1610728660_521e303707.this, Audioplayer_1610728660_521e303707.this, playlist,
						R.layout.audio_list_row_audioplayer_1608318203_29bc8481da ) );
			}
		}
	}
}
