/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, seek and mode commands to a bound AudioService, mostly
 * by starting it with action intents. A second binding to AudioCacheService handles downloads and
 * cache state, and each cache connection starts a SyncCacheTask that reconciles cache entries with
 * the playlist and player. Expandable playlists are loaded, expanded and saved by a separate
 * playlist manager service, which reports back through local broadcasts to
 * PlaylistManagerReceiver; player changes arrive the same way at AudioServiceReceiver. onStart
 * sets up the bindings and receivers and onStop releases them, so service-dependent code checks
 * for null.
 */
package com.ralrera.rashed;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1608318203_29bc8481da extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means the app name resource has not been looked up yet. onCreate resolves it once through
	 * AppInfo, and both share paths pass it to AppInfo.getAppName for their fallback text.
	 */
	int appNameResId = -1;

	private static boolean initialized = true;

	/**
	 * Static, so every instance shares it. isParentReachable asks it whether the parent named
	 * "material" can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Kind of ringtone request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm,
	 * -1 none. The same number is used as the runtime permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private int pendingType = -1;

	/**
	 * Playlist index of the track that pendingType applies to, -1 when nothing is waiting. It is
	 * always set and cleared together with pendingType.
	 */
	private int pendingPosition = -1;

	private int swatchColor;

	/**
	 * Control tint colors, a translucent white until applyThemeColors replaces them from the
	 * toolbar swatch or theme. The mode indicators use secondaryColor when a mode is off and
	 * primaryColor when it is on.
	 */
	private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

	/**
	 * Last text passed to setTrackTitle. It is kept even while no title view is cached, so it can
	 * be saved with the instance state and compared against the no-track string by the receivers.
	 */
	private String statusText;

	/**
	 * serviceStarting is set when bindService is called and stays set until onStop. onStart checks
	 * both flags so it does not bind twice, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false, serviceStarting = false;

	/**
	 * The same pair of flags for the cache-service binding, with the same rules.
	 */
	private boolean cacheBound;
	private boolean cacheStarting;

	private StreamType streamType = StreamType.STREAM;

	/**
	 * These four switches decide which sound and share entries the context menu offers and whether
	 * a chosen entry is acted on. They start true and nothing here changes them.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * When true, the share menu item is pinned to the action bar with its icon. Otherwise the
	 * share item is removed from the menu.
	 */
	private boolean shareInActionBar = true;

	/**
	 * Flipped by each blinker tick. The next tick shows the current-time label if the value is
	 * true and hides it if false, which makes the time flash while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * When set and nothing is queued for auto-play, a service connection or list refresh plays
	 * track 0 and then clears the flag. onCreate starts it as false.
	 */
	private boolean reloadPending;

	/**
	 * Set when the framework asks to retain a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's playlist. It is null until it is built or loaded. It may be replaced by the
	 * service's shared instance when the two match, or by the playlist the manager returns, so
	 * most handlers check it for null first.
	 */
	private Playlist playlist;

	/**
	 * Taken from the binder in playerConnection. It is null before the first connection and after
	 * onDestroy, and may also be null if the binder's reference was cleared.
	 */
	private AudioService audioService;

	/**
	 * Cache service from cacheConnection. onStop clears it when unbinding, so cache actions fall
	 * back to intents while it is null.
	 */
	private AudioCacheService audioCacheService;

	private TrackInfoLoader trackInfoLoader;

	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;

	/**
	 * Created on the main thread, so runnables posted from the info-task callbacks and fallbacks
	 * run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Looked up again by refreshPlaybackUi and resetSeekBar. onStop nulls it, which also stops
	 * progressUpdater from rescheduling itself.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private TextView totalTimeView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View trackInfoView;

	/**
	 * The refresh menu item. It is null before the menu is built or when the playlist has no
	 * refresh action; while it is null, startRefreshAnimation only records startProgressWhenReady.
	 */
	private MenuItem refreshItem;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Records a refresh animation that was asked for before refreshItem existed, so that
	 * onCreateOptionsMenu can start it once the item is found. It is saved in the instance state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True when the track arrays contain expandable tracks. Such playlists are loaded, expanded
	 * and saved through the playlist manager instead of being built directly in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Vertical scroll offset of the track info dialog's scroll view. It is saved while the dialog
	 * shows and reapplied after layout, so a recreated dialog returns to the same place.
	 */
	int trackInfoScrollY;

	/**
	 * Section texts for the track info dialog. onPrepareDialog hides the heading, divider line and
	 * text of any section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. A non-null value survives recreation as a Parcelable and
	 * makes onCreate treat the restore as track info in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Info task that is running. It is cancelled by the progress dialog's cancel handler and by
	 * onDestroy.
	 */
	InfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info came back empty. isNewBadHtml compares against it so
	 * that stream is not fetched again; it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment showTrackInfo opens the info dialog until its OK or cancel handler
	 * runs. It is saved so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioServiceReceiver audioReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Display rotation captured in onCreate; it stays -1 when there is no default display.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
	 * once the service connects or the list refreshes, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Started on every cache-service connection and cancelled in onStop.
	 */
	private SyncCacheTask syncTask;

	/**
	 * Sets the chosen sound type at once when external-storage write permission is held; otherwise
	 * it asks for that permission first. type and position are stored before asking because the
	 * answer arrives later in onRequestPermissionsResult, with type as the request code. For
	 * example, type 2 at position 5 without permission sends request code 2, and a grant then sets
	 * track 5 as the notification sound.
	 */
	private void requestAudioPermission( int type, int position )
	{
		pendingType = type;
		pendingPosition = position;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// When the system says a rationale should be shown, the explanation dialog comes first
			// and only OK sends the request. Cancel, back or an outside touch clear the pending
			// request instead.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audioplayer_1608318203_29bc8481da.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default: // Cancel
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public final void onCancel( DialogInterface dialog )
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				} );
			else
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );

			// Returns with the pending values still set, because the permission callback reads
			// them.
			return;
		}

		// Permission is already held, so the request is handled directly. A type outside 1 to 3
		// does nothing, but the pending request is still cleared below.
		switch ( type )
		{
			case 1:
				setRingtone( position, RingtoneManager.TYPE_RINGTONE );
				break;

			case 2:
				setRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case 3:
				setRingtone( position, RingtoneManager.TYPE_ALARM );
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Needed when the app may not modify system settings. OK opens the system screen for this
	 * package; onActivityResult then checks canWriteSettings and, if it now passes, resumes
	 * through requestAudioPermission with the stored type and position.
	 */
	private void requestWriteSettingsPermission( int type, int position )
	{
		pendingType = type;
		pendingPosition = position;

		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
		{
			public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
						intent.setData( Uri.parse( "package:com.ralrera.rashed" ) );
						// Request code 50 is the one onActivityResult matches to resume the
						// pending sound request.
						startActivityForResult( intent, 50 );
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default: // Cancel
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public final void onCancel( DialogInterface dialog )
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		} );
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. Back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			// The binder only holds a reference to the service, which may be empty, so
			// audioService can still be null here. Every later step checks it.
			audioService = ( AudioService ) ( ( ServiceBinder ) service ).reference.get();
			serviceBound = true;

			// The controls are redrawn as soon as the service is known. If the service is already
			// paused on this playlist, the time label starts blinking.
			refreshPlaybackUi();

			if ( audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
				startBlinking();

			if ( playlist != null && audioService != null )
			{
				Playlist sharedPlaylist = audioService.getPlaylist();
				if ( sharedPlaylist != null && sharedPlaylist.size() != 0 )
				{
					// The service already has a playlist; adopt it if it is ours
					if ( playlist.matches( sharedPlaylist ) )
					{
						// Both sides now hold the same Playlist object, so index and mode changes
						// made here are visible to the service. The adapter is pointed at that
						// shared instance.
						playlist = sharedPlaylist;
						audioService.playerType = 0;
						audioService.setSharedPlayback( false );

						PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( sharedPlaylist );
					}
				}
				else
				{
					// Play queue is empty or missing; use the one from the activity
					audioService.setPlaylist( playlist );
					audioService.playerType = 0;
					audioService.setSharedPlayback( false );
				}

				// A track asked for by the launching intent takes priority over a pending reload.
				// Both markers are consumed here so neither fires again on a later connection.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					reloadPending = false;
				}
				else if ( reloadPending )
				{
					playTrack( 0 );
					reloadPending = false;
				}
			}

			// Mode indicators are redrawn now that the service is known, since the mode getters
			// can fall back to the playlist or service.
			updateModeIndicators();
		}

		// Only the bound flag drops here. serviceStarting stays set from onStart, so onStop still
		// unbinds this connection.
		public final void onServiceDisconnected( ComponentName name )
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			// The cache service is taken from the binder the same way as the player service.
			audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).reference.get();

			cacheBound = true;

			// Selects the shared "audio_cache.dat" file, then passes this screen's own cache file
			// name to mergeAndDelete, before the sync task reads any entries.
			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Audioplayer_1608318203_29bc8481da_cache.dat" );

			// owner is set before execute so that doInBackground can read this activity's playlist
			// and services.
			syncTask = new SyncCacheTask();
			syncTask.owner = Audioplayer_1608318203_29bc8481da.this;
			syncTask.execute();
		}

		public final void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			// Dropping the cache connection also clears trackInfoLoader. audioCacheService itself
			// is only cleared in onStop.
			trackInfoLoader = null;
		}
	};

	/**
	 * Each blinker tick flips the visibility of the current-time label. startBlinking and
	 * stopBlinking drive it, and stopBlinking leaves the label visible.
	 */
	private Blinker blinker = new Blinker( new Runnable()
	{
		public final void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Copies the player's position into the seek bar and the time label, then schedules itself
	 * again one second later while the service reports playing. It stops by itself once playback
	 * stops or onStop clears seekBar. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			int time;

			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					time = audioService.getCurrentPosition();
					if ( time != -1 )
					{
						seekBar.setProgress( time );
						setCurrentTime( TimeFormatter.format( time ) );
					}
					else
					{
						seekBar.setProgress( time );
						setCurrentTime( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( this, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Binds the player service with a START action and player type 0, binds the cache service, and
	 * registers three local receivers. Each step runs only when it is not already bound or
	 * registered, and onStop undoes all of them. The stream type is read again on every start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getStreamType( this );

		if ( !serviceBound && !serviceStarting )
		{
			serviceStarting = true;
			Intent i = new Intent( "com.ralrera.rashed.audio.action.START", null, this, AudioService.class );
			i.putExtra( "com.ralrera.rashed.extra.PLAYER_TYPE", 0 );
			bindService( i, playerConnection, Context.BIND_AUTO_CREATE );
		}

		if ( !cacheBound && !cacheStarting )
		{
			cacheStarting = true;
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// The receiver is registered on LocalBroadcastManager, so it only gets in-process
		// broadcasts with these five actions. A null field means the receiver is not registered.
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ralrera.rashed.broadcast.STATE_CHANGED" );
			filter.addAction( "com.ralrera.rashed.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.ralrera.rashed.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.ralrera.rashed.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.ralrera.rashed.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				localBroadcastManager.registerReceiver( audioReceiver, filter );
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ralrera.rashed.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.ralrera.rashed.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
		}

		// Draws the controls from whatever service reference is held right now; the connection
		// callback draws them again once binding completes.
		refreshPlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list scroll position and current track on every pause, and clears
	 * retainingInstance.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists go through the playlist manager. An EXPANDED status runs the
		// expansion again. A SAVED status reloads the file with a maximum age of one day.
		if ( playlistExpandable )
		{
			AdHelper.reset();

			PlaylistStatus status = Audioplayer_1608318203_29bc8481da_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
				startPlaylistExpand();
			else if ( status == PlaylistStatus.SAVED )
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
		}
	}

	/**
	 * Saves an expandable playlist unless the manager reports it is already saving or expanding.
	 * Then it cancels the cache sync, unbinds both services, unregisters all three receivers and
	 * stops the refresh spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if ( playlistExpandable && !Audioplayer_1608318203_29bc8481da_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		if ( syncTask != null )
		{
			syncTask.cancel( true );
			syncTask = null;
		}

		// A binding still connecting, or one whose service disconnected, is unbound too.
		if ( serviceBound || serviceStarting )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceStarting = false;
		}

		if ( cacheBound || cacheStarting )
		{
			unbindService( cacheConnection );
			cacheBound = false;
			cacheStarting = false;
			audioCacheService = null;
		}

		if ( audioReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Nulling the cached views makes setTrackTitle look the title view up again, and makes
		// progressUpdater stop rescheduling itself.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any info fetch still running and clears the item and service references before
		// the base class tears down.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * A defaultForegroundColor of -1 means no swatch color, and the controls background keeps its
	 * color. Theme colors are applied in either case; a primaryColor of -1 makes applyThemeColors
	 * read the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int defaultForegroundColor, int primaryColor )
	{
		if ( defaultForegroundColor != -1 )
		{
			swatchColor = defaultForegroundColor;

			LinearLayout musicControls = ( LinearLayout ) findViewById( R.id.music_controls );
			if ( musicControls != null )
				musicControls.setBackgroundColor( swatchColor );
		}
		applyThemeColors( primaryColor );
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

	/**
	 * Works out the primary and secondary text colors and tints the controls. For -1, the toolbar
	 * theme's primary text color is used; with no toolbar theme, the previous field value stays,
	 * which starts as 0xdfffffff. Secondary defaults to primary and is then replaced by the
	 * theme's secondary color when a theme exists.
	 */
	private void applyThemeColors( int primaryColor )
	{
		// Get the primary text color as passed to us, or from the toolbar theme
		if ( primaryColor == -1 )
		{
			int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( theme != 0 )
			{
				primaryColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemeStyle( this, theme ) );
				this.primaryColor = primaryColor;
			}
		}
		else
			this.primaryColor = primaryColor;

		// Default secondary text color to primary
		secondaryColor = this.primaryColor;

		// Get the theme secondary text color
		int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( theme != 0 )
			secondaryColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemeStyle( this, theme ), this.primaryColor );

		// Play, pause, prev and next and both time labels use primaryColor; shuffle and repeat use
		// secondaryColor until the mode indicators tint them again.
		ImageView play = ( ImageView ) findViewById( R.id.play );
		if ( play != null )
			play.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );

		ImageView pause = ( ImageView ) findViewById( R.id.pause );
		if ( pause != null )
			pause.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );

		TextView title = ( TextView ) findViewById( R.id.track_title );
		if ( title != null )
			title.setTextColor( this.primaryColor );

		TextView time_current = ( TextView ) findViewById( R.id.time_current );
		if ( time_current != null )
			time_current.setTextColor( this.primaryColor );

		ImageView prev = ( ImageView ) findViewById( R.id.prev );
		if ( prev != null )
			prev.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );

		ImageView next = ( ImageView ) findViewById( R.id.next );
		if ( next != null )
			next.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );

		ImageView shuffle = ( ImageView ) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
			shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

		ImageView repeat = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( repeat != null )
			repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

		TextView time_total = ( TextView ) findViewById( R.id.time_total );
		if ( time_total != null )
			time_total.setTextColor( this.primaryColor );
	}

	/**
	 * Has an empty body and does not call the base class.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Loads the content ad into contentAdLayout after the base class has done its delayed loading.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent counts as reachable according to the shared checker, queried with the name
		// "material".
		return parentChecker.isReachable( this, "material" );
	}

	// Returns here from the system "modify system settings" screen
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Only request code 50 is handled here. The pending request resumes only if both pending
		// values are set and writing settings is now allowed; if writing is still refused, the
		// pending request is dropped.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingType != -1 && pendingPosition != -1 )
					requestAudioPermission( pendingType, pendingPosition );
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * The request code is the pending sound type, 1 to 3. An empty grantResults array counts as a
	 * denial. The pending request is cleared after every result, including codes passed on to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setRingtone( pendingPosition, RingtoneManager.TYPE_RINGTONE );
				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setRingtone( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setRingtone( pendingPosition, RingtoneManager.TYPE_ALARM );
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Saves the info dialog texts, the pending info item, the refresh flags and the status text
	 * under the keys that onCreate reads back. The scroll offset is only saved while the dialog is
	 * showing; otherwise it is left out, and the restore defaults to 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( trackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );

		// The key "LastBad7Html" must match the one onCreate reads exactly.
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if ( showingTrackInfo && trackInfoView != null )
		{
			View sv = trackInfoView.findViewById( R.id.scrollview );
			if ( sv != null )
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marked before the base call so the flag is set during a configuration change; onPause
		// clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Inflates the music controls from a view stub, attaches the click handlers, sets up the list
	 * and restores any saved state, then builds or requests the playlist. If the playlist manager
	 * is idle, expandable playlists are requested from it and all others are built at once from
	 * resource arrays. If the manager is busy, the playlist arrives later through
	 * PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audioplayer_1608318203_29bc8481da_activity_title );

		ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// An inflated id of View.NO_ID keeps the id that the inflated layout already has.
			stub.setInflatedId( -1 );
			View inflatedView = stub.inflate();
			if ( inflatedView == null )
				stub.setVisibility( View.GONE );
		}

		// Play and pause are kept in fields because updatePlayPauseButtons switches between them;
		// the other buttons only need a click listener.
		if ( playButton == null )
			playButton = ( ImageButton ) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton button;

		button = ( ImageButton ) findViewById( R.id.prev );
		if ( button != null )
			button.setOnClickListener( this );

		button = ( ImageButton ) findViewById( R.id.next );
		if ( button != null )
			button.setOnClickListener( this );

		button = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( button != null )
			button.setOnClickListener( this );

		button = ( ImageButton ) findViewById( R.id.indicator_repeat );
		if ( button != null )
			button.setOnClickListener( this );

		recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameResId == -1 )
			appNameResId = AppInfo.getAppNameResId( this );

		boolean trackInfoPending;

		// Track info counts as pending when the dialog was showing or a fetch item was saved.
		// Either one later makes the playlist load use a maximum age of 0.
		if ( savedInstanceState != null )
		{
			trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackInfoItem != null )
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );

			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );

			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );

			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );

			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );

			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			// The restored status text goes back into the title view before the service connects.
			if ( statusText != null )
				setTrackTitle( statusText );

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		if ( intent != null )
		{
			// A missing extra gives -1, which means nothing to auto-play.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		// The reload marker starts cleared on every creation.
		reloadPending = false;

		// While the manager is already loading or expanding, no new request is sent, and the
		// playlist arrives through PlaylistManagerReceiver.
		if ( !Audioplayer_1608318203_29bc8481da_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// Does this playlist have expandable tracks?
			playlistExpandable = Playlist.hasExpandableTracks( this,
					R.array.Audioplayer_1608318203_29bc8481da_track_types,
					R.array.Audioplayer_1608318203_29bc8481da_track_files );

			if ( playlistExpandable )
			{
				needRefreshAction = true;

				// A plain start loads with a one-day limit. While track info is being restored, the
				// limit is 0.
				boolean plainStart = ( showingTrackInfo == false && trackInfoPending == false );
				long maxAge = plainStart ? DateUtils.DAY_IN_MILLIS : 0L;

				// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes the receiver start a fresh expansion.
				loadPlaylist( maxAge );
			}
			else
			{
				// A non-expandable playlist is built at once from four parallel resource arrays.
				// It gets the same id an expansion uses, the stored shuffle and repeat modes, and
				// this class's name as its manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.playlistId = "Audioplayer_1608318203_29bc8481da/playlist_0";

				expander = expander.setIdsAndFilenames( this,
						R.array.Audioplayer_1608318203_29bc8481da_track_files,
						R.array.Audioplayer_1608318203_29bc8481da_track_titles,
						R.array.Audioplayer_1608318203_29bc8481da_track_descriptions,
						R.array.Audioplayer_1608318203_29bc8481da_track_types );

				expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.managerClassName = getClass().getName();

				playlist = expander.build();

				// refreshList attaches the adapter now; playback still waits for the service
				// connection.
				refreshList();
			}
		}
		else
		{
			// On a fresh start with a busy manager the flags are worked out here; on a restore
			// they already came from the saved state.
			if ( savedInstanceState == null )
				playlistExpandable = needRefreshAction = Playlist.hasExpandableTracks( this,
						R.array.Audioplayer_1608318203_29bc8481da_track_types,
						R.array.Audioplayer_1608318203_29bc8481da_track_files );

			// A running expansion shows the refresh spinner. If the menu is not built yet, it is
			// deferred through startProgressWhenReady.
			if ( Audioplayer_1608318203_29bc8481da_PlaylistManager.isExpanding( this ) )
				startRefreshAnimation();
		}

		// Keep the volume keys targeted at the music stream
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

		// Records the display rotation; rotation stays -1 when no default display is returned.
		Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
			rotation = display.getRotation();

		// -1 makes applyThemeColors read the colors from the toolbar theme. onToolbarSwatchReady
		// can repaint them later with a swatch color.
		applyThemeColors( -1 );
	}

	/**
	 * Pins or removes the share item according to shareInActionBar. The refresh item is kept only
	 * when needRefreshAction is set, and a spinner that was asked for earlier starts as soon as
	 * refreshItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareInActionBar )
		{
			MenuItem shareAction = menu.findItem( R.id.share );
			if ( shareAction != null )
			{
				shareAction.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareAction != null )
				{
					shareAction.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareAction.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	/**
	 * Checks the submenu entries for the stored modes every time the menu opens. Any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks the Off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffle = menu.findItem( R.id.shuffle_mode );
		if ( shuffle != null )
		{
			SubMenu submenu = shuffle.getSubMenu();
			if ( submenu != null )
			{
				MenuItem item = submenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( item != null )
					item.setChecked( true );
			}
		}

		MenuItem repeat = menu.findItem( R.id.repeat_mode );
		if ( repeat != null )
		{
			SubMenu submenu = repeat.getSubMenu();
			if ( submenu != null )
			{
				int id;

				switch ( getRepeatMode() )
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = submenu.findItem( id );
				if ( item != null )
					item.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		// Handle item selection
		switch ( item.getItemId() )
		{
			// Saves the list position, then asks the manager for a fresh expansion, which also
			// starts the spinner.
			case R.id.refresh:
				saveListPosition();
				startPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Audio", "Refresh", "Audioplayer_1608318203_29bc8481da" );

				handled = true;
				break;

			case R.id.stop:
				if ( audioService != null )
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );

				handled = true;
				break;

			// With a prepared service, the share text is the now-playing text wrapped in
			// listening_to, followed by the URI of a web item. Without one, it is a label for the
			// playlist's current item; if it is still empty, the app name is used. For example,
			// now-playing "Song A" on a web item gives the listening_to text for "Song A", a
			// space, then the URI.
			case R.id.share:
				String currentTrack = "";
				if ( audioService != null && audioService.isPrepared() )
				{
					currentTrack = audioService.getNowPlayingText();
					// A now-playing text equal to the no-track string counts as empty.
					if ( currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals( getString( R.string.no_track ) ) )
						currentTrack = getString( R.string.listening_to, currentTrack );
					else
						currentTrack = "";

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isUrl() )
					{
						if ( currentTrack.length() > 0 )
							currentTrack += " ";
						currentTrack += currentItem.uri;
					}
				}
				else
				{
					// Describe the current item of the playlist, e.g., "Now listening to..."
					if ( playlist != null && playlist.getCurrentIndex() != -1 )
						currentTrack = buildTrackLabel( playlist.getCurrentItem() );
				}

				if ( currentTrack.length() == 0 )
					currentTrack = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, currentTrack );
				startActivity( intent );

				handled = true;
				break;

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
			{
				// Choosing from the menu sets the mode without a toast, unlike the indicator
				// button.
				Playlist.ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode( shuffleMode, null );
				break;
			}

			// Each repeat entry writes through setRepeatMode without a toast, and only while a
			// playlist exists.
			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( repeatMode, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( repeatMode, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode( repeatMode, null );
					handled = true;
				}
				break;
			}

			// Always shows the no-current-track toast; the list is not scrolled.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * The item id is the playlist position and the group id is the action, matching what
	 * onCreateContextMenu adds: 1 to 3 sound types, 4 share, 6 track info, 11 to 13 and 19 cache
	 * actions, 14 and 15 play, 16 pause, 17 stop, 18 rewind. An item id of -1 and unknown groups
	 * go to the base class.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean handled = true;

		int which = item.getItemId();
		if ( which == -1 )
			return super.onContextItemSelected( item );

		int groupId = item.getGroupId();

		switch ( groupId )
		{
			case 1:
				// Without permission to write settings, the settings screen comes first; otherwise
				// the flow goes straight to the storage permission step. Both store the group
				// number as the pending type.
				if ( ringtoneEnabled )
				{
					// Ringtone
					if ( canWriteSettings() )
						requestAudioPermission( 1, which );
					else
						requestWriteSettingsPermission( 1, which );
				}
				break;

			case 2:
				if ( notificationEnabled )
				{
					// Notification sound
					if ( canWriteSettings() )
						requestAudioPermission( 2, which );
					else
						requestWriteSettingsPermission( 2, which );
				}
				break;

			case 3:
				if ( alarmEnabled )
				{
					// Alarm sound
					if ( canWriteSettings() )
						requestAudioPermission( 3, which );
					else
						requestWriteSettingsPermission( 3, which );
				}
				break;

			case 4:
				if ( shareEnabled )
				{
					// Describe the clicked item, e.g., "Now listening to..."
					int resId;
					Intent intent = null;

					// Unlike the toolbar share, a missing playlist or item shows an error toast
					// and nothing is sent.
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( which );
						if ( audioItem != null )
						{
							String currentTrack = buildTrackLabel( audioItem );
							if ( currentTrack.length() == 0 )
								currentTrack = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, currentTrack );
						}
						else
						{
							resId = R.string.error_could_not_get_selected_item;
							Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						resId = R.string.error_no_playlist;
						Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
					}

					if ( intent != null )
						startActivity( intent );
				}
				break;

			// Stores the item and opens the progress dialog; onPrepareDialog then starts the info
			// task that matches the item.
			case 6:
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( which );
					if ( audioItem != null )
					{
						trackInfoItem = audioItem;

						showDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
				break;

			// Builds a PLAY intent for the service with the track index, playlist id and the
			// manager's action prefix, plus a pending LOAD intent so the playlist file can be
			// loaded when it fires. The PLAY intent is wrapped in a PendingIntent that the cache
			// service fires after the download. Each PendingIntent gets its own IdGenerator
			// request code, so they stay distinct.
			case 11: // download and play
			{
				if ( playlist == null )
					break;

				AudioItem audioItem = playlist.getItem( which );
				// Live streams and tracks that cannot be downloaded are ignored, the same
				// conditions under which the menu offers this entry.
				if ( audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream() )
					break;

				int pendingIntentId = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;

				Intent playIntent = new Intent( "com.ralrera.rashed.audio.action.PLAY", null, this, AudioService.class );
				playIntent.putExtra( "com.ralrera.rashed.extra.TRACK_INDEX", which );
				playIntent.putExtra( "com.ralrera.rashed.extra.PLAYER_TYPE", 0 );
				if ( currentPlaylist != null )
					playIntent.putExtra( "com.ralrera.rashed.extra.PLAYLIST_ID", currentPlaylist.id );
				playIntent.putExtra( "com.ralrera.rashed.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1608318203_29bc8481da_PlaylistManager.getActionPrefix() );
				if ( title != null && !title.isEmpty() )
					playIntent.putExtra( "com.ralrera.rashed.extra.TITLE", title );

				Intent loadIntent = Audioplayer_1608318203_29bc8481da_PlaylistManager.createLoadIntent( this, "Audioplayer_1608318203_29bc8481da_playlist.json" );
				playIntent.putExtra( "com.ralrera.rashed.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

				PendingIntent autoPlayIntent = PendingIntent.getService( this, pendingIntentId, playIntent, 0 );
				if ( autoPlayIntent == null )
				{
					Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					break;
				}

				// When the cache service is bound it is called directly; otherwise the same
				// request goes out as a DOWNLOAD intent that starts the service.
				if ( audioCacheService != null )
				{
					// The pending intent will be fired by the cache service when the download is complete
					audioCacheService.startDownload( audioItem.uri, false, true, autoPlayIntent );
				}
				else
				{
					Intent downloadIntent = new Intent( "com.ralrera.rashed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "com.ralrera.rashed.extra.FROM_URI", audioItem.uri );
					downloadIntent.putExtra( "com.ralrera.rashed.extra.AUTOPLAY", true );
					downloadIntent.putExtra( "com.ralrera.rashed.extra.AUTOPLAY_INTENT", autoPlayIntent );
					startService( downloadIntent );
				}

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Audio", "Play", "Audioplayer_1608318203_29bc8481da" );
				break;
			}

			// Same split between a direct call and a DOWNLOAD intent as download-and-play, but
			// with autoplay off and no pending intent.
			case 12: // download
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( which );
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() )
					{
						if ( audioCacheService == null )
						{
							Intent intent = new Intent( "com.ralrera.rashed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.ralrera.rashed.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "com.ralrera.rashed.extra.AUTOPLAY", false );
							startService( intent );
						}
						else
							audioCacheService.downloadFile( audioItem.uri );
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: // cancel
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem audioItem = playlist.getItem( which );
					if ( audioItem != null )
						audioCacheService.cancelDownload( audioItem.uri );
				}
				break;

			case 14:
			// Both play groups start the track at this position and log a play event.
			case 15: // play
				playTrack( which );

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Audio", "Play", "Audioplayer_1608318203_29bc8481da" );
				break;

			// Pause, stop and rewind act only when the service is on this playlist and the
			// position is its current track; otherwise they do nothing.
			case 16: // pause
			{
				if ( audioService == null || playlist == null )
					break;

				boolean playing = playlist.matches( audioService.getPlaylist() );
				if ( !playing || !playlist.isCurrentIndex( which ) )
					break;

				audioService.playerType = 0;
				audioService.setSharedPlayback( false );
				Intent i = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( i );
				break;
			}

			case 17: // stop
			{
				if ( audioService == null || playlist == null )
					break;

				boolean playing = playlist.matches( audioService.getPlaylist() );
				if ( !playing || !playlist.isCurrentIndex( which ) )
					break;

				audioService.playerType = 0;
				audioService.setSharedPlayback( false );
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				break;
			}

			// For the current track, the player seeks to 0 and the cached resume position is also
			// set to 0. For any other track, only the cached position is reset, and only when the
			// cache service is bound. The list is redrawn when something changed.
			case 18: // rewind to the start
			{
				if ( audioService == null || playlist == null )
					break;

				boolean changed = false;
				boolean playing = playlist.matches( audioService.getPlaylist() );
				if ( playing && playlist.isCurrentIndex( which ) )
				{
					audioService.playerType = 0;
					audioService.setSharedPlayback( false );
					audioService.seekTo( 0 );
					if ( audioCacheService != null )
						audioCacheService.setPlaybackPosition( playlist.getUri( which ), 0 );
					changed = true;
				}
				else if ( audioCacheService != null )
				{
					audioCacheService.setPlaybackPosition( playlist.getUri( which ), 0 );
					changed = true;
				}

				if ( changed )
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				break;
			}

			// Deletes the cached copy, either directly or through a DELETE intent when the cache
			// service is not bound.
			case 19: // remove
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( which );
					if ( audioItem != null )
					{
						if ( audioCacheService == null )
						{
							Intent intent = new Intent( "com.ralrera.rashed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.ralrera.rashed.extra.FROM_URI", audioItem.uri );
							startService( intent );
						}
						else
							audioCacheService.deleteCachedFile( audioItem.uri );
					}
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onContextItemSelected( item );
	}

	/**
	 * Builds the menu for one track. Every entry's item id is the position, so
	 * onContextItemSelected can find the track again. If there is no playlist or the position is
	 * invalid, the menu stays empty. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, int position )
	{
		if ( playlist == null || !playlist.isValidIndex( position ) )
			return;

		AudioItem audioItem = playlist.getItem( position );
		if ( audioItem != null )
		{
			menu.setHeaderTitle( audioItem.title );
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		}
		else
			menu.setHeaderTitle( R.string.audio_context_menu_title );

		boolean showRingtone = ringtoneEnabled && hasTelephony();
		if ( showRingtone )
			menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
		if ( notificationEnabled )
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
		if ( alarmEnabled )
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );

		if ( shareEnabled )
			menu.add( 4, position, 0, R.string.audio_context_menu_share );

		// Download, playback and cache actions, each only where its handler would act.
		if ( audioItem == null )
			return;

		// If the track is neither cached nor downloading, download-and-play and download are
		// offered; while it downloads, cancel is offered; once cached, remove is offered. Live
		// streams and tracks that cannot be downloaded get none of these.
		if ( CacheSettings.isEnabled() && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() )
		{
			boolean cached = audioCacheService != null && audioCacheService.isCached( audioItem.uri );
			boolean downloading = audioCacheService != null && audioCacheService.isDownloading( audioItem.uri );
			if ( !cached && !downloading )
			{
				menu.add( 11, position, 0, R.string.audio_context_menu_download_and_play );
				menu.add( 12, position, 0, R.string.audio_context_menu_download );
			}
			if ( downloading )
				menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
			if ( cached )
				menu.add( 19, position, 0, R.string.audio_context_menu_remove_download );
		}

		// Pause replaces Play only for the service's current track while it is playing. Stop and
		// Rewind appear when that track is playing or paused. current can only be true when
		// audioService is non-null, so the calls below are guarded.
		boolean current = isPlayingPlaylist() && playlist.isCurrentIndex( position );
		if ( current && audioService.isPlaying() )
			menu.add( 16, position, 0, R.string.audio_context_menu_pause );
		else
			menu.add( 14, position, 0, R.string.audio_context_menu_play );
		if ( current && ( audioService.isPlaying() || audioService.isPaused() ) )
		{
			menu.add( 17, position, 0, R.string.audio_context_menu_stop );
			menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
		}
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if ( position < 0 )
			return;

		playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Audio", "Play", "Audioplayer_1608318203_29bc8481da" );
	}

	/**
	 * Handles the transport buttons. Play hands the activity's playlist to the service and starts
	 * at the playlist's current index, or at 0 when there is no playlist. Prev and next go through
	 * the service only while it is on this playlist; otherwise they move the playlist's own index
	 * and redraw the list without starting playback.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v == null )
			return;

		switch ( v.getId() )
		{
			case R.id.play:
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 0;

					Intent i = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra( "com.ralrera.rashed.extra.TRACK_INDEX", trackIndex );
					i.putExtra( "com.ralrera.rashed.extra.PLAYER_TYPE", 0 );
					startService( i );

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent( "Audio", "Play", "Audioplayer_1608318203_29bc8481da" );
				}
				break;

			case R.id.pause:
				if ( audioService != null )
				{
					Intent i = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( i );
				}
				break;

			case R.id.stop:
				if ( audioService != null )
				{
					Intent i = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( i );
				}
				break;

			case R.id.prev:
				if ( isPlayingPlaylist() )
				{
					Intent i = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( i );
				}
				else if ( playlist != null )
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				break;

			case R.id.next:
				if ( isPlayingPlaylist() )
				{
					Intent i = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( i );
				}
				else if ( playlist != null )
				{
					playlist.advance( Playlist.AdvanceReason.MANUAL );

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				break;

			// The shuffle button toggles between the two modes and shows a toast for the new one.
			case R.id.indicator_shuffle:
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				else
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				break;

			case R.id.indicator_repeat:
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast at each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets the playlist's current index first, even if nothing can be played. If the adapter has
	 * an item at that position and a service is known, the playlist is handed over and PLAY starts
	 * with that index.
	 */
	private void playTrack( int position )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( position );

		PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
		if ( ( adapter != null ? adapter.getItem( position ) : null ) != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 0;
			audioService.setSharedPlayback( false );

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.ralrera.rashed.extra.TRACK_INDEX", position );
			startService( intent );

			// The cached title view is dropped so the title view is looked up again on the next
			// update.
			trackTitleView = null;

			// When the service is not bound, the same PLAY intent is used to bind, and the
			// connection callback redraws the UI; otherwise the UI is redrawn now.
			if ( !serviceBound )
			{
				serviceStarting = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Attaches or updates the adapter, restores the scroll position, then handles a pending
	 * auto-play or reload. A track starts only when the service is stopped, or paused on a
	 * different playlist, so playback already running or paused on this playlist is left alone.
	 * autoPlayTrack is cleared in either case.
	 */
	private void refreshList()
	{
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null )
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audioplayer_1608318203_29bc8481da ) );
		else
		{
			PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}

		restoreListPosition();

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				// Start the requested track unless the service is busy with this playlist
				boolean isPlayingPlaylist = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !isPlayingPlaylist ) )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing to auto-play and no reload pending, the method returns early and
				// leaves reloadPending unchanged.
				if ( !reloadPending )
					return;

				boolean isPlayingPlaylist = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !isPlayingPlaylist ) )
					playTrack( 0 );
			}
			reloadPending = false;
		}
	}

	/**
	 * App-wide preferences file "com.ralrera.rashed.AudioActivity", which holds REPEAT_MODE and
	 * PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return this.getSharedPreferences( "com.ralrera.rashed.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, and stores the mode
	 * name under REPEAT_MODE with a synchronous commit. The toast shows only for a non-empty
	 * message.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toast )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator( repeatMode );

		SharedPreferences prefs = getPlayerPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( toast != null && toast.length() > 0 )
			showToast( toast );
	}

	/**
	 * The stored preference comes first; a missing key reads as OFF. The playlist, then the
	 * service, then OFF are used only when loading returns null, which happens only when there is
	 * no preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if ( repeatMode == null )
		{
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else if ( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
		return repeatMode;
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist. Switching to
	 * SHUFFLE reshuffles the activity's playlist, and reshuffles the service's one as well unless
	 * sharesOrderWith reports that it already shares its order with the activity's playlist. The
	 * mode name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toast )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist sharedPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( sharedPlaylist != null )
		{
			sharedPlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				if ( playlist == null || !sharedPlaylist.sharesOrderWith( playlist ) )
					sharedPlaylist.shuffle();
			}
		}

		updateShuffleIndicator( shuffleMode );

		SharedPreferences prefs = getPlayerPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if ( toast != null && toast.length() > 0 )
			showToast( toast );
	}

	/**
	 * Same order as getRepeatMode: the stored preference, whose missing key reads as SEQUENTIAL,
	 * then the playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
		return shuffleMode;
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	/**
	 * Reads listIndex from this activity's own preferences (getPreferences), not the shared player
	 * file. The default of 0 scrolls to the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			int position = prefs.getInt( "listIndex", 0 );

			if ( layoutManager != null )
				layoutManager.scrollToPosition( position );
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible. It also records the
	 * playlist's player state and current index.
	 */
	private void saveListPosition()
	{
		if ( layoutManager == null )
			return;

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( position == RecyclerView.NO_POSITION )
			position = 0;

		SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putInt( "listIndex", position );

				// Remember the current track and player state
				if ( playlist != null )
				{
					editor.putString( "playerState", playlist.playerState.name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}

				editor.commit();
			}
		}
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True whenever the service's playlist matches this one, whether the service is playing,
	 * paused or stopped. Transport and receiver code use it to decide whether the service is
	 * acting for this screen.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	private boolean canWriteSettings()
	{
		// Below API 23 there is no system-settings permission to check, so the answer is true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite( this ) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without a phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Maps the path through the cache service and checks that the file exists. It is false for a
	 * null or empty path or an unbound service.
	 */
	private boolean isCachedFilePresent( String path )
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File( audioCacheService.getCachedFilePath( path ) ).exists();
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml, so while lastBadHtml is null every
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml( String uri )
	{
		return uri != null && !uri.equals( lastBadHtml );
	}

	/**
	 * Reuses one Toast object, setting its text for each new message. Null or empty messages are
	 * skipped.
	 */
	private void showToast( String message )
	{
		if ( message == null || message.length() == 0 )
			return;

		if ( toast == null )
			toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

		if ( toast != null )
		{
			toast.setText( message );
			toast.show();
		}
	}

	/**
	 * statusText is updated even when no title view can be found.
	 */
	private void setTrackTitle( String str )
	{
		statusText = str;

		if ( trackTitleView == null )
			trackTitleView = ( TextView ) findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( str );
	}

	private void setCurrentTime( String str )
	{
		if ( currentTimeView == null )
			currentTimeView = ( TextView ) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( str );
	}

	private void setTotalTime( String str )
	{
		if ( totalTimeView == null )
			totalTimeView = ( TextView ) findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( str );
	}

	/**
	 * Resets the seek bar to 0 and shows "0:00".
	 */
	private void resetSeekBar()
	{
		if ( seekBar == null )
			seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setCurrentTime( "0:00" );
	}

	/**
	 * Sets the icon and tint for each repeat mode. OFF uses the plain icon in secondaryColor,
	 * ONE_TRACK the repeat-one icon in primaryColor, and ALL_TRACKS the plain icon, whose final
	 * tint is primaryColor.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView repeat = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( repeat != null )
		{
			int color;

			switch ( mode )
			{
				case OFF:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = secondaryColor;
					break;

				case ONE_TRACK:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = primaryColor;
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeat.setColorFilter( ThemeUtils.getAttributeColor( this, R.attr.colorPrimary ) );
					color = primaryColor;
					break;

				default:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					return;
			}

			repeat.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with primaryColor; SEQUENTIAL resets the icon
	 * and tints it with secondaryColor.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode )
	{
		ImageButton shuffle = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
		{
			int color;

			switch ( mode )
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					return;
			}

			shuffle.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Exactly one of the two buttons is shown: Pause when enabled is true and the service is on
	 * this playlist, Play otherwise.
	 */
	private void updatePlayPauseButtons( boolean enabled )
	{
		// Don't enable play/pause controls if we are not the ones playing the current stream
		enabled = enabled && isPlayingPlaylist();

		if ( playButton == null )
			playButton = ( ImageButton ) findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( enabled )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( enabled )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Rebuilds the seek bar, time labels, title and play or pause button from the service. When
	 * the service is on this playlist and prepared, the bar's maximum is the duration and its
	 * progress is the position; for example, a duration of 180000 and a position of 65000 give max
	 * 180000 and progress 65000, and the updater runs while playing. Otherwise the controls are
	 * reset to a disabled no-track state and the list is redrawn.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService != null && isPlayingPlaylist() )
			{
				seekBar.setEnabled( true );

				String timeString;

				if ( audioService.isPrepared() )
				{
					int total = audioService.getDuration();
					seekBar.setMax( total );

					// The title is taken from the service when no view is cached, no status is
					// set, or the status reads no-track. Otherwise the existing title, such as an
					// error message, stays.
					if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( audioService.getNowPlayingText() );

					int time = audioService.getCurrentPosition();
					if ( time != -1 )
					{
						seekBar.setProgress( time );
						timeString = TimeFormatter.format( time );
					}
					else
					{
						seekBar.setProgress( 0 );
						timeString = "0:00";
					}
					setCurrentTime( timeString );

					total = audioService.getDuration();
					timeString = total != -1 ? TimeFormatter.format( total ) : "0:00";
					setTotalTime( timeString );

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
					seekBar.setProgress( 0 );

				// A new listener is attached on every refresh. Only user drags seek, and only
				// while the service is on this playlist; the time label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						if ( fromUser && audioService != null )
						{
							if ( isPlayingPlaylist() )
								audioService.seekTo( progress );
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					public void onStartTrackingTouch( SeekBar s )
					{
					}

					public void onStopTrackingTouch( SeekBar s )
					{
					}
				} );

				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );

				updatePlayPauseButtons( false );

				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );

				stopBlinking();

				// Notify the adapter that it needs to update the play buttons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts the time-label flashing used while paused.
	 */
	private void startBlinking()
	{
		if ( blinker != null )
			blinker.start();
	}

	/**
	 * Acts only once currentTimeView has been looked up, and then forces the label visible,
	 * because the last tick may have hidden it.
	 */
	private void stopBlinking()
	{
		if ( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the item is valid, it is
	 * not a live stream, and for the ringtone type that the device has a phone radio. Then it
	 * starts SetRingtoneService with the item, the playlist folder and the type. Each failed check
	 * shows its own toast; notification and alarm sounds skip the telephony check.
	 */
	private void setRingtone( int position, int type )
	{
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = null;
				if ( playlist.isValidIndex( position ) )
					audioItem = playlist.getItem( position );
				if ( audioItem != null )
				{
					if ( audioItem.trackType.isLiveStream() )
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeName( type ) ), Toast.LENGTH_LONG ).show();
					else if ( hasTelephony() || type != RingtoneManager.TYPE_RINGTONE )
					{
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.ralrera.rashed.SetRingtoneService.AUDIO_ITEM", audioItem );
						intent.putExtra( "com.ralrera.rashed.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.ralrera.rashed.SetRingtoneService.RINGTONE_TYPE", type );
						startService( intent );
					}
					else
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeName( type ) ), Toast.LENGTH_LONG ).show();
	}

	/**
	 * Maps the three RingtoneManager types to their labels. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName( int type )
	{
		int resId;

		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( resId );
	}

	/**
	 * Formats "title (album, artist, composer)", leaving out empty parts, and appends the URI for
	 * web items. Without a title it uses the bare URI. The result is always wrapped in
	 * listening_to, even when empty. For example, title "Song" with only artist "Band" gives "Song
	 * (Band)".
	 */
	private String buildTrackLabel( AudioItem audioItem )
	{
		String currentTrack = "";
		if ( audioItem != null )
		{
			String title = audioItem.title;
			boolean hasTitle = title != null && title.length() > 0;
			if ( hasTitle )
			{
				String album = audioItem.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = audioItem.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String composer = audioItem.composer;
				boolean hasComposer = composer != null && composer.length() > 0;

				if ( hasAlbum || hasArtist || hasComposer )
				{
					currentTrack = title + " (";
					if ( hasAlbum )
					 	currentTrack += album;
					if ( hasArtist )
						currentTrack += ( hasAlbum ? ", " : "" )  + artist;
					if ( hasComposer )
						currentTrack += ( hasAlbum || hasArtist ? ", " : "" ) + composer;
					currentTrack += ")";
				}
				else
					currentTrack = title;

				if ( audioItem.isUrl() )
					currentTrack = ( currentTrack.length() > 0 ? currentTrack + " " : currentTrack ) + audioItem.uri;
			}
			else
			{
				boolean hasUri = audioItem.uri != null && audioItem.uri.length() > 0;
				if ( hasUri )
					currentTrack = audioItem.uri;
			}
		}

		return getString( R.string.listening_to, currentTrack );
	}

	/**
	 * Runs on a background thread over the owner's playlist and reconciles each downloaded item's
	 * cache entry: the saved flag, the downloaded state, queued downloads, and the playing,
	 * streaming or paused state for the player's current item. It returns whether anything
	 * changed, and onPostExecute redraws the list only in that case.
	 */
	final class SyncCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Audioplayer_1608318203_29bc8481da owner;

		@Override
		protected final Boolean doInBackground( Void... params )
		{
			Playlist playlist = owner.playlist;
			boolean changed = false;

			if ( playlist != null && owner.audioCacheService != null )
			{
				// Store in a variable; do not keep checking this!
				boolean autoRemoveSaved = CacheSettings.isAutoRemoveSaved();
				boolean autoDownload = CacheSettings.isAutoDownload();

				// With a service, the loop also starts queued downloads, stops stale playing
				// entries and copies the player state onto the current item. Without a service,
				// only the saved flags and downloaded states are reconciled.
				if ( owner.audioService != null )
				{
					boolean isPlayingPlaylist = owner.playlist.matches( owner.audioService.getPlaylist() );

					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item, and isPlayingPlaylist being false keeps the player-state block
					// below from running.
					AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					// isCancelled is checked on each pass, so the cancel in onStop stops the loop
					// between items.
					for ( int i = 0; i < count && !isCancelled(); ++i )
					{
						AudioItem audioItem = owner.playlist.getItem( i );
						if ( audioItem == null )
							continue;

						String fromUri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs( currentItem );

						if ( owner.audioCacheService.isDownloaded( fromUri ) )
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem( fromUri );
							if ( cacheItem.saved )
							{
								// The item is flagged as saved but its file is missing; clear the flag
								boolean cached = autoRemoveSaved && owner.isCachedFilePresent( cacheItem.savedPath );
								if ( !cached )
								{
									owner.audioCacheService.setItemSaved( fromUri, false );
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean cached = autoRemoveSaved && owner.isCachedFilePresent( cacheItem.savedPath );
								if ( cached )
									owner.audioCacheService.setItemSaved( fromUri, true );
								else
									owner.audioCacheService.setItemState( fromUri, CacheItem.CacheState.NONE );

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued items start downloading only when auto-download is on, and
							// only for downloadable tracks that are not live streams.
							if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
								if ( audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() ) {
									owner.audioCacheService.downloadFile( audioItem.uri );
								}
							}

							// An item marked as playing that is no longer the current item is stopped
							else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !isPlayingPlaylist || !isCurrentItem ) )
							{
								owner.audioCacheService.setItemState( fromUri, CacheItem.CacheState.STOPPED );
								changed = true;
							}
						}

						// Match the state of the current item to the player
						if ( isPlayingPlaylist && isCurrentItem )
						{
							CacheItem.CacheState state;

							// Playing maps to STREAMING or PLAYING depending on whether the
							// service is streaming, and paused maps to PAUSED. Any other player
							// state leaves the entry unchanged through continue.
							if ( owner.audioService.isPlaying() )
							{
								if ( owner.audioService.isStreaming() )
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else if ( owner.audioService.isPaused() )
								state = CacheItem.CacheState.PAUSED;
							else
								continue;

							owner.audioCacheService.setItemState( fromUri, state );
							changed = true;
						}
					}
				}
				else
				{
					int count = owner.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); ++i )
					{
						AudioItem audioItem = owner.playlist.getItem( i );
						if ( audioItem == null )
							continue;

						String fromUri = audioItem.uri;

						// Entries that are not downloaded are skipped; a saved entry whose file is
						// present under auto-remove is also left as it is.
						if ( !owner.audioCacheService.isDownloaded( fromUri ) )
							continue;

						CacheItem cacheItem = owner.audioCacheService.getCacheItem( fromUri );
						if ( cacheItem.saved )
						{
							boolean cached = autoRemoveSaved && owner.isCachedFilePresent( cacheItem.savedPath );
							if ( cached )
								continue;

							owner.audioCacheService.setItemSaved( fromUri, false );
						}
						else
						{
							if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
								continue;

							boolean cached = autoRemoveSaved && owner.isCachedFilePresent( cacheItem.savedPath );
							if ( cached )
								owner.audioCacheService.setItemSaved( fromUri, true );
							else
								owner.audioCacheService.setItemState( fromUri, CacheItem.CacheState.NONE );
						}

						changed = true;
					}
				}
			}
			else if ( owner.playlist != null )
			{
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread. It redraws the list only when something changed, the task was
		 * not cancelled and the list still exists.
		 */
		@Override
		protected final void onPostExecute( Boolean changed )
		{
			if ( !isCancelled() && changed && owner.recyclerView != null )
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Gives newPlaylist to the service after carrying over its current track and player state.
	 * When the service holds a different playlist that still matches the new one, the new index is
	 * the service's current track: the shared index if it still points at the playing item,
	 * otherwise found by item, then by URI. For example, if the service plays item X but its index
	 * no longer points at X, and X sits at 5 in the new list, the index becomes 5.
	 */
	private void syncWithService( Playlist newPlaylist )
	{
		// A null service or a null playlist does nothing.
		if ( audioService == null || newPlaylist == null )
			return;

		Playlist sharedPlaylist = audioService.getPlaylist();
		if ( sharedPlaylist != null )
		{
			Playlist.checkConsistency();
			if ( !sharedPlaylist.isSameAs( playlist ) )
			{
				if ( !sharedPlaylist.matches( newPlaylist ) )
					return;

				// Carry the service's current track over to the new playlist
				int index = sharedPlaylist.getCurrentIndex();
				if ( index == -1 || !AudioItem.areSame( sharedPlaylist.getItem( index ), audioService.getCurrentItem() ) )
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null )
					{
						index = newPlaylist.indexOf( currentItem );
						if ( index == -1 )
							index = newPlaylist.indexOfUri( currentItem.uri );
					}
					else
						index = -1;
				}

				// An index of -1, or one outside the new list, leaves the new playlist's own index
				// unchanged.
				if ( newPlaylist.isValidIndex( index ) )
					newPlaylist.setCurrentIndex( index );
			}
			// The player state is copied whenever the service had a playlist, whether or not the
			// index was carried over.
			newPlaylist.playerState = audioService.getPlayerState();
		}

		audioService.setPlaylist( newPlaylist );
		audioService.playerType = 0;
	}

	private void loadPlaylist( long maxAgeMilliSecs )
	{
		// Asks the manager to load the saved JSON file, passing the maximum age through. The reply
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.action.LOAD", null, this, Audioplayer_1608318203_29bc8481da_PlaylistManager.class );
		intent.putExtra( "com.ralrera.rashed.PlaylistManager.extra.FILENAME", "Audioplayer_1608318203_29bc8481da_playlist.json" );
		intent.putExtra( "com.ralrera.rashed.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
		startService( intent );
	}

	/**
	 * Gives the manager, through setCurrentPlaylist, a playlist carrying the id and stored modes
	 * but no track arrays. It then sends EXPAND with the four resource array ids and the file name
	 * and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED arrives or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1608318203_29bc8481da_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

		expander.playlistId = "Audioplayer_1608318203_29bc8481da/playlist_0";

		expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.managerClassName = getClass().getName();

		// Hand the initial playlist to the playlist manager class
		Audioplayer_1608318203_29bc8481da_PlaylistManager.setCurrentPlaylist( expander.build() );

		intent.putExtra( "com.ralrera.rashed.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1608318203_29bc8481da_track_files );
		intent.putExtra( "com.ralrera.rashed.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1608318203_29bc8481da_track_titles );
		intent.putExtra( "com.ralrera.rashed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1608318203_29bc8481da_track_descriptions );
		intent.putExtra( "com.ralrera.rashed.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1608318203_29bc8481da_track_types );
		intent.putExtra( "com.ralrera.rashed.PlaylistManager.extra.FILENAME", "Audioplayer_1608318203_29bc8481da_playlist.json" );
		intent.putExtra( "com.ralrera.rashed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		// The SAVE intent carries only the file name, so the playlist itself is handed over
		// through setCurrentPlaylist before the service starts.
		Intent i = new Intent( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.action.SAVE", null, this, Audioplayer_1608318203_29bc8481da_PlaylistManager.class );

		i.putExtra( "com.ralrera.rashed.PlaylistManager.extra.FILENAME", "Audioplayer_1608318203_29bc8481da_playlist.json" );
		Audioplayer_1608318203_29bc8481da_PlaylistManager.setCurrentPlaylist( playlist );
		startService( i );
	}

	/**
	 * Puts the progress layout in place of the refresh item's view. Without the item, it only sets
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clears the refresh item's action view, if any, and any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
			MenuItemCompat.setActionView( refreshItem, null );
		startProgressWhenReady = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.ralrera.rashed.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.ralrera.rashed.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED updates the
	 * controls for the new state and redraws the list; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !isPlayingPlaylist() )
				return;

			if ( "com.ralrera.rashed.broadcast.STATE_CHANGED".equals( action ) )
			{
				String playerState = intent.getStringExtra( "com.ralrera.rashed.extra.STATE" );
				intent.getIntExtra( "com.ralrera.rashed.extra.PLAYER_TYPE", 0 );

				// valueOf throws for a missing or unknown state name.
				switch ( AudioService.PlayerState.valueOf( playerState ) )
				{
					case Preparing:
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons( false );
						stopBlinking();

						// Stopped clears the title to empty, but leaves a null status or the
						// no-track text as they are.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitle( "" );
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons( false );
						startBlinking();
						break;

					default:
						break;
				}

				// Notify the adapter that it needs to update the play buttons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.ralrera.rashed.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int seekPos = intent.getIntExtra( "com.ralrera.rashed.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPos );
					setCurrentTime( TimeFormatter.format( seekPos ) );
				}
			}
			else if ( "com.ralrera.rashed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "com.ralrera.rashed.extra.NOW_PLAYING_TEXT" );
				// An empty text shows the no-track string. A non-empty text that arrives while the
				// player is stopped becomes empty when the current status is a real title.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
					nowPlayingText = getString( R.string.no_track );
				else if ( audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped )
				{
					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						nowPlayingText = "";
				}
				setTrackTitle( nowPlayingText );
			}
			else if ( "com.ralrera.rashed.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.ralrera.rashed.broadcast.ERROR".equals( action ) )
			{
				String errorMessage = intent.getStringExtra( "com.ralrera.rashed.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
					setTrackTitle( errorMessage );
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Handles replies from the manager. LOADED and EXPANDED both adopt the manager's playlist,
	 * reapply the stored modes, sync it with the service and redraw the list and indicators.
	 * LOADED also saves and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED
	 * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out before the playlist is replaced, so it compares against the old one;
				// a service with no playlist counts as being on this playlist. Only then is the
				// new playlist handed to the service again below.
				boolean isPlayingPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist reloadedPlaylist = Audioplayer_1608318203_29bc8481da_PlaylistManager.getCurrentPlaylist();
				if ( reloadedPlaylist != null )
				{
					// The settings must stick
					playlist = reloadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService( playlist );

					refreshList();
					updateModeIndicators();

					savePlaylist();

					if ( isPlayingPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 0;
					}

					// Make sure we show buttons correctly for the new state
					refreshPlaybackUi();

					// The time label starts blinking again if the service is paused on the new
					// playlist.
					if ( audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
						startBlinking();
				}
			}
			else if ( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				startPlaylistExpand();
			}
			else if ( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean isPlayingPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist reloadedPlaylist = Audioplayer_1608318203_29bc8481da_PlaylistManager.getCurrentPlaylist();
				if ( reloadedPlaylist != null )
				{
					// The settings must stick
					playlist = reloadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService( playlist );

					refreshList();
					updateModeIndicators();

					if ( isPlayingPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String playlistStatus = intent.getStringExtra( "com.ralrera.rashed.PlaylistManager.extra.STATUS" );
				if ( playlistStatus != null )
				{
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf( playlistStatus );
					switch ( status )
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audioplayer_1608318203_29bc8481da_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The progress dialog can be cancelled to stop the info fetch. The info dialog inflates
	 * trackInfoView, which onPrepareDialog fills, and clears showingTrackInfo on OK or cancel.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		switch ( id )
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public final void onCancel( DialogInterface dialog )
					{
						// Cancelling clears the fetch state only when a task exists, and removes
						// the dialog so it is built fresh the next time.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
				} );
				break;
			}

			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this ).setCancelable( true ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public final void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public final void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} ).create();
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	/**
	 * Runs on each showDialog. For the info dialog it fills the sections from the trackInfo fields
	 * and hides the empty ones; for the progress dialog it starts the info task that fits the
	 * track type, and the result comes back through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled when the dialog is not marked as showing or no view has been
				// inflated.
				if ( showingTrackInfo == false || trackInfoView == null )
					break;

				TextView textView;
				View heading;

				textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
				if ( textView != null )
				{
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						textView.setText( trackInfoTitle );
					else
						textView.setText( getString( R.string.track_has_no_title ) );
				}

				heading = trackInfoView.findViewById( R.id.artist_heading );
				View line = trackInfoView.findViewById( R.id.artist_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );

						// The scroll restore is posted so it runs after layout, once the scroll
						// view has its content.
						final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
							scrollView.post( new Runnable()
							{
								public final void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// There are three fetch paths. A live stream uses UrlInfoTask unless its URI
				// equals lastBadHtml, in which case empty info shows at once. An asset uses
				// AssetInfoTask on an opened file descriptor, and any other track uses
				// LocalInfoTask on its URI. With no pending item, the progress dialog is removed
				// on a later loop pass.
				final AudioItem audioItem = trackInfoItem;
				if ( audioItem != null )
				{
					if ( audioItem.trackType.isLiveStream() )
					{
						// Skip a stream whose page could not be parsed last time
						if ( isNewBadHtml( audioItem.uri ) )
						{
							trackInfoItem = audioItem;
							InfoTask.Callback callback = new InfoTask.Callback()
							{
								public void onInfoReady( ResolvedTrack result )
								{
									showTrackInfo( audioItem, result );
								}
							};
							UrlInfoTask task = new UrlInfoTask( callback );
							trackInfoTask = task;
							task.execute( new String[]{ audioItem.uri } );
						}
						else
							showTrackInfo( audioItem, ResolvedTrack.none() );
					}
					else
					{
						trackInfoItem = audioItem;
						InfoTask.Callback callback = new InfoTask.Callback()
						{
							public void onInfoReady( ResolvedTrack result )
							{
								showTrackInfo( audioItem, result );
							}
						};
						if ( audioItem.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask( callback );
							trackInfoTask = task;
							try
							{
								String assetName = audioItem.uri;
								// Assets in a playlist folder are opened as folder/name, and a
								// null or empty folder means the asset root. For example, folder
								// "audio" and uri "a.mp3" give "audio/a.mp3".
								// While an expandable playlist is still loading, as after a
								// rotation, the folder of the tracks built from the arrays is used.
								String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
								if ( folder != null && !"".equals( folder ) )
									assetName = folder + "/" + assetName;
								// openFd throws when the asset is missing or stored compressed;
								// the handler below still opens the info dialog, with empty
								// metadata.
								task.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetName ) } );
							}
							catch ( IOException e )
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if ( handler != null )
									handler.post( new Runnable()
									{
										public void run()
										{
											showTrackInfo( audioItem, ResolvedTrack.none() );
										}
									} );
							}
						}
						else
						{
							LocalInfoTask task = new LocalInfoTask( callback );
							trackInfoTask = task;
							task.execute( new String[]{ audioItem.uri } );
						}
					}
				}
				else if ( handler != null )
				{
					handler.post( new Runnable()
					{
						public void run()
						{
							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					} );
				}
				break;
			}
		}
	}

	// Shows the track info dialog on the main thread once the info has been gathered
	private void showTrackInfo( final AudioItem item, final ResolvedTrack track )
	{
		// The pending fetch is cleared first, so a recreation after this point does not start it
		// again.
		trackInfoTask = null;
		trackInfoItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				public final void run()
				{
					removeDialog( DIALOG_GETTING_TRACK_INFO );

					String str;

					// With real info, the title is the item title, a blank line, then the track's
					// title when it has one, and the listener and bitrate lines fill the
					// trackInfoShoutcast section; a status of 0 reads as offline. Without info,
					// only the item title is shown and that section is empty.
					if ( track != null && track != ResolvedTrack.none() )
					{
						String eol = System.getProperty( "line.separator" );

						trackInfoTitle = track.getTitle().length() > 0 ? item.title + eol + eol + track.getTitle() : item.title;

						str = getString( track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + eol +
								getString( R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners ) + eol +
								getString( R.string.metadata_peak_listeners, track.peakListeners ) + eol +
								getString( R.string.metadata_max_listeners, track.maxListeners ) + eol +
								getString( R.string.metadata_bitrate, track.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						str = "";
					}
					trackInfoShoutcast = str;

					// Artist, album and year are always emptied here, so their sections stay
					// hidden; the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog( DIALOG_TRACK_INFO );

					// An empty result for a live stream records its URI, so the next request for
					// that stream skips the URL fetch.
					if ( item.trackType.isLiveStream() && track == ResolvedTrack.none() && isNewBadHtml( item.uri ) )
						lastBadHtml = item.uri;
				}
			} );
		}
	}

}
