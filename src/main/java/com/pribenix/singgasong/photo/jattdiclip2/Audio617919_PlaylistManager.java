/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a LocalBroadcastManager broadcast. A load reads a
 * file through Playlist.PlaylistLoader, checks its age and, when accepted, stores it in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources and replaces
 * currentPlaylist. A save writes currentPlaylist to a file. Every status change goes through
 * setStatus, which writes both the status field and SharedPreferences, so other components can
 * read progress through getStatus without a reference to the service. A cancel request is acted on
 * at once in onStartCommand by flagging the running loader and expander.
 */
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

public class Audio617919_PlaylistManager extends IntentService {
    /**
     * Action strings begin with the text returned by getActionPrefix; onStartCommand and
     * onHandleIntent compare intent actions against them.
     */
    static final String ACTION_LOAD = "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.PLAYLIST_ID";
    static final String STATUS_EXTRA_STATUS = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS";
    /**
     * Same string value as EXTRA_FILENAME, so both constants name one extra key.
     */
    static final String STATUS_EXTRA_FILENAME = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME";
    static final String BROADCAST_PLAYLIST_LOADED = "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.ERROR";
    /**
     * Set in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError and onDestroy read this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request it stays true for the rest of this instance; nothing in this
     * class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty. EXPAND and SAVE both read it, and getCurrentPlaylist and setCurrentPlaylist
     * reach it from outside.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept as fields so onStartCommand and onDestroy can cancel work that onHandleIntent started
     * on the other thread; savePlaylist also reuses this field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio617919_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio617919_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio617919_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist (maxPlaylistAge > 0 fails),
        // so the file is read whatever its timestamp. Without this extra the default would be one
        // day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Checked here on the main thread because onHandleIntent would reach a cancel only
            // after the queued work ahead of it. The intent is still passed to super, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is stopped by setting its state field directly, while the
                    // expander exposes cancel().
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null filename yields an error broadcast with no filename extra, because
                // broadcastError skips null; an empty one is sent as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Checked only after loadPlaylist returns, so a cancel arriving during the
                    // read discards even a playlist that was fully read. && binds tighter than ||,
                    // giving three alternatives.
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so a receiver calling getCurrentPlaylist
                            // gets this playlist; the intent carries only its id.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        } else {
                            // The status extra carries whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS_EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(STATUS_EXTRA_FILENAME,
                                    filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever a previous load or setCurrentPlaylist left here; if
                // nothing is there, it reports ERROR_EXPANDING and stops.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Resources resources = this.getResources();
                Playlist expandedPlaylist = null;

                // Each id defaults to 0, and Resources.getStringArray throws NotFoundException for
                // an invalid id, so callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // runs, finds no filename and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                // An early exit for a cancel that arrived before expansion started; no expander is
                // created in that case.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                    if (expander != null) {
                        final String[] filenames =
                                resources.getStringArray(filesResId);
                        final String[] titles =
                                resources.getStringArray(titlesResId);
                        final String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        final String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        // These settings of the source playlist are copied onto the expander
                        // before build, since its constructor takes only the id and name.
                        expander.shoutcastServer = playlist.shoutcastServer;
                        expander.playlistUrl = playlist.playlistUrl;
                        expander.shoutcastFile = playlist.shoutcastFile;
                        expander.longPlayTolerance = playlist.longPlayTolerance;
                        expander.ownerClassName = playlist.ownerClassName;
                        // The four arrays are passed to expand side by side, in the same order.
                        expandedPlaylist = expander.expand(filenames, titles,
                                descriptions, trackTypes).build();
                    }
                }
                // Checked after expand returns, which catches a cancel that onStartCommand
                // delivered while expansion was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast for the same reason as after a load, so
                        // receivers read the expanded playlist by id.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                    // The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or set, savePlaylist receives null and reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file opens without failure and passes the age test; every
     * other outcome returns null and leaves its reason in status. Example: with a max of
     * 86,400,000 ms (one day) and a timestamp 90,000,000 ms old, age exceeds the max and the
     * result is STALE. A timestamp in the future gives a negative age and is also STALE. With a
     * max of 0, any age is accepted.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long age = -1;

                long now = System.currentTimeMillis();

                // A missing file surfaces as FileNotFoundException, giving NOT_FOUND; this catch
                // must precede the IOException catch because it is a subclass.
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = now - loader.timestamp;

                    if (maxPlaylistAge > 0 &&
                            (age < 0 || age > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                // Checked again after the read, so a failure during read overrides FRESH with
                // ERROR_LOADING; whatever read returned is still returned.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all end in
     * ERROR_SAVING and an error broadcast; only a completed write broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path calls this method directly, without the SAVE
            // branch's setStatus.
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which lets onDestroy recognise the SAVING status and leave
            // this write alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static final String SHARED_PREFERENCES_FILENAME =
            "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private void putStatus(String key, PlaylistStatus aStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, aStatus.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast, and a receiver calling getStatus reads the current value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value rather than the field, so it works from any context without a service
     * instance; it returns UNKNOWN when nothing has been stored. valueOf accepts only enum names,
     * which are all that putStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Reflects the last stored status, which may come from a request that has already finished or
     * been abandoned.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus aStatus) {
        // The field feeds this instance's broadcasts, and the stored copy serves the static
        // getters.
        status = aStatus;
        putStatus(STATUS_KEY, aStatus);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone so a file write is not interrupted; a load still
        // running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Carries the current status, so setStatus must run first; receivers tell ERROR_LOADING,
     * CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING apart by it. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_ERROR);
        broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(STATUS_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the leading text of every ACTION_ and BROADCAST_ constant, so callers can filter
     * those by prefix.
     */
    public static String getActionPrefix() {
        return "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets code outside the service set the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }
}
