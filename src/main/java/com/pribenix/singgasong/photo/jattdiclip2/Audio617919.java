/*
 * Shows a playlist of audio tracks in a RecyclerView and drives two bound services: AudioService
 * for playback and AudioCacheService for cached copies of tracks. Loading, expanding and saving
 * the playlist go to Audio617919_PlaylistManager as startService intents, with the playlist itself
 * passed through that class's static current-playlist holder and the outcome returned as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the three
 * receivers, and onStop unbinds and unregisters them, so bindings and broadcasts last only from
 * start to stop. Playback state, position and now-playing text arrive as broadcasts to
 * AudioServiceReceiver, while buttons, the options menu and the per-track context menu send action
 * intents to the service. Shuffle and repeat modes are kept in one shared preferences file and
 * applied to both the activity's playlist and the service's.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Acts as the click listener for the transport and mode buttons, and as the row-click and row
 * context-menu listener that refreshPlaylistView hands to AudioListAdapter. Most view fields are
 * looked up lazily and cached, and onStop nulls trackTitleView and seekBar so the next start looks
 * them up again.
 */
public class Audio617919 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR actions and unregistered in onStop, so it updates the controls only
     * while the activity is started. Each handled branch returns, so one intent is handled by at
     * most one branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless this activity's playlist matches the service's, so a
            // broadcast about playback of another playlist leaves these controls, the title and
            // the list untouched.
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.STATE");
                // The STATE extra must be a PlaybackState constant name: any other string makes
                // valueOf throw IllegalArgumentException, and a missing extra throws
                // NullPointerException, both on the main thread.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and rewinds the seek bar and
                    // elapsed time to zero, so a new track does not appear to start from the
                    // previous track's position while it loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // resetSeekBar also looks the seek bar up again if it was cleared. The title
                    // is blanked only when it is not already the no_track placeholder, so a
                    // placeholder set elsewhere stays visible after a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    // updateNowPlayingUi reloads duration, position and title from the service
                    // and, while playing, posts progressUpdater for the one-second updates;
                    // resetTitleBlink leaves the elapsed time VISIBLE after a pause.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused keeps the seek bar where it is and starts the blinker on the
                    // elapsed-time view; the other handled states call resetTitleBlink to stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds the whole list, so rows are redrawn against the new
                // service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The SEEK_POSITION extra is applied directly as seek bar progress and formatted with
            // the same TimeFormatter used for the duration, so it is in the unit of getDuration. A
            // missing extra counts as position 0.
            if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                return;
            }
            // Three outcomes: a null or empty text shows the no_track string; a non-empty text
            // while the service is Stopped and the title is not the placeholder becomes an empty
            // title; any other non-empty text is shown as sent. For example, a text arriving after
            // a stop while a track title is on screen blanks the title instead of showing the
            // finished track.
            if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            // The condition is true only for ERROR, so TRACK_CHANGED and any other action end here
            // with no change. An ERROR without an ERROR_MESSAGE extra keeps the current title.
            if (!"com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on the AsyncTask background thread and returns a Boolean telling whether any cache
         * record was changed; with no playlist or no bound cache service it returns false and
         * changes nothing. The loop tests isCancelled before each track, so the cancel issued in
         * onStop ends it between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both network checks are read once per run: the first decides whether a file on
                // disk counts as usable in the flagged and DOWNLOADED cases, the second whether
                // QUEUED downloads are handed on again.
                boolean wifiConnected = NetworkChecker.canReadCache();
                boolean mobileConnected = NetworkChecker.canDownload();
                if (activity.audioService != null) {
                    // When the service is on another playlist, isCurrent is false, so every
                    // PLAYING or STREAMING record in this playlist is set to STOPPED below and no
                    // new play state is written for any track.
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            // Tracks with no cache record skip the reconciliation and are only
                            // touched by the play-state step further down.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A flagged record keeps its flag only while the first network
                                // check passes and its file exists; otherwise the flag is dropped
                                // and that counts as a change. An unflagged DOWNLOADED record is
                                // flagged under the same test, or reset to NONE when it fails, and
                                // either outcome counts as a change.
                                if (cacheItem.flagged) {
                                    if (!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the record fetched at the top of this
                                // iteration, before the setFlagged and setStatus calls above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED record is passed to queueDownload again when the second
                                // network check passes, but only for downloadable tracks that are
                                // not live streams; this step does not set changed.
                                if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current track the record follows the service:
                            // playing and streaming gives STREAMING, playing alone gives PLAYING,
                            // paused gives PAUSED. Any other service state writes nothing, which
                            // the continue below achieves.
                            if (isCurrent && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the flag and DOWNLOADED reconciliation runs, and
                    // play states stored in the records are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A flagged record whose file is still readable is skipped without
                                // counting as a change; a flagged record that fails the test is
                                // unflagged, and an unflagged DOWNLOADED record is flagged or
                                // reset to NONE, each counting as a change.
                                if (cacheItem.flagged) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlagged(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The list is rebound only when the task was not cancelled,
            // at least one record changed and the list exists, so a run that found every record in
            // line costs no redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Set by cacheConnection right before execute; doInBackground and onPostExecute
         * dereference it without a null check, so it must be assigned before the task starts.
         */
        Audio617919 activity;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE intents sent to
     * Audio617919_PlaylistManager. The new playlist is not carried in the intent: it is read from
     * the manager's static holder with getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decides whether the service is given the new playlist at the end; it starts true and
            // is cleared in the cases tested below.
            boolean updateService = true;
            if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is left alone when it is unbound, which also keeps the later
                // audioService calls from running on null, or when it holds a playlist that does
                // not match the activity's current one, so playback of another playlist is not
                // replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                // The modes are read before playlist is replaced, so the saved preferences, or the
                // old playlist's modes, override whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loaded = Audio617919_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the loaded playlist to the service;
                    // when updateService is true it is set once more and retryCount reset.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved straight away, from the object that now carries
                    // the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateNowPlayingUi();
                    // The paused blink is restarted after a load, because updateNowPlayingUi stops
                    // it when this playlist is not the service's.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTitleBlink();
                }
                return;
            }
            // With nothing loaded, the playlist is built again from resources; expandPlaylist also
            // shows the refresh progress, which the EXPANDED branch or an ERROR with an expansion
            // status hides.
            if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as PLAYLIST_LOADED, but without savePlaylist, since the EXPAND intent
            // already sets SAVE_AFTER_EXPANDING, and without a now-playing refresh. The refresh
            // progress is hidden even when no playlist could be read.
            if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loaded = Audio617919_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED is received and ignored. An
            // ERROR with no STATUS extra is ignored as well.
            if (!"com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // A failed or cancelled expansion ends the refresh progress that
                        // expandPlaylist started. The STATUS extra must be a PlaylistStatus
                        // name, or valueOf throws.
                        case ERROR_EXPANDING:
                        case CANCELLED_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Sets defaults before onCreate runs. -1 marks none for the pending menu group and track
     * position, the display rotation and the auto-play track; for fallbackTitleRes it means the
     * title resource is still to be resolved, which onCreate checks.
     */
    public Audio617919() {
        fallbackTitleRes = -1;
        pendingMenuGroup = -1;
        pendingTrackPosition = -1;
        // Overwritten in each onStart from PodcastPreferences.
        playerType = PlayerType.STREAM;
        toast = null;
        themeColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        serviceBound = false;
        serviceBindRequested = false;
        // With these flags true, the ringtone, notification, alarm and share context entries and
        // the share menu action are all offered; the ringtone entry also needs hasTelephony.
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        // new Handler() binds to the Looper of the constructing thread, which for an activity
        // created by the framework is the main thread; showTrackInfo and the asset failure path in
        // onPrepareDialog post to it.
        uiHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Connection for the player service; the bind is issued from onStart or from playTrack and
        // released in onStop.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder must be a LocalBinder whose reference yields the AudioService; any
                // other binder type makes this cast throw ClassCastException.
                audioService = (AudioService) ((LocalBinder) ibinder).reference.get();
                serviceBound = true;
                updateNowPlayingUi();
                // A paused service that holds this playlist gets the blink, matching what the
                // receiver does on a Paused broadcast.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startTitleBlink();
                // If the service already has a non-empty playlist that matches, the activity
                // switches to the service's instance and points the adapter at it, so list, index
                // and state are read from one object. If the service has none or an empty one, it
                // receives the activity's playlist with retries reset and auto-resume off. A
                // non-matching service playlist is left as it is.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    // Auto-play is deferred until the service is connected. An explicit track from
                    // the launching intent wins over a plain "play first track", and both requests
                    // are consumed here.
                    // As in refreshPlaylistView, it plays only when the service is stopped
                    // or paused on another playlist, so running playback goes on.
                    boolean mayPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Run even without a playlist, since the effective modes can fall back to the
                // service's own modes.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the bound flag is cleared here; audioService keeps its reference until
                // onDestroy sets it to null.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // Same LocalBinder contract as the player connection.
                cacheService = (AudioCacheService) ((LocalBinder) ibinder).reference.get();
                cacheBound = true;
                // The shared cache file is set first and the activity's own cache file merged
                // after it, in that order, before the sync task reads any record.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeCache("Audio617919_cache.dat");

                // The cache records of this playlist's tracks are brought in line with the files
                // and the player.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio617919.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // A disconnect drops the bound flag and any pendingAction; cacheService keeps its
                // value until onStop clears it.
                cacheBound = false;
                pendingAction = null;
            }

        };
        // The blinker toggles the elapsed-time view between VISIBLE and INVISIBLE.
        // INVISIBLE keeps the view's space, so the controls do not shift while paused.
        titleBlinker = new TitleBlinker(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    // blinkVisible starts false, so the first tick hides the elapsed time and the
                    // next shows it; ticks 1, 2 and 3 give INVISIBLE, VISIBLE, INVISIBLE.
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Reads the position straight from the service and re-posts itself on the seek bar every
        // 1000 ms while the service reports playing; once playback stops, the seek bar is null or
        // the service is null, the chain ends.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none; the seek bar receives -1,
                        // which a ProgressBar clamps to its minimum, and the time shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        };
    }

    /**
     * Builds the share text for one track. With a title and any of album, artist or year, the
     * present ones follow in parentheses, comma-separated in the order album, artist, year; for
     * example title Song with artist Band and no album or year gives Song (Band). Without a title
     * the URI is used, and with neither the inner text is empty. The result always goes through
     * the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist)
                            details = details + ", " + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasArtist) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A link item also shows its URI, after the title and one space when a title
                // exists.
                text = item.isLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The first argument is the context-menu group (1 ringtone, 2 notification, 3 alarm) and the
     * second is the track position. The group is also used as the permission request code, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private void requestStoragePermissionAndSet(int group, int position) {
        // Stored before any dialog or request, so the dialog callbacks, onActivityResult and
        // onRequestPermissionsResult can all find the track again.
        pendingMenuGroup = group;
        pendingTrackPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog comes first: OK requests
            // the permission with pendingMenuGroup as the request code, while Cancel, any other
            // button or backing out clears the pending values and nothing is set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMenuGroup = -1;
                                pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio617919.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingMenuGroup);
                                return;
                            default:
                                pendingMenuGroup = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingMenuGroup = -1;
                        pendingTrackPosition = -1;
                    }

                });
                return;
            }
            // Without a rationale the request goes out at once; the result lands in
            // onRequestPermissionsResult, which performs the set and clears the pending values.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, group);
            return;
        }
        // With the permission already held, the group is mapped to a sound type, 1 to 1, 2 to 2
        // and 3 to 4, the only values getTypeLabel accepts. An unknown group sets nothing.
        switch (group) {
            case 1:
                setTrackAs(position, 1);
                break;
            case 2:
                setTrackAs(position, 2);
                break;
            case 3:
                setTrackAs(position, 4);
                break;
            default:
                break;
        }
        pendingMenuGroup = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Sends LOAD for the playlist JSON file with the given maximum age in milliseconds; onCreate
     * passes one day, or 0 while track info is shown or pending, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.action.LOAD", null, this, Audio617919_PlaylistManager.class);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", "Audio617919_playlist.json");
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional server info. With info other than null or
     * TrackInfo.empty(), the title gains the song title when that is non-empty, and the status
     * text lists server status, current and unique listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are always cleared, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, item title Radio and song title Tune give Radio, a blank line, then
            // Tune.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero serverStatus selects the online string, zero the offline one.
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the lookup result. metadataTask and pendingTrack are cleared first, so a state
     * save after this point no longer records a pending lookup; the dialog switch is posted to
     * uiHandler so it runs on the main thread. Nothing is shown if uiHandler is null.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog, so the next showDialog(3)
                    // goes through onCreateDialog again.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A new dialog starts at the top; onSaveInstanceState and onPrepareDialog
                    // carry the offset across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }

            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with accentColor, SHUFFLE keeps the current icon
     * and tints it with themeColor, and any other mode falls back to the shuffle icon with the
     * accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist and the service's playlist are updated separately. The service copy
     * is shuffled only when its order differs from the activity's, so a shared playlist is not
     * shuffled a second time after the shuffle above.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String message) {
        // Each call with SHUFFLE reshuffles the activity's playlist, including a call from the
        // options menu while shuffle is already on.
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        // The indicator, the saved PLAYLIST_MODE and the toast follow; a null or empty message, as
        // the options-menu calls pass, shows no toast.
        updateShuffleIndicator(shufflemode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; getSavedShuffleMode parses it back with valueOf, so a
                // stored name must stay a ShuffleMode constant.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the repeat icon with accentColor, ONE_TRACK the repeat-one icon with themeColor and
     * ALL_TRACKS the repeat icon with themeColor; any other mode falls back to the repeat icon
     * with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeColors.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the activity's playlist, the indicator and the saved REPEAT_MODE are all
     * updated, so the mode survives restarts; the service call is skipped while unbound.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One click listener serves OK and Cancel and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers back and outside taps, where no button is
     * pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is reported and this activity's playlist is
        // the one in the service. Exactly one of play and pause is GONE at a time.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for an unbound cache service, a null or empty name, or a path from getFilePath that
     * does not exist on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     * onPrepareDialog uses it to decide whether a live stream is looked up over the network.
     */
    private boolean isNewStatusText(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes with the storage step from the stored group and position. Cancel,
     * any other button or backing out clears the pending values.
     */
    private void requestWriteSettingsAndSet(int group, int position) {
        pendingMenuGroup = group;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingMenuGroup = -1;
                        pendingTrackPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pribenix.singgasong.photo.jattdiclip2"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingMenuGroup = -1;
                        pendingTrackPosition = -1;
                        return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingMenuGroup = -1;
                pendingTrackPosition = -1;
            }

        });
    }

    // Adopts the service's playlist position and state for a matching loaded playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Unless isSame reports the service's playlist to be the activity's current one,
                // the loaded playlist takes over only if it matches the service's; a non-matching
                // service playlist makes the method return without handing the loaded one over.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is looked up in the loaded playlist, first
                    // as an item and then by URL. With no current item the index stays -1 and is
                    // applied only if isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the loaded playlist even when the
                // index step was skipped, so saveListPosition stores the live state.
                loaded.state = audioService.getState();
            }
            // Reached when the service has no playlist or a compatible one; retryCount is reset
            // with each handover.
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so that quick successive messages replace each other instead of
            // queueing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive: the text color for the toolbar theme's background becomes
     * themeColor, and if the theme has no such attribute themeColor keeps its value. accentColor
     * starts equal to themeColor and, when the theme attribute exists, is recomputed from that
     * background and themeColor. Play, pause, previous, next, title and time views get themeColor;
     * the shuffle and repeat indicators get accentColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeColors.getTextColor(ThemeColors.getBackgroundColor(this, themeAttr));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int themeAttr = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeColors.getControlColor(ThemeColors.getBackgroundColor(this, themeAttr), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(themeColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(themeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(themeColor);
    }

    private void setTrackAs(int position, int type) {
        // The checks run in this order: storage mounted, playlist present, item at that position,
        // not a live stream, and for type 1 (ringtone) a telephony-capable device. Each failure
        // ends with a long Toast and no service call.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(position))
                    audioitem = playlist.getItem(position);
                else
                    audioitem = null;
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The activity's index is moved even when nothing can be played; playback starts only if the
     * adapter has an item at the position and the service is bound. Nulling trackTitleView makes
     * updateNowPlayingUi set the title again, because it rewrites the title whenever that view is
     * null.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // The play intent carries the position as TRACK_INDEX and is sent with startService,
            // so the service counts as started and keeps running after the activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the player is not bound yet, the same play intent binds it, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value, including menu group 3, throws IllegalArgumentException, so callers must map groups
     * to types first.
     */
    private String getTypeLabel(int type) {
        int labelId;
        if (type != 4) {
            switch (type) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * statusText records the text even when the view is missing; it is saved with the instance
     * state and compared with the no_track string in the receiver and in updateNowPlayingUi.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Builds a playlist shell carrying the assets path, load mode, effective modes and owner
     * class, and puts it in the manager's static holder before starting EXPAND. The intent itself
     * carries only resource array ids for files, titles, descriptions and types, the file name and
     * SAVE_AFTER_EXPANDING.
     */
    private void expandPlaylist() {
        // This intent is built with the application context, while LOAD and SAVE use the activity;
        // the target class is the same either way.
        Intent intent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio617919_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.assetsPath = "Audio617919/playlist_1064047_928934_617919";
        playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistexpander.shuffleMode = getEffectiveShuffleMode();
        playlistexpander.repeatMode = getEffectiveRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        Audio617919_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617919_track_files);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617919_track_titles);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617919_track_descriptions);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617919_track_types);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", "Audio617919_playlist.json");
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress stays in the toolbar until hideRefreshAction runs on EXPANDED, on an ERROR
        // with an expansion status, or in onStop.
        showRefreshAction();
    }

    /**
     * Does nothing before onCreate has set recyclerView. The adapter is created once with this
     * activity as context, row listener and context-menu listener, and afterwards only receives
     * the new playlist. The saved list position is restored on each call.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio617919));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Without a bound service nothing is consumed here, so onServiceConnected handles the
            // request later. With one, an explicit track is tried first and always consumed; for
            // example AutoPlayTrack 2 with the service stopped starts track 2 and sets
            // autoPlayTrack back to -1.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this shared file, while list position and player state
        // go to the per-activity preferences.
        return getSharedPreferences("com.pribenix.singgasong.photo.jattdiclip2.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. getSavedRepeatMode yields OFF when nothing is stored and
     * null only when getPrefs yields null, so the playlist, service and OFF fallbacks apply only
     * in that case.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatmode = getSavedRepeatMode();
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    /**
     * Same precedence as getEffectiveRepeatMode, with SEQUENTIAL as the stored default and the
     * last fallback.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        return sharedpreferences != null
                ? Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedpreferences = getPrefs();
        return sharedpreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads listIndex from the activity's own preferences, 0 when unset, and scrolls there; the
     * scroll is skipped until onCreate has created layoutManager.
     */
    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int position = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Besides the list position, the player state name and current index are stored when a
     * playlist exists; playlist.state must then be non-null for name().
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, for example on an empty list, 0 is stored.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rewinds to zero and shows 0:00, looking the seek bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether it is playing,
     * paused or stopped; most control updates and all receiver handling are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older devices count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony-capable. Only PHONE_TYPE_NONE blocks the
        // ringtone option.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * The literal is the value of Environment.MEDIA_MOUNTED; read-only, removed or unmounted
     * storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists refreshItem is null, so the request is remembered in
     * startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a progress that ended before the menu appeared is not
     * shown afterwards.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service when this playlist is the service's, and otherwise
     * resets it to the no-track look. It runs on start, on connection, on Playing broadcasts,
     * after a load and after playTrack.
     */
    void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, the same unit as the positions
                    // applied to it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when the view has not been
                    // looked up, no status is recorded or the placeholder is showing; otherwise
                    // the current text, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. A user move seeks the service only while
                // this playlist is the service's, but the elapsed time follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not the service's playlist, or no service: the seek bar is disabled, both times show
            // 0:00, the placeholder title is set, the blink stops and the list is rebound.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist travels through the manager's static holder, set before the SAVE intent is
     * started; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.action.SAVE", null, this, Audio617919_PlaylistManager.class);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", "Audio617919_playlist.json");
        Audio617919_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and a group per action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads the position back
     * from the item id. Nothing is added for an invalid position.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            // The download and playback entries (groups 11 to 19) that apply to the track.
            AudioItem item = playlist.getItem(position);
            // The service is passed only when this row is the service's current track, so only
            // that row's entries can reflect live playback.
            AudioListAdapter.addCacheEntries(contextmenu, position, item, cacheService,
                    isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position) ? audioService : null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617919_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsAndSet. The permission is checked again with
     * canWriteSettings rather than read from resultCode; if granted and a group and track are
     * pending, the storage step follows, otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingMenuGroup != -1 && pendingTrackPosition != -1)
                    requestStoragePermissionAndSet(pendingMenuGroup, pendingTrackPosition);
            } else {
                pendingMenuGroup = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and asks it to play the current index, or
     * 0 without a playlist; pause and stop send their actions. Each of these needs a bound service
     * and does nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves itself; otherwise only the activity's
            // index moves and the list is redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles on the effective mode, so with SHUFFLE saved the first tap turns shuffle
            // off.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatmode = getEffectiveRepeatMode();
            switch (repeatmode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id is the track position set in onItemContextMenu; -1 marks an entry that is
        // not a track entry and goes to the superclass.
        int position = menuitem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Track info: the track is stored in pendingTrack and the progress dialog opened;
        // onPrepareDialog for id 3 starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null) {
                    pendingTrack = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need write-settings access, then storage permission; each step
            // stores the group and position so the chain can resume from onActivityResult or
            // onRequestPermissionsResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, position);
                    else
                        requestWriteSettingsAndSet(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, position);
                    else
                        requestWriteSettingsAndSet(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, position);
                    else
                        requestWriteSettingsAndSet(3, position);
                }
                break;
            // Sharing one track uses describeTrack, with the app title inside listening_to as the
            // fallback text.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(position);
                        if (audioitem != null) {
                            String description = describeTrack(audioitem);
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getTitle(this, fallbackTitleRes)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            default: {
                boolean logEvent = false;
                switch (groupId) {
                    // Download then play: a PendingIntent for the PLAY action carries the track
                    // index, playlist id, manager action prefix, title and a second PendingIntent
                    // that reloads the playlist file. It goes to the bound cache service, or in a
                    // DOWNLOAD intent with AUTOPLAY when unbound. Each PendingIntent gets its own
                    // IdGenerator request code, because the system hands back one shared
                    // PendingIntent for equal intents with the same request code.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(position);
                            if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioitem.title;
                                Intent playIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                    playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_ID", currentPlaylist.id);
                                playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_MANAGER_PREFIX", Audio617919_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TITLE", title);
                                Intent loadIntent = Audio617919_PlaylistManager.createLoadIntent(this, "Audio617919_playlist.json");
                                playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioitem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", audioitem.uri);
                                        downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    logEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only: queued through the bound cache service, or sent as a DOWNLOAD
                    // intent with AUTOPLAY false when unbound. Live streams and items that are not
                    // downloadable are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(position);
                            if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", audioitem.uri);
                                    downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.queueDownload(audioitem.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; while unbound this entry does
                    // nothing.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioitem = playlist.getItem(position);
                            if (audioitem != null)
                                cacheService.cancelDownload(audioitem.uri);
                        }
                        break;
                    // Both play entries start the track the same way as a row click.
                    case 14:
                    case 15:
                        playTrack(position);
                        logEvent = true;
                        break;
                    // Pause and stop apply only when this row is the service's current track in
                    // this playlist; retries are reset and auto-resume turned off before the
                    // action is sent.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Restart: for the service's current track it seeks to 0 and clears the stored
                    // progress; for any other track only the stored progress under getItemKey is
                    // cleared. The list is redrawn when anything changed, and nothing happens
                    // without a bound player.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setProgress(playlist.getItemKey(position), 0);
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    // Deletes the cached copy, directly or through a DELETE intent to the cache
                    // service when unbound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(position);
                            if (audioitem != null) {
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", audioitem.uri);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCache(audioitem.uri);
                                }
                            }
                        }
                        break;
                    // Unknown groups go to the superclass, bypassing the shared return true below.
                    default:
                        return super.onContextItemSelected(menuitem);
                }
                if (logEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, the list and
     * layout manager exist before any refreshPlaylistView, and the saved state is read before
     * choosing how old a stored playlist may be.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio617919_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout, which onToolbarSwatchReady
            // later looks up.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the constructor's -1 marks it as not yet known.
        if (fallbackTitleRes == -1)
            fallbackTitleRes = AppNames.getTitleResId(this);
        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true when the dialog was showing or a lookup was pending at
        // save time; either makes the load below use a maximum age of 0.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent, -1 when absent, is played once both the
            // list and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file and the
        // refresh action is offered; otherwise the playlist is built at once from the resource
        // arrays and shown. While the manager is busy nothing new is started.
        if (!Audio617919_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio617919_track_types, R.array.Audio617919_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day, or 0 while the track-info dialog is shown or pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: built in place from the four resource arrays with the effective
                // modes, so no broadcast is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetsPath = "Audio617919/playlist_1064047_928934_617919";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio617919_track_files,
                        R.array.Audio617919_track_titles, R.array.Audio617919_track_descriptions,
                        R.array.Audio617919_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getEffectiveShuffleMode();
                loaded.repeatMode = getEffectiveRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy the expandable flag is computed here;
            // after recreation it came from the bundle.
            if (bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio617919_track_types, R.array.Audio617919_track_files);
            if (Audio617919_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 derives colors from the toolbar theme; onToolbarSwatchReady may apply a swatch text
        // color later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog built on the inflated trackInfoView that
     * onPrepareDialog fills, and 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so
                        // onSaveInstanceState no longer records the dialog as open.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress stops the running lookup and clears
                        // pendingTrack, so a later state save records nothing pending. With no
                        // running task the dialog simply closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon when enabled, and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a progress requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The metadata lookup is cancelled and references dropped; services and receivers were already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the activity's current index when the service holds this playlist and
                // has a current item; otherwise a toast says there is none.
                if (isCurrentPlaylistPlaying() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position and then expands the playlist again; the EXPANDED
            // broadcast leads to refreshPlaylistView, which scrolls back to the saved position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Each repeat choice needs a playlist; without one it goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text, unless it is the placeholder, plus the URI
            // for link items; without a service track it describes the activity's current track.
            // An empty message falls back to the app title inside listening_to.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                String text = message.length() == 0 ? getString(R.string.listening_to, AppNames.getTitle(this, fallbackTitleRes)) : message;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices change the mode but report unhandled, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is reported handled even when no service is bound.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Saves the list position, player state and current index on each pause, so
     * restoreListPosition finds them after recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * For dialog 2 it fills the sections from the trackInfo fields; for dialog 3 it starts the
     * lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only when its text is non-empty. Heading, divider and text are
            // set VISIBLE or GONE together.
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title shows the track_has_no_title string instead.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        // The saved scroll offset is applied after layout by posting to the
                        // ScrollView; the description is the last section, so returning here skips
                        // nothing.
                        return;
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A live track is looked up over the network only when isNewStatusText accepts its
            // URL (Audio617919_StreamInfoListener, whose failure is Audio617919_TrackInfoFailure).
            // Otherwise the empty info is shown at once. Other tracks' tags go to
            // Audio617919_TrackInfoListener.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewStatusText(track.uri)) {
                        // The task is kept in metadataTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        TrackLoader streamTask = new TrackLoader(new Audio617919_StreamInfoListener(this, track));
                        metadataTask = streamTask;
                        streamTask.execute(new String[] {
                            track.uri
                        });
                        return;
                    }
                    showTrackInfo(track, TrackInfo.empty());
                    return;
                }
                MetadataTask.TrackInfoListener infoListener = new Audio617919_TrackInfoListener(this, track);
                // Local tracks are read from assets as "folder/url", or "url" alone when the
                // folder is null or empty. If the file cannot be opened, the pending state is
                // cleared, the progress dialog is removed and the failure is reported.
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                    metadataTask = assetTask;
                    try {
                        String url = track.uri;
                        // While a restored screen still loads its playlist, the folder is the
                        // one its playlist is given.
                        String folder = playlist != null ? playlist.folder : "Audio617919/playlist_1064047_928934_617919";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (uiHandler != null)
                            uiHandler.post(new Audio617919_TrackInfoFailure(this));
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets are read by LocalMetadataTask
                // from their URI.
                LocalMetadataTask localTask = new LocalMetadataTask(infoListener);
                metadataTask = localTask;
                localTask.execute(new String[] {
                    track.uri
                });
                return;
            }
            // Without a pending track no lookup can run, so the progress dialog is removed on the
            // next handler turn.
            if (uiHandler != null)
                uiHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
        }
    }

    /**
     * Checks the submenu entries that match the effective modes each time the menu is shown; OFF
     * is checked for any repeat mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checked = submenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getEffectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = submenu.findItem(checkedId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int results[]) {
        // Request codes 1–3 are the menu groups passed to requestPermissions, and they are mapped
        // to sound types 1, 2 and 4 as in requestStoragePermissionAndSet. An empty results array,
        // as after an interrupted request, counts as not granted.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackPosition, 1);
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackPosition, 2);
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackPosition, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // Cleared for every request code, so a later result cannot act on a stale track.
        pendingMenuGroup = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: EXPANDED status re-expands from
     * resources, SAVED reloads with a one-day age, and other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Audio617919_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless it is bound or a bind was already requested, starts and binds the
     * cache service, registers each receiver once and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags guard the bind, so a bind already requested by playTrack is not issued twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent uses the START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so a download goes on after the screen is left.
        startService(new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.START", null,
                this, AudioCacheService.class));
        // cacheBound takes the result of bindService, so a failed bind is not unbound in onStop;
        // the connection sets it again when the service connects.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617919.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Shows the service's state if the player is already bound, and otherwise the no-track
        // state until it connects.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only for expandable playlists and only while the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Audio617919_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Cancelling the sync task stops its loop between tracks and keeps onPostExecute from
        // redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even if only a bind was requested, which covers a bindService call that has not
        // connected yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is nulled here, so context actions after onStop fall back to intents
            // sent to AudioCacheService.
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the control bar background unchanged; the swatch text color goes
     * to applyThemeColors, where -1 also means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    int fallbackTitleRes;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText; saved as StatusText and restored in onCreate.
     */
    private String statusText;
    /**
     * Context-menu group, 1 to 3, waiting on a permission step, or -1 when none.
     */
    private int pendingMenuGroup;
    /**
     * Track position for that group, or -1; both are set and cleared together.
     */
    private int pendingTrackPosition;
    private PlayerType playerType;
    private Toast toast;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from a successful bindService until onStop or a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, carried across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; saved as GettingTrackInfo so a recreated activity treats
     * the lookup as pending.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, cancelled by the progress dialog and by onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * volatile, so each isNewStatusText read sees the latest write from any thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * A refresh progress requested before refreshItem existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi pendingAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int themeColor;
    private int accentColor;
    private boolean serviceBound;
    /**
     * Set when a bind of the player was issued and cleared in onStop, so onStart does not bind a
     * second time before the connection arrives.
     */
    private boolean serviceBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkVisible;
    private final Handler uiHandler;
    private int displayRotation;
    /**
     * Track to play once ready, from the AutoPlayTrack extra, or -1 when none.
     */
    private int autoPlayTrack;
    private static boolean initialized = true;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private TitleBlinker titleBlinker;
    private Runnable progressUpdater;
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
}
