package com.pribenix.singgasong.photo.jattdiclip2;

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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Results go out as
 * local broadcasts, and each status change is also stored in shared preferences so that other
 * components can read it with readStatus().
 */
public class Audio617918_PlaylistManager extends IntentService {

	// Name of shared preferences.
	private static final String PREFERENCES_NAME =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager";
	
	// Extra parameters to pass to the Intents to this Service.
	private static final String EXTRA_FILENAME =
			"com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Names of Intents that can be broadcast from this Service.
	private static final String ACTION_PLAYLIST_LOADED =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.ERROR";

	// Names of Intents that can be passed to this Service.
	private static final String ACTION_LOAD =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.action.CANCEL";

	// Identifying key in preferences for status.
	private static final String PREF_KEY_STATUS = "STATUS";


	public static String getPreferencesPrefix() {
		return PREFERENCES_NAME + ".";
	}

	// Indicates what the Service is currently doing.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The playlist that is currently loaded or expanded.
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	/**
	 * Class for loading playlists from file.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	/**
	 * Class for expanding playlists.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Only ACTION_CANCEL sets this and nothing in this class clears it, so every later LOAD or
	 * EXPAND handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelRequested = false;
	
	/**
	 * Used to broadcast the results of requests to this Service locally.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Creates an Intent that will carry a request for this Service
	 * to load a playlist with the given name.
	 * 
	 * @param c			A Context.
	 * @param filename	Name of the file that contains the playlist to be loaded.
	 * @return			The Intent to be sent to this Service via
	 * 					{@link android.content.Context#startService()}.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c,
				Audio617918_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts a playlist of any age, so intents built here never use the
		// one-day default in onHandleIntent().
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Instantiates a new Audio617918_PlaylistManager object; the name passed
	 * to the superclass is used to name the background thread.
	 */
	public Audio617918_PlaylistManager() {
		super("Audio617918_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This is the only place
	 * a CANCEL can reach a load or expansion already running on the worker thread. The cancel
	 * intent is still queued afterwards, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the intent is to cancel, we need to cancel the task
		// immediately.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();			
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading returns, and it takes priority over a loaded playlist:
					// p is dropped and currentPlaylist is left unchanged.
					if (cancelRequested || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						if (p != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Here status holds whatever loadPlaylist() left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the base stays fixed even if currentPlaylist is
				// reassigned later.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;

					// Get the array resources that are the matched-sets for
					// generating the playlist's items.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					// Optional filename is provided for saving.
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set still
					// counts as a save, and savePlaylist() then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));
					Playlist p = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander =
									new Playlist.PlaylistExpander(basePlaylist.id,
											basePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles =
										res.getStringArray(titlesResId);
								String[] descriptions =
										res.getStringArray(descriptionsResId);
								String[] trackTypes =
										res.getStringArray(trackTypesResId);
								expander.playlistUrl = basePlaylist.playlistUrl;
								expander.shoutcastFile = basePlaylist.shoutcastFile;
								expander.shoutcastServer = basePlaylist.shoutcastServer;
								expander.longPlayTolerance = basePlaylist.longPlayTolerance;
								expander.ownerClassName = basePlaylist.ownerClassName;
								p = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during the build takes priority over the result, and
					// currentPlaylist keeps the base playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (p != null) {
						// Status and AudioService are updated with the expanded playlist before
						// it replaces currentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see that first
						// and then SAVED or an error.
						if (save) {
							savePlaylist(p, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds at this moment. A null playlist or a null
				// or empty filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public void onDestroy() {
		// If loading or expanding is in process, need to cancel immediately.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Attempts to load the playlist with the given name.
	 * 
	 * @param fileName		Name of the file that contains the playlist to be loaded.
	 * @param maxAgeMillisecs	Maximum number of milliseconds that may have elapsed
	 * 					between the last save to the playlist and the current
	 * 					time for the playlist to be considered current. A value
	 * 					of zero or less accepts a playlist of any age.
	 * @return			The playlist loaded from the file, or null if the file
	 * 					was not found, the playlist is out of date, loading
	 * 					was cancelled or any other error occurs.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so time spent reading the file does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long elapsedMillisecs = currentTime - loader.timestamp;
					// A negative elapsed time, meaning a save time later than now, counts as stale
					// unless maxAgeMillisecs <= 0. For example, a max age of 86400000 with a save
					// 90000000 ms ago gives STALE.
					if ((maxAgeMillisecs <= 0 || 
							(elapsedMillisecs >= 0 &&
								elapsedMillisecs <= maxAgeMillisecs))) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Replaces the loader field with a saver for p. Success sets SAVED and broadcasts it. A null
	 * playlist, a null or empty filename, or an IOException sets ERROR_SAVING and broadcasts an
	 * error.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				boolean success = false;
				try {
					loader.write(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
				if (success) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf() throws IllegalArgumentException if
	 * the stored string is not a current PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}	
		return result;
	}
	
	/**
	 * The field feeds the broadcasts, and the stored copy feeds the static is* checks.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		storeStatus(PREF_KEY_STATUS, s);
	}

	private void storeStatus(String key, PlaylistStatus s) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit() writes synchronously, so a readStatus() right after setStatus() sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * EXTRA_STATUS carries the status at the time of the call, so setStatus() must come first. The
	 * filename and id extras are present only when non-null.
	 */
	private void broadcastError(String triggeringFileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (triggeringFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, triggeringFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks read the stored status, which outlives the service, so they reflect the last
	 * status written even when no instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.EXPANDING;
	}

}
