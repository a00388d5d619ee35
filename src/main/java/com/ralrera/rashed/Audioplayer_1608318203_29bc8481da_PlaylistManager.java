/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app's components as a local broadcast. The current status is
 * kept in a volatile field and also written to private SharedPreferences, so the static helpers
 * can read it without a service instance. The last loaded or expanded playlist sits in a static
 * field shared by every instance in the process and is also handed to AudioService. A cancel
 * request is handled in onStartCommand on the main thread, which sets flags that the worker thread
 * checks around loading and expanding. Expanding needs a current playlist, set earlier by a load
 * or by setCurrentPlaylist.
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

public class Audioplayer_1608318203_29bc8481da_PlaylistManager extends IntentService {
  /**
   * Name of the SharedPreferences file that holds the persisted status; saveStatus writes it and
   * getStatus reads it.
   */
  public static final String PREFS_NAME = "com.example.audioapp.Audioplayer_1608318203_29bc8481da.PlaylistManager";

  /**
   * Load requests carry a filename and an optional maximum age; when the age extra is absent,
   * onHandleIntent uses one day.
   */
  public static final String LOAD_ACTION = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.action.LOAD";
  public static final String KEY_FILENAME = "com.ralrera.rashed.PlaylistManager.extra.FILENAME";
  public static final String KEY_MAX_AGE_MILLISECS = "com.ralrera.rashed.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Expand requests carry four string-array resource ids, each defaulting to 0 when absent, plus
   * an optional filename and a flag to save the result.
   */
  public static final String EXPAND_ACTION = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.action.EXPAND";
  public static final String KEY_FILES_RES_ID = "com.ralrera.rashed.PlaylistManager.extra.FILES_RES_ID";
  public static final String KEY_TITLES_RES_ID = "com.ralrera.rashed.PlaylistManager.extra.TITLES_RES_ID";
  public static final String KEY_DESCRIPTIONS_RES_ID = "com.ralrera.rashed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String KEY_TRACK_TYPES_RES_ID = "com.ralrera.rashed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String KEY_SAVE_AFTER_EXPANDING = "com.ralrera.rashed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String SAVE_ACTION = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.action.SAVE";

  public static final String CANCEL_ACTION = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.action.CANCEL";

  /**
   * Error broadcasts always carry KEY_STATUS with the status name, and add the filename or
   * playlist id only when one is known.
   */
  public static final String ERROR_BROADCAST_RECEIVED = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.ERROR";
  public static final String PLAYLIST_LOADED_BROADCAST_RECEIVED = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_BROADCAST_RECEIVED = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED_BROADCAST_RECEIVED = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED_BROADCAST_RECEIVED = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.broadcast.PLAYLIST_SAVED";

  public static final String KEY_STATUS = "com.ralrera.rashed.PlaylistManager.extra.STATUS";
  public static final String KEY_PLAYLIST_ID = "com.ralrera.rashed.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Key inside PREFS_NAME under which the status enum's name() is stored.
   */
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static, so it outlives a destroyed service instance and is what the next expand or save
   * request works on.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  /**
   * Only onStartCommand sets this, and nothing here clears it, so after a cancel every later
   * request on the same instance sees it as true.
   */
  private volatile boolean cancelled;

  /**
   * Replaced for each load and each save, so onDestroy and a cancel always act on the most recent
   * loader.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  // Sends broadcasts to components within this application
  private LocalBroadcastManager broadcaster;

  public Audioplayer_1608318203_29bc8481da_PlaylistManager() {
    super("Audioplayer_1608318203_29bc8481da_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads without
   * error is accepted as FRESH.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1608318203_29bc8481da_PlaylistManager.class);
    intent.putExtra(KEY_FILENAME, filename);
    intent.putExtra(KEY_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Stored values come from name(), so valueOf
   * maps them back to the same constant.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * The result ends in a dot and is the common prefix of every action and broadcast constant that
   * starts with the same package path.
   */
  public static String getActionPrefix() {
    return "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager" + ".";
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns null when the load is cancelled, when the loader reports an error, when the data is
   * stale, or when an exception is thrown. In the cancel and loader-error cases the status is left
   * as LOADING, as set by the caller.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long startTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasError()) {
          // Age of the loaded data: a start of 10,000 and a timestamp of 9,000 give an elapsed
          // time of 1,000 ms.
          final long elapsedTime = startTime - loader.timestamp;
          // With a limit of 86,400,000, an age of 1,000 is FRESH. A negative age, meaning the
          // timestamp is later than the start, is treated as STALE.
          if (maxAgeMilliseconds <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeMilliseconds)) {
            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reports SAVED with a saved broadcast on success. A null playlist, or a null or empty filename,
   * skips writing and goes straight to ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean saveFailed = false;

    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the shared field so that onDestroy and a cancel can see a save that is in
      // progress.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          saveFailed = true;
        }
      } else {
        return;
      }
    } else {
      saveFailed = true;
    }

    if (saveFailed) {
      // Must come before broadcastError, which reads the status field for its KEY_STATUS extra.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates both the field and the preferences, so code inside this class and the static helpers
   * see the same value.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(STATUS_KEY, newStatus);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_BROADCAST_RECEIVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(KEY_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Takes the status from the field, so callers set the status first.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST_RECEIVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(KEY_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(KEY_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(KEY_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * commit() writes synchronously on the worker thread, so a getStatus call made after this
   * returns sees the new value.
   */
  private void saveStatus(final String key, final PlaylistStatus newStatus) {
    final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so it works from any component whether or not the service is
   * running.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The platform calls onCreate before any onHandleIntent call, so broadcaster is set before any
    // broadcast is sent.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader in the middle of a load or save is cancelled unless the status is SAVING, so a save
    // that has begun is not cut short by destroy.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(KEY_FILENAME);
        // Intents built by createLoadIntent always set 0 here, so this one-day default applies
        // only to intents built elsewhere.
        final long maxAgeMilliseconds = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliseconds);
          // A cancel from any source after the load returns overrides the result, even if a
          // playlist was built.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlistLoaded != null) {
            if (playlistLoaded != null) {
              final Intent newIntent = new Intent();
              newIntent.setAction(PLAYLIST_LOADED_BROADCAST_RECEIVED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist and AudioService's playlist are replaced only after a load that
              // succeeded and was not cancelled.
              AudioService.onPlaylistLoaded(playlistLoaded);
              currentPlaylist = playlistLoaded;
              newIntent.putExtra(KEY_FILENAME, filename);
              newIntent.putExtra(KEY_PLAYLIST_ID, playlistLoaded.id);
              broadcaster.sendBroadcast(newIntent);
            }
          } else {
            // KEY_STATUS holds whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            final Intent newIntent = new Intent();
            newIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_RECEIVED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(KEY_STATUS, status.name());
            newIntent.putExtra(KEY_FILENAME, filename);
            broadcaster.sendBroadcast(newIntent);
          }
        } else {
          // A missing or empty filename is reported as a load error without touching any file.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (EXPAND_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist previousPlaylist = currentPlaylist;
        if (previousPlaylist != null) {
          final String previousPlaylistId = previousPlaylist.id;
          // These ids are passed straight to getStringArray, so the caller must supply all four.
          final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(KEY_FILENAME);
          // Needs the save flag to be true and the filename not to be the empty string. A null
          // filename passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean savePlaylistCopy = !"".equals(filename) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
          Playlist newExpandedPlaylist = null;
          // A cancel that arrived before expansion began stops the work before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, previousPlaylist.id);
          } else if (previousPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the previous playlist's id and title, and its creator,
              // info, annotation and image are copied over, so these carry into the expanded
              // result.
              expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.creator = previousPlaylist.creator;
                expander.info = previousPlaylist.info;
                expander.annotation = previousPlaylist.annotation;
                expander.image = previousPlaylist.image;
                newExpandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion takes priority, even if build() already produced a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, previousPlaylistId);
          } else if (newExpandedPlaylist != null || !cancelled) {
            // A cancel that came before the expand started was reported above.
            if (newExpandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService gets the expanded playlist; currentPlaylist is swapped only
              // afterwards.
              AudioService.onPlaylistExpanded(newExpandedPlaylist);
              if (newExpandedPlaylist != null) {
                final Intent newIntent = new Intent();
                newIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_RECEIVED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newExpandedPlaylist;
                newIntent.putExtra(KEY_PLAYLIST_ID, newExpandedPlaylist.id);
                broadcaster.sendBroadcast(newIntent);
              }
              // The copy is saved only after the expanded broadcast is sent, so receivers hear
              // about the expansion before any saved or error broadcast.
              if (savePlaylistCopy) {
                savePlaylist(newExpandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, previousPlaylistId);
            }
          }
        } else {
          // There is nothing to expand without a current playlist, so the error carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (SAVE_ACTION.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds at this point; if it is null, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlistToSave = currentPlaylist;
        final String filename = intent.getStringExtra(KEY_FILENAME);
        savePlaylist(playlistToSave, filename);
      } else if (CANCEL_ACTION.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // This runs on the main thread before the intent is queued, so a cancel takes effect at once
    // instead of waiting behind queued work. The cancel intent is still queued by super, and
    // onHandleIntent ignores it.
    if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
