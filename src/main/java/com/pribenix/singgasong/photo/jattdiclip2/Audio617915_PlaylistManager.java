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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each status change
 * is also written to shared preferences so that an Activity can poll it through the static
 * readStatus helpers.
 */
public class Audio617915_PlaylistManager extends IntentService {

    //
    // Some state to remember so we show the status in the Activity and manage the expansion operation
    //
    private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance within the process. EXPAND and SAVE work only
     * on whatever an earlier LOAD or EXPAND left here.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager       localBroadcastManager; //used to broadcast the results and errors of loading, expanding and saving.
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset, so every later LOAD or EXPAND in this instance reports a
     * cancellation.
     */
    private volatile boolean cancelled;

    public Audio617915_PlaylistManager() {
        super("Audio617915_PlaylistManager");
    }

    /**
     * Factory method for the LOAD intent of this service.
     *
     * @param context the Context from which the intent is being sent
     * @param filename the filename to load
     * @return the LOAD intent, without a maximum age for the playlist
     */
    static Intent createLoadIntent(Context context, String filename){
        // This action string and the extra keys must match the ones onHandleIntent compares
        // against character for character. The extra keys lack the Audio617915 part that the
        // action names have.
        Intent intent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.action.LOAD",
                null, context, Audio617915_PlaylistManager.class);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check. Without this extra, onHandleIntent falls back to
        // 24 hours.
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist and updates the status.
     * @return the loaded playlist, or null if it was cancelled, stale, missing or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){

        loader = new Playlist.PlaylistLoader();
        if(loader == null) return null;
        Playlist playlist = null;
        PlaylistStatus failureStatus;
        try {
            // The clock is read before open, so the age is measured from when loading started.
            // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, which is
            // fresh under a 86,400,000 ms limit.
            long playlistAge = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled open returns null here and leaves the status as the caller set it; a
            // failed one reports ERROR_LOADING below.
            if(!loader.isCancelled() && !loader.hasFailed()){
                // age of the saved playlist
                playlistAge -= loader.timestamp;
                if(maxAgeMillisecs > 0){
                    // A negative age means the saved timestamp lies in the future; that is treated
                    // as stale too.
                    if(playlistAge < 0 || playlistAge > maxAgeMillisecs){
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = loader.read(this);
                updateStatus(PlaylistStatus.FRESH);
                // Called only after FRESH has been written.
                AudioService.onPlaylistLoaded(playlist);
            }
            if(loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Both catch paths end here, so playlist is still null.
        updateStatus(failureStatus);
        return playlist;
    }

    /**
     * Reads the status from the Shared Preferences file (also carries status messages for this service instance to an Activity)
     * @param contextWrapper either an Activity or an IntentService
     * @return the status - may be PlaylistStatus.UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in writeStatus, or readers never see the service's
        // status.
        SharedPreferences settings=contextWrapper.getSharedPreferences("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager", Context.MODE_PRIVATE);

        if(settings != null && settings.contains("STATUS")){
            String statusName=settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so renaming a constant breaks reading a value stored earlier.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     *
     * @return the prefix used for the names of this service's actions
     */
    public static String getActionPrefix() {
        // The action names start with this prefix; the extra keys do not.
        return "com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.";
    }

    /**
     * @param playlist the loaded or expanded playlist, null if none
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio617915_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves the Playlist to the given filename AND sends back a broadcast.
     * @param playlist the playlist to save
     * @param filename the filename to (over)write
     */
    private void savePlaylist(Playlist playlist, String filename){
        // An invalid request is rejected before SAVING is written, so the preferences go straight
        // to ERROR_SAVING.
        if(playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);

        // Kept in the loader field with status SAVING, so onDestroy leaves this write running.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) return;
        try {
            loader.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }


    /**
     * Remembers the status and writes it to the preferences.
     */
    private void updateStatus(PlaylistStatus status){
        // The field feeds the STATUS extra of broadcastError. Call this before broadcasting so the
        // extra carries the new value.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Sends out a PLAYLIST_SAVED broadcast with an identifying filename.
     * @param filename the saved file
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Writes the specified status value to preferences.
     * @param status one of the PlaylistStatus values NOT including null
     */
    private void writeStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences settings=getSharedPreferences("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if(settings != null) {
            editor = settings.edit();
            if(editor != null) {
                editor.putString(preferenceName, status.name());
                // commit writes synchronously, so another component can read the new status as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends out an ERROR broadcast with the current status.
     * @param filename the file concerned, or null
     * @param playlistId the id of the playlist concerned, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status last set through updateStatus, not a status passed in.
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null)
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the loaded playlist.
     * @return the loaded playlist or null if none has been loaded
     */
    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }



    /**
     * Tests whether the status for this service is expanding a playlist
     * @param contextWrapper an Activity or IntentService to check the preferences it has permission to access.
     * @return true if an expansion is in progress for the specified Context
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Tests whether the status for this service is loading or expanding a playlist.
     * @param contextWrapper an Activity or IntentService to check the preferences it has permission to access.
     * @return true if a load or an expansion is in progress for the specified Context
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An expansion counts as loading as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tests whether the status for this service is saving or expanding a playlist.
     * @param contextWrapper an Activity or IntentService to check the preferences it has permission to access.
     * @return true if a save or an expansion is in progress for the specified Context
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An expansion counts as busy as well.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onStartCommand.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load, but let a save that has already been started finish
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancel a running expansion
        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles the LOAD, EXPAND and SAVE actions on the background thread of the service and broadcasts the results.
     * @param intent the intent with the action and its extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or action is ignored without any status change.
        if(intent == null) return;

        String action = intent.getAction();
        if(action == null) return;
        if("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.action.LOAD".equals(action)){
            // LOADING is written before the filename is checked, so a bad name replaces it with
            // ERROR_LOADING.
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename)){
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // the service, the loader or the expander has been cancelled
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist == null){
                // the status was already updated while loading
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                broadcastIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);

            }else{
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers calling getLoadedPlaylist get this
                    // playlist.
                    setLoadedPlaylist(playlist);
                    broadcastIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

        }else if("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.action.EXPAND".equals(action)){
            updateStatus(PlaylistStatus.EXPANDING);
            // This local shadows the static field. It keeps the pre-expansion playlist even after
            // setLoadedPlaylist replaces the static one below.
            Playlist loadedPlaylist = getLoadedPlaylist();
            if(loadedPlaylist == null){
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            String playlistId = loadedPlaylist.id;
            // The resource ids default to 0, which is not a valid resource id, so getStringArray
            // throws Resources.NotFoundException when an extra is missing.
            int resourceFilesId = intent.getIntExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILES_RES_ID", 0);
            int resourceTitlesId = intent.getIntExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TITLES_RES_ID", 0);
            int resourceDescriptionsId = intent.getIntExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int resourceTrackTypesId = intent.getIntExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename still allows it, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterwards = "".equals(filename) ? false : intent.getBooleanExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if(cancelled){
                // no return: the checks below still report on the expansion
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
            }else{
                Resources resources = getResources();
                if(resources != null){
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    if(expander != null) {
                        String [] newFiles, titles, descriptions, trackTypes;
                        newFiles = resources.getStringArray(resourceFilesId);
                        titles = resources.getStringArray(resourceTitlesId);
                        descriptions = resources.getStringArray(resourceDescriptionsId);
                        trackTypes = resources.getStringArray(resourceTrackTypesId);

                        // carry the settings of the loaded playlist over to the expanded one
                        expander.playlistUrl = loadedPlaylist.playlistUrl;
                        expander.shoutcastFile = loadedPlaylist.shoutcastFile;
                        expander.shoutcastServer = loadedPlaylist.shoutcastServer;
                        expander.longPlayTolerance = loadedPlaylist.longPlayTolerance;
                        expander.ownerClassName = loadedPlaylist.ownerClassName;


                        playlist = expander.expand(newFiles, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during the expansion also wins over the result.
            if(expander != null && expander.isCancelled()){
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }


            if(playlist != null ){
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(playlist);
                    broadcastIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saves the expanded playlist, after the EXPANDED broadcast has been sent.
                if(saveAfterwards) savePlaylist(playlist, filename);
            }else{
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }else if("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.action.SAVE".equals(action)){
            updateStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME");
            // A null loaded playlist or a missing filename ends in ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), filename);
        }else if("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.action.CANCEL".equals(action)){
            //CANCEL is handled in onStartCommand
        }

    }

    //A CANCEL flags the service as cancelled, cancels a running load or expansion and stops the service.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        // onStartCommand runs on the main thread, so CANCEL takes effect while onHandleIntent is
        // still busy on the worker.
        if(action == null) return super.onStartCommand(intent, flags, startId);
        if("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.action.CANCEL".equals(action)){
            cancelled = true;
            if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null){
                expander.cancel();
            }
            // stopSelf without a start id stops the service even when other intents are still
            // queued.
            stopSelf();
        }
        // CANCEL is queued as well and reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
