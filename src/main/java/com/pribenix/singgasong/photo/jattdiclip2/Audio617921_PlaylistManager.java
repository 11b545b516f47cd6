package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class deals with loading, saving
 * and expanding a playlist
 *
 */
public class Audio617921_PlaylistManager extends IntentService {

	/**
	 * The static readStatus helpers read the status from this same file, so the name must match
	 * the one writeStatus uses.
	 */
	private static final String PREFERENCE_FILE_NAME = "com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager";
	
	private static final String ACTION_PREFIX =
			"com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.";

	// Intent actions received by this IntentService
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

	// Broadcast actions returned to calling activity
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra names for intents sent to this IntentService
	private static final String EXTRA_FILENAME = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Keys for things which are saved to shared preferences
	private static final String SP_STATUS = "STATUS";

	// 24 hours
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;

	// The most recently loaded or expanded playlist
	private static Playlist loadedPlaylist = null;

	// Status of playlist, accessible to all threads
	// by virtue of it being volatile
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// For sending Intents to other components within our own application
	private LocalBroadcastManager localBroadcastManager;

	// For loading a playlist, cancelling load
	private volatile Playlist.PlaylistLoader loader;
	// For expanding a playlist, cancelling expansion
	private volatile Playlist.PlaylistExpander expander;
	// For cancelling load or expansion
	private volatile boolean cancelled;

	/**
	 * Create a Intent for loading a playlist
	 * @param context
	 * @param playlistFileName
	 * @return
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		// Setting the component class makes this an explicit intent, so only this service receives
		// the load action.
		Intent playlistLoadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, 
				Audio617921_PlaylistManager.class);
		playlistLoadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// loadPlaylist treats any value of zero or below as "accept any age", so the 24 hour
		// default does not apply to intents built here.
		playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				// 0 means no age limit
				0L); 
		return playlistLoadIntent;
	}

	/**
	 * Create an IntentService with given name for debugging
	 */
	public Audio617921_PlaylistManager() {
		// The name becomes the name of the IntentService worker thread that runs onHandleIntent.
		super("Audio617921_PlaylistManager");
	}

	/**
	 * Load a playlist from a local file
	 * @param playlistFileName File name to load
	 * @param maxPlaylistAgeMillisecs Maximum acceptable
	 * age in milliseconds for the local file.
	 * @return The loaded playlist, or null if loading failed.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillisecs) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is taken before the read, so the time spent reading does not add to the
				// playlist's age.
				long nowTimeMillisecs = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				// On a cancelled read, result stays null and the status is left as the caller set
				// it; a failed one reports ERROR_LOADING below.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// Check age of data
					long playlistAgeMillisecs = nowTimeMillisecs - loader.timestamp;
					// Example: with a max of 86,400,000 ms and a file stamped one hour ago, the
					// age is 3,600,000 ms and is accepted. A negative age (timestamp in the
					// future) is rejected unless the max is zero or below.
					if ( (maxPlaylistAgeMillisecs <= 0) ||
						 ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxPlaylistAgeMillisecs)) ) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// loadedPlaylist is not set yet at this point;
						// broadcastPlaylistLoadedBroadcast sets it later.
						AudioService.onPlaylistLoaded(result);
					} else {
						// The data we have is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This must stay ahead of the IOException catch, because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the last known status of the playlist manager from shared preferences
	 * @return The last known status
	 */
	static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;

		SharedPreferences shared_preferences = context_wrapper.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		if ((shared_preferences != null) && shared_preferences.contains(SP_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is no longer an enum
			// constant name, so renaming constants affects values already stored.
			playlist_status = PlaylistStatus.valueOf(shared_preferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlist_status;
	}

	/**
	 * Calculate the prefix used for all intent actions brodcast by PlaylistManager
	 * @return String representing the intent actions prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Set the playlist that is in fact loaded
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Save a playlist
	 * @param playlist Playlist to save
	 * @param playlistFilename Filename to save it to
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean save_success = false;

		// A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING.
		if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so a cancel in onStartCommand can reach it.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.write(this, playlistFilename);
					save_success = true;
					// The status is set to SAVED before the broadcast, so receivers that call
					// readStatus see the final state.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					save_success = false;
				}
			}
		}

		if (!save_success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// playlistFilename may be null here; broadcastError then leaves the extra out.
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Set status
	 * @param playlist_status
	 */
	private void setStatus(PlaylistStatus playlist_status) {
		// The volatile field is updated first for the status.name() extras. commit() then persists
		// it for the static readers.
		status = playlist_status;
		writeStatus(SP_STATUS, playlist_status);
	}

	/**
	 * Send broadcast that playlist was saved.
	 * This is sent via local broadcast intent, so it
	 * is delivered only within our own application.
	 * @param playlistFilename
	 */
	private void broadcastPlaylistSaved(String playlistFilename) {

		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(playlistSavedIntent);

	}

	/**
	 * Save the designated playlist manager status to shared preferences
	 * @param preference_key Key to store the status under
	 * @param status Status to store
	 */
	private void writeStatus(String preference_key, PlaylistStatus status) {
		SharedPreferences shared_preferences = this.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		if (shared_preferences != null) {
			SharedPreferences.Editor editor = shared_preferences.edit();
			if (editor != null) {
				editor.putString(preference_key, status.name());
				// commit() writes synchronously. Every setStatus call comes from onHandleIntent,
				// so it runs on the worker thread, not the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Send broadcast that there was an error.
	 * The status field will contain a PlaylistStatus
	 * explaining the error.
	 * This is sent via local broadcast intent, so it
	 * is delivered only within our own application.
	 * @param playlistFilename
	 * @param playlistId
	 */
	private void broadcastError(String playlistFilename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was set last, so callers must call setStatus before
		// broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Get loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Is Playlist Manager currently expanding?
	 */
	static boolean isExpanding(ContextWrapper context_wrapper) {
		if (readStatus(context_wrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Is Playlist Manager currently loading?
	 */
	static boolean isLoading(ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status = readStatus(context_wrapper);
		// EXPANDING also counts as loading.
		if ((playlist_status == PlaylistStatus.LOADING) || (playlist_status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	/**
	 * Is Playlist Manager currently saving?
	 */
	static boolean isSaving(ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status = readStatus(context_wrapper);
		// EXPANDING also counts as saving, because an expansion may end with a save.
		if ((playlist_status == PlaylistStatus.SAVING) || (playlist_status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	/**
	 * Service is created
	 */
	@Override
	public void onCreate () {

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Service is being destroyed
	 */
	@Override
	public void onDestroy() {

		// A save in progress is allowed to finish. Only reads and writes during other states are
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// Stop a load that is still reading or writing
				if ((loader.isRunning()) || (loader.isPending())) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			// Stop an expansion that is still running
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Either load , save or expand the playlist
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			// Load the playlist
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 hour default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always passes 0.
				long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
				if ((playlistFileName != null) && (!"".equals(playlistFileName))) {
					Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillisecs);
					// The result is discarded if a cancel arrived at any point. expander keeps its
					// value from the latest expansion, so its state also counts here.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
						((expander == null) || (!expander.isCancelled()))) {
						if (playlist != null) {
							broadcastPlaylistLoadedBroadcast(playlist, playlistFileName);
						} else {
							// Fail. Playlist not found or loading error.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is NOT_FOUND, ERROR_LOADING or STALE from loadPlaylist.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
				
			}
			// Expand the playlist
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				String orig_playlist_id = null;
				boolean errorExpanding = false;
				boolean saveAfterExpanding = false;

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static playlist from an earlier load or expansion. With
				// none, it ends in ERROR_EXPANDING.
				Playlist origPlaylist = Audio617921_PlaylistManager.getLoadedPlaylist();
				if (origPlaylist != null) {
					orig_playlist_id = origPlaylist.id;

					Resources resources = null;

					// 0 is the default when an extra is missing. Callers must supply all four
					// array ids, because getStringArray throws Resources.NotFoundException for an
					// id it cannot find.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. The later save then fails with
					// ERROR_SAVING.
					if ((!"".equals(playlistFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
						saveAfterExpanding = true;
					}

					// The flag is set by a cancel intent handled in onStartCommand. It is never
					// reset, so it stays set for the life of this service instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						errorExpanding = true;
					} else if (origPlaylist != null) {
						resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);

								// id and name go through the constructor; the other metadata is
								// copied from the original.
								expander.playlistUrl = origPlaylist.playlistUrl;
								expander.shoutcastFile = origPlaylist.shoutcastFile;
								expander.shoutcastServer = origPlaylist.shoutcastServer;
								expander.longPlayTolerance = origPlaylist.longPlayTolerance;
								expander.ownerClassName = origPlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, track_types).build();

							} else {
								errorExpanding = true;
							}
						} else {
							errorExpanding = true;
						}
					} else {
						errorExpanding = true;
					}

					// The cancel is checked after the build, so an expansion cancelled mid-way
					// reports only the cancel and not EXPANDED.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig_playlist_id);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, which becomes loadedPlaylist
						// in broadcastPlaylistExpandedBroadcast.
						AudioService.onPlaylistExpanded(playlist);

						broadcastPlaylistExpandedBroadcast(playlist);

						// The save runs after the expanded broadcast. Status then moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFileName);
						}

					} else {
						errorExpanding = true;
					}
				} else {
					// Error case
					errorExpanding = true;
				}

				if (errorExpanding) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, orig_playlist_id);
				}
			}
			// Save the playlist
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing was ever loaded, this saves null and ends in ERROR_SAVING.
				savePlaylist(Audio617921_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancel is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

    private void broadcastPlaylistLoadedBroadcast(Playlist playlist, String playlistFilename)
    {
		if (playlist != null) {

			// Success! The playlist was actually loaded.

			// Send notification via local broadcast intent, 
			// which is delivered only within our own application.

			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist is stored before sending, so receivers calling getLoadedPlaylist get
			// this playlist.
			setLoadedPlaylist(playlist);

			playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(playlistLoadedIntent);

		}

    }

    private void broadcastPlaylistExpandedBroadcast(Playlist playlist)
    {
    	if (playlist != null) {
    		// Success! The playlist was actually expanded.
    		Intent playlistExpandedIntent = new Intent();
    		playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

    		// The expanded playlist replaces the original as the loaded playlist.
    		setLoadedPlaylist(playlist);

    		playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		localBroadcastManager.sendBroadcast(playlistExpandedIntent);

    	}
    }

	/**
	 * Intent sent in call to startService will come here
	 */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

    	// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
    	// thread. That is why the cancel is handled here and why these fields are volatile.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		// stopSelf() without a start id stops the service even if more intents are queued.
    		// onDestroy then runs.
    		stopSelf();
    	}

    	// The cancel intent is still queued. onHandleIntent receives it and does nothing.
    	return super.onStartCommand(intent, flags, startId);

    }

}
