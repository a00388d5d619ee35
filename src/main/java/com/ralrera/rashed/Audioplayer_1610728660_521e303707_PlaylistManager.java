/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, drops it if it is older than the allowed age, and publishes it as the
 * static shared playlist. An expand builds a larger playlist from that shared playlist plus four
 * string-array resources. A save writes the shared playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, which other components poll
 * through the static read helpers. A cancel is acted on in onStartCommand on the main thread, and
 * the worker checks the flags it sets after each long step.
 */
package com.ralrera.rashed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610728660_521e303707_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.example.audio.Audioplayer_1610728660_521e303707.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.audio.PlaylistManager.";
	/**
	 * SharedPreferences file that keeps the last status under KEY_STATUS, so the status outlives
	 * this service instance.
	 */
	private static final String PREFERENCES_NAME = "com.example.audio.Audioplayer_1610728660_521e303707.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";


	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";



    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns these and the main thread reads them in
	 * onStartCommand and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, every later request handled by this service
	 * instance reports a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is the input for later EXPAND and SAVE
	 * requests.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted; an
	 * intent without this extra gets one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent ret = new Intent(ACTION_LOAD, null, context, Audioplayer_1610728660_521e303707_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}


	public Audioplayer_1610728660_521e303707_PlaylistManager()
	{
		super("Audioplayer_1610728660_521e303707_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// The cancel must be handled here because onHandleIntent runs queued intents one after
		// another, so a queued cancel would only be seen after the running load or expand had
		// finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy()
	{
		// While a save runs, the loader field holds the save's loader, so it is not given the
		// cancel mode; only a load is.
		if (status != PlaylistStatus.SAVING)
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;

		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String action;

		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent carries no max-age extra.
				final long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Load playlist

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxLoadAge);
					// && binds tighter than ||, so this is true when the flag is set or either
					// worker reports a cancel; CANCELLED_LOADING then replaces whatever status
					// loadPlaylist stored.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
                        // A null playlist leaves loadPlaylist's status: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed or was cancelled.
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before broadcasting so receivers calling getSharedPlaylist
                            // see the new playlist. AudioService gets it only now, past the cancel
                            // check.
                            AudioService.onPlaylistLoaded(playlist);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name lets receivers tell a stale file from a missing or
                            // unreadable one.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Set only by an earlier successful load or expand, or by setSharedPlaylist;
				// without it the expand fails with ERROR_EXPANDING.
				final Playlist basePlaylist = getSharedPlaylist();
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				final boolean saveAfterExpanding;
				final Resources resources;
				final String[] fileNames;
				final String[] titles;
				final String[] descriptions;
				final String[] trackTypes;
				Playlist playlist = null;
				
				if (basePlaylist != null)
				{
					// Each id names a string-array resource; an absent extra reads as 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Handles a cancel that arrived before the expand started, so no expander is
					// built.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else
					{
						if (basePlaylist != null && (resources = getResources()) != null)
						{
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

							if (expander != null)
							{
								fileNames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// Carry over the base playlist's metadata
								expander.lastUpdated = basePlaylist.lastUpdated;
								expander.lastPlayed = basePlaylist.lastPlayed;
								expander.created = basePlaylist.created;
								expander.version = basePlaylist.version;
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during the expand wins even when a playlist was built, so the
					// result is not published.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (playlist != null || !cancelled)
					{
						// A cancel that came before the expand started was reported above.
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null)
                            {
                                // Broadcast expanded playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers calling
                                // getSharedPlaylist get the expanded playlist.
                                sharedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
							// Saves the expanded playlist itself, so the SAVED or ERROR_SAVING
							// status and broadcast come after the EXPANDED broadcast.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						}
						else
						{
							// Reached when nothing was built and no cancel was seen, for example
							// when getResources returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylist.id);
						}
					}
				}
				else
				{
					// No base playlist exists, so the error carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the shared playlist currently holds, from the last load or
				// expand.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save playlist
				savePlaylist(sharedPlaylist, filename);

			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}


	/**
	 * Returns a playlist only when the load finished without failure or cancel and the file is
	 * fresh; in every other case it returns null and the status says why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxLoadAge)
	{
		Playlist ret = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// The clock is read before loading, so the age runs from the start of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status at LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long age = now - loader.timestamp;
					// A max age of 0 or less accepts any file; otherwise a timestamp in the future
					// (negative age) counts as stale. Example: max age 86400000 ms and a file
					// written 7200000 ms ago gives age 7200000, so it is FRESH.
					if (maxLoadAge <= 0 || age >= 0 && age <= maxLoadAge)
					{
						ret = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}


    private void savePlaylist(final Playlist playlist, final String filename)
    {

        // A null playlist, for example SAVE before any load, or a null or empty filename fails at
        // once without touching the file.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Putting the save's loader in the shared field, with status SAVING, keeps onDestroy
            // from giving it the cancel mode.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast only after SAVED is stored, so receivers reading the status see
                    // the result.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

    }

	/**
	 * Returns the shared playlist.
	 */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}


	/**
	 * Lets other code provide the base playlist for EXPAND and SAVE without a load.
	 */
	static void setSharedPlaylist(final Playlist value)
	{
		sharedPlaylist = value;
	}


	/**
	 * The field feeds the broadcasts' EXTRA_STATUS; the stored copy feeds readStatus in other
	 * components.
	 */
	private void setStatus(final PlaylistStatus value)
	{
		status = value;
		storeStatus(KEY_STATUS, value);
	}


	private void storeStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		final SharedPreferences.Editor editor;

		if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null)
		{
			editor.putString(key, status.name());
			// commit writes synchronously, so the new status can be read back before the worker
			// goes on to its next step.
			editor.commit();
		}
	}
	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(KEY_STATUS))
				ret = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	
	/**
	 * These checks read the last stored status, not whether the service is running.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    /**
     * @param filename Name of the file the playlist was saved to
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries the status at the moment of failure so receivers can tell a cancel from an error;
     * the filename and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
