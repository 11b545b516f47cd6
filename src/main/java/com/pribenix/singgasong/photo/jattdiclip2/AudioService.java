/*
 * Plays one playlist at a time as a started and bound Service, driving a single MediaPlayer
 * through prepare, start, pause and release. Commands arrive as intents in onStartCommand or as
 * direct calls through the binder, and every state change passes through setState, which mirrors
 * it into the playlist, broadcasts it and updates the notification. A PLAY for a playlist not held
 * yet is parked in the pending fields until onPlaylistLoaded, after the LOAD pending intent has
 * made a manager load it. A failing track is prepared again up to MAX_RETRIES times before
 * BROADCAST_ERROR and a stop.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets, local files and URLs. Screens bind
 * it (LocalBinder) and send it the actions below; it reports through local broadcasts and shows
 * a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from play until onPrepared; Stopped is the only state with no track and no
     * notification.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Matched against the intent action in onStartCommand.
     */
    static final String ACTION_START = "com.pribenix.singgasong.photo.jattdiclip2.audio.action.START";
    static final String ACTION_PLAY = "com.pribenix.singgasong.photo.jattdiclip2.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.pribenix.singgasong.photo.jattdiclip2.audio.action.PAUSE";
    static final String ACTION_STOP = "com.pribenix.singgasong.photo.jattdiclip2.audio.action.STOP";
    static final String ACTION_PREV = "com.pribenix.singgasong.photo.jattdiclip2.audio.action.PREV";
    static final String ACTION_NEXT = "com.pribenix.singgasong.photo.jattdiclip2.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX";
    /**
     * Kept from every command that carries it and sent back in each STATE_CHANGED broadcast.
     */
    static final String EXTRA_PLAYER_TYPE = "com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.pribenix.singgasong.photo.jattdiclip2.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.pribenix.singgasong.photo.jattdiclip2.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.pribenix.singgasong.photo.jattdiclip2.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE";

    /**
     * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach receivers in
     * this process whose filters list that category.
     */
    static final String BROADCAST_STATE_CHANGED = "com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * A single id, so each update replaces the previous notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /** Failed tracks are prepared again this many times before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist managers' calls; touched on the main thread only. */
    private static AudioService instance;

    /** Retries used on the current track; screens clear it when they start playback. */
    public int retryCount;

    /**
     * Null until setPlaylist; every command checks it first.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next reset or release; it guards the MediaPlayer calls
     * that are valid only once the player is prepared.
     */
    private boolean prepared;
    /**
     * Stays set after a stop, which is why isStreaming also checks the state.
     */
    private boolean streaming;
    /** Resume when the audio focus comes back after a transient loss. */
    private boolean autoResume;
    private int playerType;
    /** A PLAY for a playlist that is being loaded: its id, track, and the LOAD to send again. */
    private String pendingPlaylistId;
    /**
     * -1 here means the current track, or else the first one to play, as in playIndex.
     */
    private int pendingIndex;
    private PendingIntent pendingLoadIntent;
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager loaded a playlist (worker thread): it is played when a PLAY waits for it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The manager calls from a worker thread, so the work is posted to the main thread where
        // the service's fields are used; the id check drops a load nobody waits for or that a
        // later PLAY has replaced.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared before playing, so a second load of the same id does not restart
                    // playback.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.playIndex(service.pendingIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist (worker thread). A PLAY that waits for its id sends
     * its LOAD once more: the manager handles it after saving the expansion.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId) && service.pendingLoadIntent != null) {
                    // Taken and cleared before sending, so the LOAD is sent again at most once for
                    // each waiting PLAY.
                    PendingIntent load = service.pendingLoadIntent;
                    service.pendingLoadIntent = null;
                    service.send(load);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist to play from; the track playing now goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist gets the current state at once; neither currentItem nor the player is
            // touched, so the track playing now goes on.
            playlist.state = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing (or about to) from the network rather than from the device.
     */
    public boolean isStreaming() {
        // For example, a stop after playing a link leaves streaming true, yet this returns false.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the title of the current track (its uri if untitled), "" when none
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    /** @return the position in ms, -1 when unknown */
    public int getPosition() {
        // -1 while preparing, after a stop, or before anything has played.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in ms, -1 when unknown */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // A seek before preparation is dropped without a broadcast.
            player.seekTo(ms);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these report SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the new mode is not kept, and getRepeatMode still reports OFF.
            playlist.repeatMode = mode;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that hands out this service, so clients call its public
        // methods directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // The player and the audio focus are given up when the service goes, even while a track
        // plays.
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or action does nothing beyond returning START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Without the extra the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, -1 asks playIndex for the current track or the first to play.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With playlist "A" held, a PLAY for "B" with a LOAD waits and sends the LOAD; a PLAY
            // for "A", or one without an id or LOAD, plays from the playlist already held.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: played once its manager has loaded it (onPlaylistLoaded).
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingLoadIntent = load;
                send(load);
            } else {
                playIndex(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf ends the started service; a bound client still keeps it alive.
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // play does nothing when the returned index has no item.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL is the reason for a user's skip; onCompletion passes COMPLETED.
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    private void send(PendingIntent intent) {
        try {
            // A cancelled pending intent drops the waiting PLAY by clearing its id, so no later
            // load starts it.
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
        }
    }

    /**
     * Plays the track at index (-1: the current one, else the first to play). A paused track
     * resumes; the track already playing goes on.
     */
    private void playIndex(int index) {
        if (playlist == null) {
            return;
        }
        // With -1 the current index is used; if there is none either, next(MANUAL) picks the first
        // track to play.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (index < 0) {
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // The same track already preparing, playing or paused only moves the current index: a
        // paused one resumes, the others go on without restarting.
        if (state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is set before preparation, so rows bound from now on show this track as
        // current.
        playlist.setCurrentIndex(index);
        currentItem = item;
        prepared = false;
        // The player is made once and reset afterwards, which returns it to the idle state so a
        // new data source can be set; the listeners stay attached across resets.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // A copy downloaded into the screens' shared audio cache is played instead of the link.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cached file must also exist on disk, so a map entry whose file is gone falls back to
        // the link.
        String source = cache != null && cache.isDownloaded(item.uri)
                && new File(cache.getPath(item.uri)).exists() ? cache.getPath(item.uri) : item.uri;
        // A source starting with "http:" or "https:" counts as streaming; a cached file path does
        // not.
        streaming = source.startsWith("http:") || source.startsWith("https:");
        // Receivers get the state Preparing first, then the track change, then the new now-playing
        // text.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        try {
            // Asset tracks ignore the cached source and are opened from the playlist's asset
            // folder by descriptor, offset and length.
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(source);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting up goes through the same retry path as an error reported by
            // the player.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Pause acts only while playing; during Preparing it is ignored, so onPrepared still
        // starts the track.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // A pause before preparation cannot happen, but after a stop the state is Stopped, so
        // resume never restarts a released player.
        if (state == PlaybackState.Paused && prepared) {
            start();
        }
    }

    private void start() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        // The player is released rather than reset; the next play creates a new one.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared must be true before start so position, duration and seek work from the first
        // Playing broadcast.
        prepared = true;
        start();
    }

    /**
     * Goes on as the repeat mode and the play order say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next(COMPLETED) gives -1 when the repeat mode and play order end the list, and then
        // playback stops.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    /**
     * Prepares the track again up to MAX_RETRIES times, then reports the error and stops.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Each retry prepares the current index again: retryCount goes 1, 2, 3, and the fourth
        // failure reports the error.
        if (retryCount < MAX_RETRIES && playlist != null && currentItem != null) {
            ++retryCount;
            play(playlist.getCurrentIndex());
        } else {
            Intent intent = broadcast(BROADCAST_ERROR);
            // The message is built before stop, because stop clears currentItem and
            // getNowPlayingText would then return "".
            intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_player_track_failed,
                    getNowPlayingText()));
            stop();
            broadcastManager.sendBroadcast(intent);
        }
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else if (state == PlaybackState.Playing) {
            // A transient loss (a call, a notification sound) resumes afterwards; a lasting one does not.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState state) {
        // Every change passes through here, so the playlist's copy, the broadcast and the
        // notification stay in step.
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    /**
     * In the foreground with its notification while playing; a paused track keeps a notification
     * that can be swiped away; stopped, none.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
            return;
        }
        // A tap opens the playlist's owner screen by class name, else the app's launch activity,
        // and the extra fromNotification marks where it came from.
        Intent open = playlist != null && playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getApplicationInfo().loadLabel(getPackageManager()))
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (open != null) {
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose target and
            // extras follow the latest update.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            // Leaving the foreground with false keeps the notification, and notify posts it again
            // with the pause icon; outside the foreground it can be swiped away.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            // Repeated calls while playing just update the foreground notification.
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
