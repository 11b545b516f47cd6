/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in memory
 * and in a private SharedPreferences file, so other components can ask, through the static
 * is-methods, what the service is doing without holding an instance. A successful load or expand
 * replaces the static currentPlaylist before its broadcast goes out, and a save request writes
 * whatever currentPlaylist holds at that moment. A cancel intent is caught in onStartCommand on
 * the main thread, ahead of the queue, and sets volatile flags that the worker thread checks after
 * a load or before and after an expansion.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * <p/>
 */

// TODO Important! Before launching an async task must tell the user about it and upon termination broadcast an intent

public class Audio617922_PlaylistManager extends IntentService {

    /**
     * Actions
     */
    private static final String ACTION_PREFIX =
            "com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_CURRENT_PLAYLIST =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_CURRENT_PLAYLIST =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_CURRENT =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts
     */
    public static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extras
     */
    private static final String EXTRA_PREFIX =
            "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESOURCE_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Resolves to the same string as EXTRA_FILENAME, so an expand request reads its output file
     * name from the same extra that load and save requests use.
     */
    private static final String EXTRA_OUTPUT_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Shared preference filename
    private static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final int PLAYLIST_MANAGER_PREFERENCES_DEFAULT_MODE =
            Context.MODE_PRIVATE;
    private static final String PLAYLIST_MANAGER_STATUS =
            "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // One day

    /**
     * Static, so a loaded or expanded playlist outlives the service instance that produced it and
     * stays readable through getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Status of current playlist, both on-disk and in-memory
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader used to load the most recent playlist, saved on disk
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after an expansion ends, so its cancelled state can still be seen by later requests on
     * the same instance.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Cancelation flag for task in progress
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager for communicating internally asynchronously
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio617922_PlaylistManager() {
        super("Audio617922_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist saved in
     * the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio617922_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
        // read.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the read playlist only when the loader was neither cancelled nor failed and the file
     * is young enough; in every other case it returns null and the reason is left in status.
     * Example: loadStart 100,000,000 and timestamp 10,000,000 give an age of 90,000,000, above the
     * one-day default, so the result is STALE and nothing is read. A timestamp later than
     * loadStart gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadStart - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the new playlist here, before onHandleIntent
                        // makes it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // A header that could not be read fails the load without an exception.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Read, from persistent storage, the status of the current playlist
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the key was never written; a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        PLAYLIST_MANAGER_PREFERENCES_FILENAME,
                        PLAYLIST_MANAGER_PREFERENCES_DEFAULT_MODE);
        if (preferences != null &&
                preferences.contains(PLAYLIST_MANAGER_STATUS)) {
            String statusString =
                    preferences.getString(PLAYLIST_MANAGER_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty file name skips the write and goes straight to ERROR_SAVING with an error
     * broadcast carrying that name. Otherwise the playlist is wrapped in a loader and written; on
     * success the status is SAVED and a saved broadcast follows, and on IOException it falls
     * through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null &&
                !"".equals(playlistFilename)) {
            // While SAVING is the status, onDestroy does not cancel this loader, so a write in
            // progress is not cut short from that side.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Write to persistent storage the status of the current playlist
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the write, so a broadcast built right after this call carries
        // the new status even if the preferences write is slow.
        this.status = status;
        persistStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES_FILENAME,
                PLAYLIST_MANAGER_PREFERENCES_DEFAULT_MODE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread; its success result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so every caller sets the failure status
     * first; for example savePlaylist sets ERROR_SAVING and the receiver sees that name in
     * EXTRA_STATUS.
     */
    private void broadcastError(String attemptedFilename,
                                String botchedPlaylistId) {
        // Construct a local intent
        Intent localIntent = new Intent();
        // Define the intent's action to be "ERROR"
        localIntent.setAction(BROADCAST_ERROR);
        // Notify others of the category DEFAULT
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Playlist status
        localIntent.putExtra(EXTRA_STATUS, status.name());
        // playlist filename
        if (attemptedFilename != null) {
            localIntent.putExtra(EXTRA_FILENAME, attemptedFilename);
        }
        // playlist ID
        if (botchedPlaylistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, botchedPlaylistId);
        }
        // Broadcast the error
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two methods below, it reads the stored status, not the field, so it works from any
     * component with a context and reflects the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromDisk = readStatus(contextWrapper);
        return statusFromDisk == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromDisk = readStatus(contextWrapper);
        // EXPANDING counts as loading too, and the next method counts it as saving as well,
        // because an expansion may end by saving.
        return statusFromDisk == PlaylistStatus.LOADING ||
                statusFromDisk == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromDisk = readStatus(contextWrapper);
        return statusFromDisk == PlaylistStatus.SAVING ||
                statusFromDisk == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because every broadcast method uses it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Any status besides SAVING (such as LOADING or EXPANDING) should
        // cause the Loader to discontinue loading the playlist
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // The loader's state field is set directly, whereas the expander below is stopped
                // through its cancel method.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the extras are read, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent sends 0 to remove the
                // limit.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                boolean filenameIsOK = filename != null && !"".equals(filename);
                // The playlist is loaded before checking for cancelation
                Playlist loadedPlaylist = filenameIsOK
                        ? loadPlaylist(filename, maxAgeMillisecs) : null;
                // The order of checks matters: an invalid name first, then any cancellation, then
                // success; the final branch reports whatever status loadPlaylist left, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                if (!filenameIsOK) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if(cancelled ||
                        loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Notify activity (if any)
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Populate loaded playlist as current playlist
                        Audio617922_PlaylistManager.currentPlaylist = loadedPlaylist;
                        // Put extras to broadcast intent
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        // Broadcast the loaded playlist
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    return;
                } else {
                    // TODO decide which broadcast and how to deal with..
                    // ..cancelation and errors (dedicated broadcasts?) etc.
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotLoaded);
                }
            } else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action)) {
                Playlist playlistToExpand;
                Playlist expandedPlaylist = null;
                boolean savePlaylist = false;
                // Stored first so that isExpanding, isLoading and isSaving all report true while
                // this request runs.
                setStatus(PlaylistStatus.EXPANDING);
                playlistToExpand = currentPlaylist;
                String playlistToExpandId = null;
                if (playlistToExpand != null) {
                    // TODO proceed further to check fresh, valid, non-null, etc.
                    // Get playlist meta-data
                    playlistToExpandId = playlistToExpand.id;
                    // Get expansion data from intent extras
                    int filesResourceId, titlesResourceId,
                            descriptionsResourceId, trackTypesResourceId;
                    // Each id defaults to 0 when its extra is missing; getStringArray throws
                    // Resources.NotFoundException for an id with no resource, and nothing here
                    // catches it.
                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID,
                            0);
                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID,
                            0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID,
                            0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID,
                            0);
                    String outputFilename = intent.getStringExtra(EXTRA_OUTPUT_FILENAME);
                    // A missing output name is null, and !"".equals(null) is true, so with the
                    // flag set the save is still attempted and savePlaylist then ends in
                    // ERROR_SAVING.
                    savePlaylist = !"".equals(outputFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        // Expand playlist
                        Resources resources;
                        if (playlistToExpand != null &&
                                (resources = getResources()) != null) {
                            expander =
                                    new Playlist.PlaylistExpander(
                                            playlistToExpand.id,
                                            playlistToExpand.name);
                            if (expander != null) {
                                // Get expansion arrays from resources
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                files = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Pass on track meta-data
                                expander.playlistUrl = playlistToExpand.playlistUrl;
                                expander.shoutcastFile = playlistToExpand.shoutcastFile;
                                expander.shoutcastServer = playlistToExpand.shoutcastServer;
                                expander.longPlayTolerance = playlistToExpand.longPlayTolerance;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                // TODO may need to pass on resources as well (but will become stale).. hence
                                // TODO reconstitute resources when needed.. think about it
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Reached both after an expansion and after the early cancel branch above;
                    // cancellation is checked first so a cancelled expansion never replaces
                    // currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // TODO make code DRY by moving the two lines below to finally block?
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Notify activity (if any)
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Populate expanded playlist as current playlist
                            Audio617922_PlaylistManager.currentPlaylist = expandedPlaylist;
                            // Put extras to broadcast intent
                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            // Broadcast the expanded playlist
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        if (savePlaylist) {
                            // Saving moves the stored status on from EXPANDED to SAVING and then
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, outputFilename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither file name nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_CURRENT_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; with a null or empty name the status goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, outputFilename);
            } else if (ACTION_CANCEL_CURRENT.equals(action)) {
                // super.onStartCommand still queues the cancel intent, so it arrives here after
                // the task it cancelled and does nothing.
                return; // Already handled in #onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_CURRENT.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without an id ends the service once onHandleIntent returns, dropping
                // any requests still queued behind the cancelled one.
                stopSelf();
            }
        }
        // Hands every intent, cancel included, to the IntentService queue for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
