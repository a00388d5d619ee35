/*
 * Runs a service that keeps one current map of cached audio items, picked by a cache file name,
 * and drives the helper services that download tracks, load, save and update cache files. Work
 * reaches it through onStartCommand actions or, when bound, through its public methods. It learns
 * each helper's result from local broadcasts caught by four inner receivers, which update item
 * states and send the service's own AudioCache broadcasts. A static registry of maps by name is
 * shared with code outside the instance, and unsaved changes are found by comparing a change time
 * with a save time. The receivers are registered in onCreate; onDestroy unregisters them, saves
 * pending changes and detaches the map listeners.
 */
package com.ralrera.rashed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralrera.rashed.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also acts as a TrackInfoLoader, so item info and state changes made through it land on the
 * current map.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {
	/**
	 * Static registry of maps by cache file name, created on first use by registerCache; it is
	 * shared by all instances and outlives any one of them.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * An empty name means no cache file is selected yet, which makes selectFile adopt the first
	 * name it gets and merge the existing items into it.
	 */
	private String currentCacheName = "";
	/**
	 * Name of the file a load was last started for; loadFile won't start a second load for the
	 * same name, and the loader results clear it.
	 */
	private String loadingFileName;
	/**
	 * A name queued for loading once the current save ends; each saver outcome loads it and then
	 * clears it.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the file being saved; startSaver won't start a second save for it, and saver
	 * broadcasts for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * Receives every item state change after the STATUS_CHANGE broadcast has gone out.
	 */
	private TrackInfoLoader.Listener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts calls to startDownloadForeground; each finished, cancelled or failed download that
	 * belongs to this service takes one off, and on reaching zero or below it is reset to 0,
	 * changes are saved and the foreground notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Changes count as unsaved only while lastChangeTime is later than lastSaveTime. When the SAVED
	 * broadcast arrives, lastSaveTime takes saveStartTime, the time that save started, so changes
	 * made while it ran stay unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Set by startSaver and copied into lastSaveTime only when that save reports SAVED.
	 */
	private long saveStartTime;
	/**
	 * Moved forward by every item state change and by each applied load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Keys whose downloads this service started or saw start; the set is null when empty and goes
	 * back to null when its last key is removed.
	 */
	private Set<String> downloadingUris;
	/**
	 * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast that
	 * carries the path that could not be deleted.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(final String key, final String path, final boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Made by the field initializer; onCreate replaces it when it is null or the EMPTY sentinel,
	 * and onDestroy sets it to null, which turns the delegating setters and getters into no-ops.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
	/**
	 * Installed on whichever map is current, so each state change marks the cache as changed and
	 * is announced with the state's enum name and the key.
	 */
	private TrackInfoLoader.Listener mapCacheListener = new TrackInfoLoader.Listener() {
		@Override
		public final void setItemState(final String key, final CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.ralrera.rashed.AudioCache.broadcast.STATUS_CHANGE")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.ralrera.rashed.extra.STATUS", state.name())
			.putExtra("com.ralrera.rashed.extra.FILE", key));
			if (listener != null) {
				listener.setItemState(key, state);
			}
		}
	};

	/**
	 * The size value passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Every download posts under the same notification id, so all downloads share one notification
	 * while the counter tracks how many are running.
	 */
	private void startDownloadForeground(final Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Empty or null names are ignored, and a null cache removes the name from the registry instead
	 * of storing it.
	 */
	public static void registerCache(final String audioFileName, final AudioCacheMap cache) {
		if (audioFileName == null || audioFileName.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			if (cache != null) {
				cacheMaps.put(audioFileName, cache);
			} else {
				cacheMaps.remove(audioFileName);
			}
		}
	}
	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCache(final String audioFileName) {
		if (audioFileName != null && audioFileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(audioFileName);
		}
		return null;
	}
	/**
	 * Stores a "notfound_" flag for the name in the private "AudioCacheService" preferences;
	 * mergeAndDelete reads it and skips names that have failed before.
	 */
	private static void markNotFound(final Context context, final String audioFileName) {
		if (audioFileName == null || audioFileName.length() <= 0) {
			return;
		}
		final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + audioFileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * A null map, an empty name or a save already running for that name makes this a no-op.
	 */
	private void startSaver(final String audioFileName, final AudioCacheMap cache) {
		if (audioFileName == null || audioFileName.length() <= 0 || cache == null || audioFileName.equals(savingFileName)) {
			return;
		}
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// Puts the map in the static registry under the name before the saver starts, so the map
		// being saved can be found by name through getCache.
		registerCache(audioFileName, cache);
		intent.putExtra("com.ralrera.rashed.extra.FILENAME", audioFileName);
		savingFileName = audioFileName;
		// Recorded before the saver starts, so changes made while the save runs count as newer
		// than it.
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}


	@Override
	public IBinder onBind(final Intent intent) {
		// Binding hands out a ServiceBinder that wraps this instance, so clients can call the
		// public methods directly.
		return new ServiceBinder<>(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; this one is low importance, hidden on the
		// lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel audioCacheNotificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			audioCacheNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioCacheNotificationChannel.setShowBadge(false);
			audioCacheNotificationChannel.enableLights(false);
			audioCacheNotificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioCacheNotificationChannel);
		}
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
		}
		// The current map must carry the state listener, or item changes would neither be
		// broadcast nor mark the cache as changed.
		currentCache.cacheListener = mapCacheListener;
		// Each receiver is created and registered only when its field is null, so a receiver is
		// never registered twice.
		if (downloaderReceiver == null) {
	        final IntentFilter downloaderFilter = new IntentFilter("com.ralrera.rashed.FileDownloader.broadcast.DOWNLOADED");
	        downloaderFilter.addAction("com.ralrera.rashed.FileDownloader.broadcast.DOWNLOADING");
	        downloaderFilter.addAction("com.ralrera.rashed.FileDownloader.broadcast.PROGRESS");
	        downloaderFilter.addAction("com.ralrera.rashed.FileDownloader.broadcast.CANCELLED");
	        downloaderFilter.addAction("com.ralrera.rashed.FileDownloader.broadcast.ERROR");
	        downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
	        }
		}
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.ralrera.rashed.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ralrera.rashed.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ralrera.rashed.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// A new receiver starts with no save in progress, so no earlier name can block
				// startSaver.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.ralrera.rashed.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ralrera.rashed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ralrera.rashed.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ralrera.rashed.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter("com.ralrera.rashed.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ralrera.rashed.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ralrera.rashed.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.ralrera.rashed.AudioCache.action.START")) {
		} else if (action.equals("com.ralrera.rashed.AudioCache.action.SAVE_CACHE")) {
			String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the current cache name.
			if ((audioCacheFileName == null || audioCacheFileName.length() == 0)
					&& currentCacheName != null && currentCacheName.length() > 0) {
				audioCacheFileName = currentCacheName;
			}
			// With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes; without
			// it the save always starts.
			if (!intent.getBooleanExtra("com.ralrera.rashed.extra.ONLY_IF_CHANGED", false)
					|| hasUnsavedChanges()) {
				saveCache(audioCacheFileName);
			}
		} else if (action.equals("com.ralrera.rashed.AudioCache.action.LOAD_CACHE")) {
			String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.FILENAME");
			if ((audioCacheFileName == null || audioCacheFileName.length() == 0)
					&& currentCacheName != null && currentCacheName.length() > 0) {
				audioCacheFileName = currentCacheName;
			}
			loadFile(audioCacheFileName);
		} else if (action.equals("com.ralrera.rashed.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.ralrera.rashed.AudioCache.action.DOWNLOAD")) {
			final String key = intent.getStringExtra("com.ralrera.rashed.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ralrera.rashed.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.ralrera.rashed.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralrera.rashed.extra.AUTOPLAY_INTENT");
			// The PendingIntent is passed through untouched and fired only once the download has
			// finished.
			startDownload(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ralrera.rashed.AudioCache.action.DELETE")) {
			final String key = intent.getStringExtra("com.ralrera.rashed.extra.FROM_URI");
			deleteCachedFile(key);
		}
		return Service.START_NOT_STICKY;
	}
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The maps can outlive the service in the static registry, so their listeners are detached
		// to stop callbacks into a destroyed service.
		if (cacheMaps != null) {
			// Each registered map loses both listeners, so callbacks from maps kept in the
			// registry can no longer reach this instance.
			for (final AudioCacheMap cache : cacheMaps.values()) {
				cache.cacheListener = null;
				cache.deleteListener = null;
			}
		}
		if (currentCache != null) {
			currentCache.cacheListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	private void saveCache(final String audioFileName) {
		// Saves the current map under whatever name is given, which can differ from
		// currentCacheName.
		startSaver(audioFileName, currentCache);
	}
	/**
	 * With no registered map for the name, this creates and registers a new one and starts loading
	 * it. Otherwise it adopts the registered map. In both cases the previous current map is merged
	 * into the new one, only when loadNow is set, and the listeners are moved onto the new current
	 * map.
	 */
	private void selectCache(final String audioFileName, final boolean loadNow) {
		final AudioCacheMap cache = getCache(audioFileName);
		if (cache == null) {
			final AudioCacheMap previousCache = currentCache;
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
			// The new map takes the old map's items before it is registered and its load is
			// started.
			if (loadNow && previousCache != null) {
				currentCache.mergeFrom(previousCache);
			}
			currentCache.cacheListener = mapCacheListener;
			registerCache(audioFileName, currentCache);
			loadFile(audioFileName);
		} else {
			cache.deleteListener = mapDeleteListener;
			cache.cacheListener = mapCacheListener;
			if (loadNow && currentCache != null) {
				// Skips merging a map into itself when the registered map is already current.
				if (cache != currentCache) {
					cache.mergeFrom(currentCache);
				}
			}
			currentCache = cache;
		}
		// The name is switched only after the map is in place, so loader results for this name are
		// matched against the map now selected.
		currentCacheName = audioFileName;
	}
	/**
	 * Writes back only the current map under the current name.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentCacheName, currentCache);
		}
	}
	private void broadcastAlreadyInCache(final String key, final String path) {
		localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.ralrera.rashed.AudioCache.broadcast.ALREADY_IN_CACHE")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.ralrera.rashed.extra.FROM_URI", key)
			.putExtra("com.ralrera.rashed.extra.TO_PATH", path));
	}
	final void broadcastDownloaded(final String key, final String path) {
		localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.ralrera.rashed.AudioCache.broadcast.DOWNLOADED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.ralrera.rashed.extra.FROM_URI", key)
			.putExtra("com.ralrera.rashed.extra.TO_PATH", path));
	}
	final void broadcastDeleted(final String key, final String path) {
		localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.ralrera.rashed.AudioCache.broadcast.DELETED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.ralrera.rashed.extra.FROM_URI", key)
			.putExtra("com.ralrera.rashed.extra.TO_PATH", path));
	}
	/**
	 * Sends ERROR with an empty FILE extra, for failures that carry no key or message.
	 */
	final void broadcastError() {
		localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.ralrera.rashed.AudioCache.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.ralrera.rashed.extra.FILE", ""));
	}
	final void broadcastErrorMessage(final String key, final String message) {
		localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.ralrera.rashed.AudioCache.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.ralrera.rashed.extra.ERROR_MESSAGE", message)
			.putExtra("com.ralrera.rashed.extra.FILE", key));
	}
	final void broadcastLoaded(final String audioCacheFileName) {
		localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.ralrera.rashed.AudioCache.broadcast.LOADED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.ralrera.rashed.extra.FILENAME", audioCacheFileName));
	}
	final void broadcastCancelled(final String audioCacheFileName) {
		localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.ralrera.rashed.AudioCache.broadcast.CANCELLED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.ralrera.rashed.extra.FILENAME", audioCacheFileName));
	}
	/**
	 * Example: a change at 1000 while a save started at 900 is running; when SAVED arrives
	 * lastSaveTime becomes 900, so 1000 > 900 keeps the cache unsaved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; content text and progress set on it remain in every later
		// notification until they are set again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private void addDownloading(final String key) {
		if (downloadingUris == null) {
			// Created lazily, since the receivers reset the set to null each time it empties.
			downloadingUris = new ArraySet<>();
		}
		downloadingUris.add(key);
	}

	// Public interface and helpers.

	@Override
	public final void setItemInfo(final String key, final int position, final CacheState state) {
		// Setters delegate to the current map and do nothing once onDestroy has cleared it; state
		// changes go through the map's listener and are broadcast from there.
		if (currentCache != null) {
			currentCache.setItemInfo(key, position, state);
		}
	}
	@Override
	public final void setItemState(final String key, final CacheState state) {
		if (currentCache != null) {
			currentCache.setItemState(key, state);
		}
	}
	public final void setItemSaved(final String key, final boolean isSaved) {
		if (currentCache != null) {
			currentCache.setItemSaved(key, isSaved);
		}
	}
	public final void setFileSize(final String key, final int size) {
		if (currentCache != null) {
			currentCache.setFileSize(key, size);
		}
	}
	public final void setPlaybackPosition(final String key, final int ms) {
		if (currentCache != null) {
			currentCache.setPlaybackPosition(key, ms);
		}
	}
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the state change and the counter update
	 * arrive later with the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(final String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			final CacheState state = currentCache.getItemState(key);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				final Intent intent = new Intent("com.ralrera.rashed.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ralrera.rashed.extra.FROM_URI", key);
				intent.putExtra("com.ralrera.rashed.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ralrera.rashed.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(intent);
			}
		}
	}

	public final boolean downloadFile(final String key) {
		// Same as startDownload with no overwrite and no autoplay.
		return startDownload(key, false, false, null);
	}
	final boolean isDownloading(final String key) {
		// Null-safe: false when no downloads are tracked or the key is null.
		return downloadingUris != null && key != null && downloadingUris.contains(key);
	}
	/**
	 * True means the download is running, was started or is not needed; false means the key is
	 * invalid, there is no current map or caching is off.
	 */
	public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		if (isDownloading(key)) {
			return true;
		}
		if (currentCache == null || key == null || key.length() <= 0) {
			return false;
		}
		// When the file is cached and still on disk, the item is marked READY and announced as
		// already cached; this runs before the enabled check, so it works even with caching off.
		if (!overwrite && currentCache.isCached(key)) {
			final String path = currentCache.getFilePath(key);
			if (new File(path).exists()) {
	    		currentCache.setItemState(key, CacheState.READY);
				broadcastAlreadyInCache(key, path);
		        return true;
			}
		}
		if (!CacheSettings.isEnabled()) {
			return false;
		}
		// Foreground starts before the downloader is asked, so the later decrement from its result
		// is balanced by this increment.
		startDownloadForeground(getNotificationBuilder().setContentText("").build());
    	currentCache.setItemState(key, CacheState.QUEUED);
		new File(currentCache.getCacheDirectory()).mkdirs();
		final String tempPath = currentCache.newTempPath(key);
		// The temp path is stored on the map, while the downloader gets the final file path in
		// TO_PATH.
		currentCache.setTempPath(key, tempPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.ralrera.rashed.extra.FROM_URI", key);
		intent.putExtra("com.ralrera.rashed.extra.TO_PATH", currentCache.getFilePath(key));
		intent.putExtra("com.ralrera.rashed.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.ralrera.rashed.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.ralrera.rashed.extra.AUDIO_CACHE_FILENAME", currentCacheName);
		intent.putExtra("com.ralrera.rashed.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.ralrera.rashed.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.ralrera.rashed.extra.OVERWRITE", overwrite);
		// An HTML reply is listed as unacceptable, so such a reply is not stored as the audio
		// file.
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.ralrera.rashed.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// Tracked only after the downloader service has been started.
		addDownloading(key);
		return true;
	}

	/**
	 * The name must not be null, since its length is read first. Picking the current name does
	 * nothing; with no name yet, the first one adopts the current items; otherwise the current map
	 * is registered and saved under its own name before the switch, which doesn't merge.
	 */
	public final void selectFile(final String audioCacheFileName) {
		if (audioCacheFileName.length() > 0) {
			if (currentCache != null) {
				if (audioCacheFileName.equals(currentCacheName)) {
					return;
				}
				if (currentCacheName == null || currentCacheName.length() <= 0) {
					selectCache(audioCacheFileName, true);
					return;
				}
				registerCache(currentCacheName, currentCache);
				saveCache(currentCacheName);
			}
			selectCache(audioCacheFileName, false);
		}
	}
	/**
	 * Loads for an empty name, or for the name already loading, are skipped; the result comes back
	 * to AudioCacheLoaderReceiver.
	 */
	final void loadFile(final String audioCacheFileName) {
		if (audioCacheFileName != null && audioCacheFileName.length() > 0 && !audioCacheFileName.equals(loadingFileName)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ralrera.rashed.extra.FILENAME", audioCacheFileName);
			loadingFileName = audioCacheFileName;
			startService(intent);
			// A load started directly for the pending name takes it off the queue, so the saver
			// receiver won't load it again.
			if (audioCacheFileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}
	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set; names flagged as not
	 * found, and the current name, are skipped. The loader receiver then does the merge and
	 * deletes the file.
	 */
	public final void mergeAndDelete(final String audioCacheFileName) {
		if (audioCacheFileName.length() > 0) {
			boolean notFound = false;
			if (audioCacheFileName.length() > 0) {
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + audioCacheFileName, false);
				}
			}
			if (!notFound && !audioCacheFileName.equals(currentCacheName)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ralrera.rashed.extra.FILENAME", audioCacheFileName);
				intent.putExtra("com.ralrera.rashed.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	/**
	 * True means the deletion was handled or started, not that the file is gone: the deletion runs
	 * in a FileDeleteTask and its result arrives only through the callback.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (currentCache == null || key == null || key.length() <= 0 || !CacheSettings.isEnabled()
				|| !currentCache.isCached(key)) {
			return false;
		}
		final String path = currentCache.getFilePath(key);
		if (path != null && path.length() > 0) {
			// A file already missing is just marked unsaved and READY, with no DELETED broadcast.
			if (!new File(path).exists()) {
				currentCache.setItemSaved(key, false);
				currentCache.setItemState(key, CacheState.READY);
			} else {
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public void onResult(final boolean result) {
						if (result) {
							setItemSaved(key, false);
							setItemState(key, CacheState.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			}
		}
		return true;
	}

	// Public getters.

	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getCacheDirectory();
		}
		return "";
	}
	public final String getFilePath(final String key) {
		if (currentCache != null) {
			return currentCache.getFilePath(key);
		}
		return "";
	}
	/**
	 * A saved path of a CacheItem is relative to the cache directory.
	 */
	public final String getCachedFilePath(final String path) {
		// Example: with cache directory "/x/cache", "track.mp3" becomes "/x/cache/track.mp3",
		// while an absolute path is returned as it is.
		return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
	}
	public final String getTempPath(final String key) {
		if (currentCache != null) {
			return currentCache.getTempPath(key);
		}
		return "";
	}
	public final CacheItem getCacheItem(final String key) {
		if (currentCache != null) {
			return currentCache.getCacheItem(key);
		}
		// Without a current map the caller gets CacheItem.empty(), never null.
		return CacheItem.empty();
	}
	public final boolean isCached(final String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		}
		return false;
	}
	public final boolean isDownloaded(final String key) {
		if (currentCache != null) {
			return currentCache.isDownloaded(key);
		}
		return false;
	}


	/**
	 * Handles the downloader's events; an event is handled only when its AUDIO_CACHE_FILENAME is
	 * the current cache name or the current map reports the key as downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String key;
			final String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.AUDIO_CACHE_FILENAME");
			final boolean currentFile = audioCacheFileName != null && audioCacheFileName.equals(currentCacheName);
			if ("com.ralrera.rashed.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				key = intent.getStringExtra("com.ralrera.rashed.extra.FROM_URI");
				if (key == null || key.length() <= 0
						|| !currentFile && !currentCache.isDownloaded(key)) {
					// Not our track.
				} else {
					final String tempPath = intent.getStringExtra("com.ralrera.rashed.extra.TO_PATH");
					// Also adds the key to the tracked set, so the later result is counted even
					// for a download this instance did not start.
					currentCache.setItemState(key, CacheState.DOWNLOADING);
					addDownloading(key);
					localBroadcastManager.sendBroadcast(new Intent()
			        	.setAction("com.ralrera.rashed.AudioCache.broadcast.DOWNLOADING")
			        	.addCategory(Intent.CATEGORY_DEFAULT)
		        		.putExtra("com.ralrera.rashed.extra.FROM_URI", key)
		        		.putExtra("com.ralrera.rashed.extra.TO_PATH", tempPath));
				}
			}
			if ("com.ralrera.rashed.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				key = intent.getStringExtra("com.ralrera.rashed.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// The current map is marked saved and DOWNLOADED, and autoplay fires if asked;
					// a cancelled PendingIntent is ignored.
					if (currentFile || currentCache.isDownloaded(key)) {
						final String path = intent.getStringExtra("com.ralrera.rashed.extra.TO_PATH");
						currentCache.setItemSaved(key, true);
						currentCache.setItemState(key, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.ralrera.rashed.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralrera.rashed.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (final PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before the key leaves the set; afterwards isDownloading would
						// always be false.
						final boolean isMyDownload = currentFile || isDownloading(key);
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(key, path);
						if (isMyDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file goes to AudioCacheUpdater, which records
					// it in that file; its SAVED broadcast finishes the bookkeeping in
					// AudioCacheUpdaterReceiver.
					if (!currentFile) {
						// Dispatch for update state.
						final String path = intent.getStringExtra("com.ralrera.rashed.extra.TO_PATH");
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
								&& key != null && !key.isEmpty()
								&& path != null && !path.isEmpty()) {
							final Intent updaterIntent = new Intent("com.ralrera.rashed.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Carries all of the downloader's extras, autoplay included,
								// before the explicit file name, key and path are set.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.ralrera.rashed.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("com.ralrera.rashed.extra.KEY", key);
							updaterIntent.putExtra("com.ralrera.rashed.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}
			if ("com.ralrera.rashed.FileDownloader.broadcast.PROGRESS".equals(action)) {
				key = intent.getStringExtra("com.ralrera.rashed.extra.FROM_URI");
				if (key == null || key.length() <= 0
						|| !currentFile && !currentCache.isDownloaded(key)) {
					// Not our track.
				} else {
		            // Example: TO_PATH "/a/b/track.tmp" shows as "track.tmp"; a path with only
		            // backslashes is cut after its last backslash instead. Byte counts are cast to
		            // int for setProgress.
		            final long count = intent.getLongExtra("com.ralrera.rashed.extra.PROGRESS_BYTES", 0);
		            final long total = intent.getLongExtra("com.ralrera.rashed.extra.TOTAL_BYTES", 0);
		            final String tempPath = intent.getStringExtra("com.ralrera.rashed.extra.TO_PATH");
		            String fileName = "";
		            if (tempPath != null) {
		            	fileName = tempPath;
		            	int lastSlashPos = fileName.lastIndexOf('/');
		            	if (lastSlashPos < 0) {
		            		lastSlashPos = fileName.lastIndexOf('\\');
		            	}
		            	if (lastSlashPos >= 0) {
		            		fileName = fileName.substring(lastSlashPos + 1);
		            	}
		            }
					final Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) total, (int) count, false)
							.build();
			        // Updates the one shared download notification in place, under the id
			        // startForeground used.
			        notificationManager.notify(R.id.audio_download_notification, notification);
				}
		        return;
			}
			if ("com.ralrera.rashed.FileDownloader.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.ralrera.rashed.extra.FROM_URI");
				if (key != null && key.length() > 0
						&& (currentFile || currentCache.isDownloaded(key))) {
					currentCache.setItemState(key, CacheState.CANCELLED);
					// The counter drops only for downloads this service tracks or that belong to
					// the current file.
					if (currentFile || isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.ralrera.rashed.FileDownloader.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.ralrera.rashed.extra.FROM_URI");
				if (key != null && key.length() > 0
						&& (currentFile || currentCache.isDownloaded(key))) {
					currentCache.setItemState(key, CacheState.ERROR);
					// A downloader message is passed on with the key; without one, a bare ERROR is
					// sent.
					final String errorMessage = intent.getStringExtra("com.ralrera.rashed.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(key, errorMessage);
					} else {
						broadcastError();
					}
					if (currentFile || isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Handles saver results only for savingFileName; each outcome clears it and then loads any
	 * pending file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ralrera.rashed.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.FILENAME");
				if (audioCacheFileName == null || !audioCacheFileName.equals(savingFileName)) {
					// Not our save.
				} else {
					// Uses the save's start time, not the arrival time, so changes made during the
					// save stay unsaved.
					lastSaveTime = saveStartTime;
					localBroadcastManager.sendBroadcast(new Intent()
			        	.setAction("com.ralrera.rashed.AudioCache.broadcast.SAVED")
			        	.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.ralrera.rashed.extra.FILENAME", audioCacheFileName));
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("com.ralrera.rashed.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.FILENAME");
				if (audioCacheFileName == null || !audioCacheFileName.equals(savingFileName)) {
					// Not our save.
				} else {
					broadcastCancelled(audioCacheFileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("com.ralrera.rashed.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.FILENAME");
				if (audioCacheFileName == null || !audioCacheFileName.equals(savingFileName)) {
					// Not our save.
				} else {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Handles loader results, both for plain loads and for merge-and-delete loads.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ralrera.rashed.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.FILENAME");
				if (audioCacheFileName == null || audioCacheFileName.length() <= 0) {
					// Missing file name.
				} else {
					// The map loaded for the other file takes in the current map's items, becomes
					// current and is registered under the current name; the old file is then
					// deleted, flagged as not found and dropped from the registry.
					if (intent.getBooleanExtra("com.ralrera.rashed.extra.MERGE_AND_DELETE", false)) {
						boolean deleted = false;
						if (audioCacheFileName != null && audioCacheFileName.length() > 0
								&& !audioCacheFileName.equals(currentCacheName)) {
							// Nothing happens unless a map is registered under the loaded name.
							final AudioCacheMap cache = getCache(audioCacheFileName);
							if (cache != null) {
								deleted = true;
								if (cache != null) {
									cache.deleteListener = mapDeleteListener;
									cache.cacheListener = mapCacheListener;
									if (cache != currentCache) {
										if (currentCache != null) {
											cache.mergeFrom(currentCache);
										}
									}
									currentCache = cache;
									registerCache(currentCacheName, currentCache);
								}
								// The cache file lives in the app's private files directory; the
								// delete runs asynchronously and its result is ignored.
								final File cacheFile = getFileStreamPath(audioCacheFileName);
								final String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onResult(final boolean result) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, audioCacheFileName);
								if (audioCacheFileName != null && audioCacheFileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(audioCacheFileName);
								}
							}
						}
						if (deleted) {
							// Marks the merged map as changed, so the next saveIfChanged writes it
							// out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(audioCacheFileName);
						}
					} else if (audioCacheFileName.equals(currentCacheName)) {
						// loadNow merges the current items into the loaded map before it is
						// adopted.
						selectCache(audioCacheFileName, true);
						if (audioCacheFileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(audioCacheFileName);
						loadingFileName = "";
					}
				}
				return;
			}
			if ("com.ralrera.rashed.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.FILENAME");
				if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {
					broadcastCancelled(audioCacheFileName);
					loadingFileName = "";
				}
				return;
			}
			if ("com.ralrera.rashed.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.FILENAME");
				// A missing merge source is flagged so that mergeAndDelete won't try it again; a
				// missing plain load ends that load with an error.
				if (intent.getBooleanExtra("com.ralrera.rashed.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, audioCacheFileName);
				} else if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
			if ("com.ralrera.rashed.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String audioCacheFileName = intent.getStringExtra("com.ralrera.rashed.extra.FILENAME");
				// Merge-and-delete loader errors are ignored; only the tracked plain load reports
				// an error.
				if (intent.getBooleanExtra("com.ralrera.rashed.extra.MERGE_AND_DELETE", false)) {
				} else if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	/**
	 * Finishes the downloads handed to AudioCacheUpdater for cache files other than the current
	 * one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String key;
			if ("com.ralrera.rashed.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.ralrera.rashed.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.ralrera.rashed.extra.PATH");
					// Autoplay fires here because DOWNLOADED skipped it for downloads that belong
					// to another cache file.
					if (intent.getBooleanExtra("com.ralrera.rashed.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralrera.rashed.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (final PendingIntent.CanceledException e) {
							}
						}
					}
					// Only tracked downloads lower the counter, while DOWNLOADED is broadcast
					// either way.
					if (isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			if ("com.ralrera.rashed.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.ralrera.rashed.extra.KEY");
				if (key != null && key.length() > 0) {
					// As with SAVED, the count changes only for keys in the tracked set, so a
					// result for an untracked key leaves foreground state as it is.
					if (isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.ralrera.rashed.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.ralrera.rashed.extra.KEY");
				if (key != null && key.length() > 0) {
					// An updater error is not announced; it only releases the tracked key and its
					// share of the foreground count.
					if (isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
