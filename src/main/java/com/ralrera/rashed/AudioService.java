/*
 * Plays the current track of a Playlist held by the service with one MediaPlayer at a time, driven
 * by the PLAY, PAUSE, STOP, NEXT and PREVIOUS start actions and the player's callbacks. A PLAY
 * naming a playlist the service does not hold records it as awaited and fires the request's load
 * PendingIntent; the playlist manager's static hook then posts the playlist to the main thread,
 * where play runs for the awaited index. Each track goes Preparing, then Playing once onPrepared
 * fires, and on completion the playlist advances; every state, track, text, seek and error change
 * is sent through LocalBroadcastManager.
 */
package com.ralrera.rashed;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer. Clients bind to it to read its state
 * and start it with the actions below; every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.ralrera.rashed.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ralrera.rashed.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ralrera.rashed.audio.action.STOP";
	private static final String ACTION_NEXT = "com.ralrera.rashed.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.ralrera.rashed.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.ralrera.rashed.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ralrera.rashed.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.ralrera.rashed.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralrera.rashed.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.ralrera.rashed.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.ralrera.rashed.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.ralrera.rashed.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.ralrera.rashed.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.ralrera.rashed.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralrera.rashed.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ralrera.rashed.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ralrera.rashed.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ralrera.rashed.broadcast.ERROR";

	/** The running service, which the static hooks of the playlist managers reach. */
	private static volatile AudioService running;

	/**
	 * Sent with every state broadcast; a PLAY without the extra keeps the previous value.
	 */
	public int playerType;
	private boolean sharedPlayback;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release; position, duration and seeking depend on
	 * it.
	 */
	private boolean prepared;
	private PlayerState state = PlayerState.Stopped;
	/** The playlist a PLAY named while it was not held, and the track to play once it arrives. */
	private String awaitedPlaylistId;
	private int awaitedTrackIndex;
	private LocalBroadcastManager broadcaster;

	/**
	 * A playlist manager loaded a playlist; called on its worker thread.
	 */
	public static void onPlaylistLoaded( final Playlist loaded )
	{
		// Posting to the main looper keeps all playlist and player changes on one thread, since
		// this is called from a manager's worker.
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = running;
				// A playlist nobody is waiting for, or one that arrives after the service was
				// destroyed, is dropped.
				if ( service != null && service.awaitedPlaylistId != null && service.awaitedPlaylistId.equals( loaded.id ) )
				{
					// Clearing the wait first means a second load of the same playlist does not
					// restart playback.
					service.awaitedPlaylistId = null;
					service.playlist = loaded;
					service.play( service.awaitedTrackIndex );
				}
			}
		} );
	}

	public static void onPlaylistExpanded( Playlist expanded )
	{
		onPlaylistLoaded( expanded );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance( this );
		running = this;
	}

	@Override
	public void onDestroy()
	{
		release();
		// A newer instance may already have replaced the reference, so only this one clears
		// itself.
		if ( running == this )
			running = null;
		super.onDestroy();
	}

	/**
	 * Clients bind with the START action; a binder that does not keep the service alive.
	 */
	@Override
	public IBinder onBind( Intent intent )
	{
		return new ServiceBinder<AudioService>( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A null intent matches no action and only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if ( ACTION_PLAY.equals( action ) )
		{
			playerType = intent.getIntExtra( EXTRA_PLAYER_TYPE, playerType );
			int index = intent.getIntExtra( EXTRA_TRACK_INDEX, -1 );
			String playlistId = intent.getStringExtra( EXTRA_PLAYLIST_ID );
			// A PLAY without a playlist id, or with the id of the held playlist, plays at once;
			// e.g. id "a" while "b" is held waits for "a" to load.
			if ( playlistId != null && ( playlist == null || !playlistId.equals( playlist.id ) ) )
			{
				// The playlist manager hands the playlist over through onPlaylistLoaded
				awaitedPlaylistId = playlistId;
				awaitedTrackIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra( EXTRA_PLAYLIST_LOAD_INTENT );
				try
				{
					// Without a load intent nothing is sent, and the wait lasts until some manager
					// reports that id.
					if ( loadIntent != null )
						loadIntent.send();
				}
				catch ( PendingIntent.CanceledException e )
				{
					e.printStackTrace();
				}
			}
			else
				play( index );
		}
		else if ( ACTION_PAUSE.equals( action ) )
		{
			// Pausing in any state but Playing, Preparing included, is ignored.
			if ( state == PlayerState.Playing )
			{
				player.pause();
				setState( PlayerState.Paused );
			}
		}
		else if ( ACTION_STOP.equals( action ) )
		{
			release();
			setState( PlayerState.Stopped );
		}
		else if ( ACTION_NEXT.equals( action ) && playlist != null )
		{
			playlist.advance( Playlist.AdvanceReason.MANUAL );
			playCurrent();
		}
		else if ( ACTION_PREVIOUS.equals( action ) && playlist != null )
		{
			playlist.previous();
			playCurrent();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at index, or the current track (else the first) for -1. A paused current
	 * track resumes.
	 */
	private void play( int index )
	{
		if ( playlist == null )
			return;

		if ( index == -1 )
			index = Math.max( playlist.getCurrentIndex(), 0 );

		// Resuming keeps the prepared player and its position instead of preparing the track
		// again.
		if ( state == PlayerState.Paused && playlist.isCurrentIndex( index ) )
		{
			player.start();
			setState( PlayerState.Playing );
			return;
		}

		playlist.setCurrentIndex( index );
		playCurrent();
	}

	private void playCurrent()
	{
		// Only one MediaPlayer exists at a time: the previous one is released before the next is
		// built.
		release();
		broadcast( new Intent( BROADCAST_NOW_PLAYING_TEXT_CHANGED ).putExtra( EXTRA_NOW_PLAYING_TEXT, getNowPlayingText() ) );
		// The text and track-changed broadcasts go out even when there is no item, so clients see
		// the no_track text.
		broadcast( new Intent( BROADCAST_TRACK_CHANGED ) );

		AudioItem item = getCurrentItem();
		if ( item == null )
		{
			setState( PlayerState.Stopped );
			return;
		}

		player = new MediaPlayer();
		player.setOnPreparedListener( this );
		player.setOnCompletionListener( this );
		player.setOnErrorListener( this );
		try
		{
			if ( item.isAsset() )
			{
				// Assets are read through a descriptor with the offset and length of the packaged
				// file; closing it right after setDataSource is allowed because the player keeps
				// its own reference.
				AssetFileDescriptor fd = getAssets().openFd( item.location );
				player.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
				fd.close();
			}
			else
				player.setDataSource( item.uri );
			// The state goes to Preparing before prepareAsync, whose result arrives in onPrepared
			// or onError.
			setState( PlayerState.Preparing );
			player.prepareAsync();
		}
		catch ( IOException e )
		{
			fail();
		}
	}

	private void fail()
	{
		// The error broadcast is sent before the release and the Stopped state, with the current
		// track's text in the message.
		broadcast( new Intent( BROADCAST_ERROR ).putExtra( EXTRA_ERROR_MESSAGE, getString( R.string.unable_to_play, getNowPlayingText() ) ) );
		release();
		setState( PlayerState.Stopped );
	}

	private void release()
	{
		// Reset even without a player, so the position and duration getters return -1 until the
		// next onPrepared.
		prepared = false;
		if ( player != null )
		{
			player.release();
			player = null;
		}
	}

	private void setState( PlayerState newState )
	{
		// A repeated state sends no broadcast.
		if ( state == newState )
			return;

		state = newState;
		broadcast( new Intent( BROADCAST_STATE_CHANGED ).putExtra( EXTRA_STATE, state.name() ).putExtra( EXTRA_PLAYER_TYPE, playerType ) );
	}

	private void broadcast( Intent intent )
	{
		// LocalBroadcastManager matches only filters that list every category of the intent, so
		// receivers must add CATEGORY_DEFAULT.
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcaster.sendBroadcast( intent );
	}

	@Override
	public void onPrepared( MediaPlayer mp )
	{
		prepared = true;
		mp.start();
		setState( PlayerState.Playing );
	}

	/**
	 * A track ended: the next one follows by the playlist's repeat and shuffle modes.
	 */
	@Override
	public void onCompletion( MediaPlayer mp )
	{
		// If advancing leaves no current item, playCurrent ends in Stopped.
		playlist.advance( Playlist.AdvanceReason.TRACK_ENDED );
		playCurrent();
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// and advance the playlist.
		return true;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
	}

	public void setSharedPlayback( boolean sharedPlayback )
	{
		this.sharedPlayback = sharedPlayback;
	}

	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/**
	 * The current track's title, its URI when it has none, or no_track.
	 */
	public String getNowPlayingText()
	{
		AudioItem item = getCurrentItem();
		if ( item == null )
			return getString( R.string.no_track );
		return !TextUtils.isEmpty( item.title ) ? item.title : item.uri;
	}

	public PlayerState getPlayerState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isStreaming()
	{
		AudioItem item = getCurrentItem();
		return item != null && item.isUrl();
	}

	/** In ms; -1 until prepared. */
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 until prepared. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo( int ms )
	{
		if ( !prepared )
			return;

		player.seekTo( ms );
		// The broadcast carries the requested ms, not the position the player lands on.
		broadcast( new Intent( BROADCAST_POSITION_CHANGED ).putExtra( EXTRA_SEEK_POSITION, ms ) );
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode( Playlist.RepeatMode repeatMode )
	{
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		// The action strings are private; clients get them here to build start intents, as the
		// player screen does for PLAY.
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
