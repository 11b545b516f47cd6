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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Audio activity: shows the playlist and the playback controls of the audio service.
 */
@SuppressWarnings({"WeakerAccess","unused","ConstantConditions"})
public class Audio617922
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    // constants
    /**
     * The permission type for getting permissions required to write ringtone settings
     */
    private final static int RINGTONE_PERMISSION_TYPE = 1;
    /**
     * The permission type for getting permissions required to write notification sound settings
     */
    private final static int NOTIFICATION_PERMISSION_TYPE = 2;
    /**
     * The permission type for getting permissions required to write alarm sound settings
     */
    private final static int ALARM_PERMISSION_TYPE = 3;

    /**
     * The request code used when asking for the write settings permission.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The id of the track info dialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * The id of the progress dialog shown while getting track info.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    // These group ids tell onContextItemSelected which action a context menu entry stands for,
    // while each entry's item id carries the track index, so the pair names both the action and
    // the track without any other state.
    private final static int MENU_GROUP_TRACK_INFO = 6;
    // The groups from download-and-play onward are the cache and playback entries added through
    // AudioListAdapter.addCacheEntries; onContextItemSelected dispatches on these same values, so
    // they must agree with the group ids those entries are given.
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_CACHED = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESET_POSITION = 18;
    private final static int MENU_GROUP_DELETE = 19;

    /**
     * The max age of the saved playlist before it gets expanded again (one day).
     */
    private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Name of the saved playlist file; the same name goes to the playlist manager for loading,
    // expanding and saving, and to the reload intent built for download-and-play, so all of them
    // act on one file.
    private final static String PLAYLIST_FILENAME = "Audio617922_playlist.json";
    // Asset folder holding the tracks; the expander receives it as its assets path, and
    // onPrepareDialog uses it as the folder for asset metadata while no playlist has been loaded
    // yet.
    private final static String PLAYLIST_PATH = "Audio617922/playlist_1064047_928934_617922";
    // Extra key for the playlist file name, put on the load, expand and save intents sent to the
    // playlist manager.
    private final static String EXTRA_PLAYLIST_FILENAME =
            "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME";
    // Extra key for the index of the track the audio service should play, set on each play intent
    // this activity builds.
    private final static String EXTRA_TRACK_INDEX =
            "com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX";
    // Extra key for the player type; every intent built here puts 0 under it.
    private final static String EXTRA_PLAYER_TYPE =
            "com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE";
    // Extra key carrying a track's uri to the cache service for the download and delete requests
    // sent while the cache service is not bound.
    private final static String EXTRA_FROM_URI =
            "com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI";
    // Action that makes the cache service download the uri under EXTRA_FROM_URI; it is used only
    // when no bound cache service is available to call directly.
    private final static String ACTION_CACHE_DOWNLOAD =
            "com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD";
    // end constants

    private static boolean isFirstLaunch = true;

    // A single helper held in a static field and shared by every instance; in this class it
    // answers isParentReachable.
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * A string resource Id for a fallback title, used when no track title can be shared.
     */
    int fallbackTitleRes = -1;
    /**
     * The background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * The player type, read from the preferences on start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The current track title text.
     */
    private String statusText;

    /**
     * The audio service, bound to this activity
     */
    private AudioService audioService;
    /**
     * The receiver for broadcasts sent by the audio service
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the audio cache service is bound.
     */
    private boolean cacheBound;
    /**
     * The audio cache service
     */
    private AudioCacheService cacheService;
    /**
     * The receiver for broadcasts sent by the set ringtone service
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The receiver for broadcasts sent by the playlist manager
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The async task for syncing the cache service
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The view used in the track info dialog
     */
    private View trackInfoView;
    /**
     * The vertical scroll position of the track info dialog
     */
    int trackInfoScrollY;
    // track info dialog contents
    String trackInfoTitle;
    // Album, artist and year are set to empty strings by fillTrackInfo, so their dialog sections
    // stay hidden unless non-empty values come back from a saved instance state; all six strings
    // are saved and restored under their own keys.
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track to get info for
     */
    AudioItem pendingTrackItem;
    /**
     * A task for retrieving track metadata asynchronously,
     * kept here to allow cancelling when the dialog is cancelled
     */
    MetadataTask metadataTask;
    /**
     * The uri of the last stream whose status look-up failed in showing the track info dialog.
     */
    volatile String lastFailedStreamUri;

    /**
     * True if the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * True to play the first track once the playlist and the service are ready.
     */
    private boolean autoPlayFirst;

    // Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    private boolean retainingConfigChange;

    /**
     * The recycler view showing the playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager of the recycler view.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item.
     */
    private MenuItem refreshItem;
    /**
     * True to show the refresh progress when the refresh action item is ready.
     */
    private boolean startProgressWhenReady;
    /**
     * True if the options menu shows a refresh item.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * The current playlist.
     */
    private Playlist playlist;

    // Cleared when the cache service disconnects.
    private AudioCacheApi cacheApi;

    /**
     * The SeekBar control updated by the progress updater.
     */
    private SeekBar seekBar;

    /**
     * The current time TextView.
     */
    private TextView currentTimeView;

    /**
     * The total time TextView.
     */
    private TextView totalTimeView;

    /**
     * The view that holds the track title text
     */
    private TextView trackTitleView;

    /**
     * The play image button
     */
    private ImageButton playButton;

    /**
     * The pause image button
     */
    private ImageButton pauseButton;

    // permissions section
    /**
     * The permission type we are asking for, so when it is granted we can take the appropriate action.
     */
    private int pendingPermissionType = -1;
    /**
     * The track index we will be setting after getting the necessary permissions.
     */
    private int pendingTrackIndex = -1;
    // end permissions section

    /**
     * A toast instance we can re-use.
     */
    private Toast toast = null;

    /**
     * The color used for media buttons and track title.
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * The color used for inactive media buttons.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The audio service is bound.
     */
    private boolean serviceBound = false;

    /**
     * The audio service is being bound. We use this to avoid binding multiple times.
     */
    private boolean serviceBinding = false;

    /**
     * Flag for whether the track context menu has a ringtone item.
     */
    private boolean showRingtoneMenu = true;
    /**
     * Flag for whether the track context menu has a notification item.
     */
    private boolean showNotificationMenu = true;
    /**
     * Flag for whether the track context menu has an alarm item.
     */
    private boolean showAlarmMenu = true;
    /**
     * Flag for whether the track context menu has a share item.
     */
    private boolean showShareMenu = true;

    /**
     * Flag for whether to show the share action in the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Flag for whether the blinking time display is visible.
     */
    private boolean blinkVisible = false;

    /**
     * Handler used to post track info results to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation, set in onCreate.
     */
    private int rotation = -1;

    /**
     * The track index to play, set in onCreate from the intent extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles service bind/unbind.
     */
    private ServiceConnection serviceConnection
            = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binderOpaque)
        {
            // The binder is expected to be a LocalBinder whose reference yields the service
            // instance; audioService is checked for null below before it is used.
            audioService = (AudioService) ((LocalBinder) binderOpaque).reference.get();
            // serviceBinding stays true here; onStop resets both flags, and onStart skips binding
            // while either one is set, so a second bind is not made while the first is live or
            // pending.
            serviceBound = true;
            // The playback UI is refreshed only after audioService is assigned, because
            // refreshPlaybackUi enables the seek bar only when isPlayingCurrentPlaylist finds the
            // service on this activity's playlist.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service already paused on this playlist when the activity connects gets the
                // same blinking time display that a Paused state broadcast would start.
                startTitleBlink();
            }
            // Reconciles the playlists: a non-empty service playlist that matches ours replaces
            // the activity's own object, so both share one current index and state; a missing or
            // empty one receives ours; a non-empty one that does not match is left alone, so
            // another playlist keeps playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing a playlist over goes with resetting the retry counter and
                        // turning auto resume off, the same pattern playTrack and the pause and
                        // stop menu entries follow.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            // The list rows now read from the service's playlist object, so the
                            // row marked as current follows the track the service plays.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An index from the launching intent wins over autoPlayFirst. Both are cleared so
                // that a later rebind from onStart does not start playback again.
                // As in refreshPlaylistView, it plays only when the service is stopped
                // or paused on another playlist, so running playback goes on.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts; if the service was playing, nothing starts, yet the index is still
                // cleared so a later rebind does not retry it.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayPlay) playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The shuffle and repeat icons are redrawn once the service is known, since
            // getShuffleMode and getRepeatMode can fall back to the service's values.
            updateAllIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy drops it, so code that only tests audioService for null can still reach
            // it.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection
     */
    private ServiceConnection cacheConnection
            = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binderOpaque)
        {
            // Same binder pattern as the audio service: the LocalBinder's reference gives the
            // cache service instance that the context menu, the sync task and isCachedFilePresent
            // call.
            cacheService = (AudioCacheService) ((LocalBinder) binderOpaque).reference.get();
            cacheBound = true;
            // The service is pointed at its shared cache file first and then given this screen's
            // own cache file to merge, and both happen before the sync task reads any cache
            // record.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio617922_cache.dat");

            // The cache records of this playlist's tracks are brought in line with the files
            // and the player.
            cacheSyncTask = new CacheSyncTask();
            // The activity is handed to the task before execute, because doInBackground reads the
            // playlist and both services through it; keeping the task in a field lets onStop
            // cancel it.
            cacheSyncTask.activity = Audio617922.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cacheService reference itself is dropped in onStop, not here.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Blinks the current time display on and off while paused.
     */
    private TitleBlinker titleBlinker
            = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time display; with blinkVisible starting false, the first run
            // hides the time and the next one shows it again, so the display alternates for as
            // long as TitleBlinker keeps calling this runnable.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's message queue and does nothing once the service or the seek
            // bar reference is gone, which ends the loop after onStop clears seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the time text
                    // falls back to 0:00 instead of a formatted value.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reposts itself one second later only while the service is playing;
                    // after a pause or stop it ends, and refreshPlaybackUi, which a Playing state
                    // broadcast calls, starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gets the text for sharing the given item.
     *
     * @param item
     *         The audio item.
     *
     * @return The "listening to" text for the item.
     */
    private String describeItem(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor uri, produces the
        // listening_to text with an empty argument.
        String itemString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year go inside parentheses after the title, in that order,
                // separated by a comma and a space, with empty parts skipped.
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title "Song", no album, artist "Band" and year "1999" give "Song
                    // (Band, 1999)"; with none of the three parts the text is just "Song".
                    itemString = title + " (";
                    if (hasAlbum) {
                        itemString = itemString + album;
                        if (hasArtist) {
                            itemString = itemString + ", " + artist;
                        }
                        if (hasYear) {
                            itemString = itemString + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemString = itemString + artist;
                        if (hasYear) {
                            itemString = itemString + ", " + year;
                        }
                    } else if (hasYear) {
                        itemString = itemString + year;
                    }
                    itemString = itemString + ")";
                } else {
                    itemString = title;
                }
                // For a link item the uri is appended after a space, so a titled link shares both
                // its name and its address.
                if (item.isLink()) {
                    if (itemString.length() > 0) {
                        itemString = itemString + " ";
                    }
                    itemString = itemString + item.uri;
                }
            } else { // no title
                // Without a title only the uri is used; an item with neither keeps the argument
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemString = item.uri;
                }
            }
        }
        // Every path ends in the listening_to string resource with the built text as its format
        // argument.
        return getString(R.string.listening_to, itemString);
    }

    /**
     * Sets the track as the type of system sound, which can be ringtone, notification, or alarm,
     * asking for the storage permission first if needed.
     *
     * @param type
     *         The permission type, corresponding to a type of system sound.
     *
     * @param index
     *         The index of the track we will set as the sound.
     */
    private void setWithStoragePermission(int type, int index) {
        // The type and index are stored first, because the rationale dialog's buttons and
        // onRequestPermissionsResult act later on these fields rather than on the arguments.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // Without the storage permission the user sees either a rationale dialog or the system
        // prompt directly; in both cases the permission type doubles as the request code, which is
        // how onRequestPermissionsResult tells ringtone, notification and alarm apart.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // On the rationale path the permission is requested only after OK; Cancel or backing
            // out of the dialog clears the stored pair so nothing is left pending.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio617922.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // the result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(Audio617922.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // have permission
            switch (type) {
                // With the permission already held the sound is set at once: the permission type
                // maps to the matching RingtoneManager type, and an unknown type does nothing.
                case RINGTONE_PERMISSION_TYPE:
                    setTrackAs(index,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_TYPE:
                    setTrackAs(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_TYPE:
                    setTrackAs(index,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pair is cleared after setTrackAs returns, since this path waits for no later
            // callback.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Requests a playlist load via the playlist manager.
     *
     * @param maxAgeMillisecs
     *         The max age of the playlist file.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // Starts the playlist manager with the LOAD action for this activity's playlist file; the
        // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast, and the
        // latter makes PlaylistManagerReceiver expand the playlist from resources.
        Intent serviceIntent = new Intent(
                "com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.action.LOAD",
                null, this,
                Audio617922_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        // The max age goes with the request: onCreate passes one day normally and 0 while a track
        // info dialog is being restored, and onRestart passes one day.
        serviceIntent.putExtra(
                "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Fills in the track info dialog contents.
     *
     * @param item
     *         The track item.
     *
     * @param info
     *         The stream metadata, or the empty instance if there is none.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String status;
        // The empty check compares references, so only null or the instance that TrackInfo.empty()
        // returns takes the plain branch, which shows the item's own title and no stream status.
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio One" with song title "Tune" gives "Radio One", a blank
            // line, then "Tune"; an empty song title leaves just "Radio One".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            // The status block has five lines: online or offline from a non-zero serverStatus,
            // current and unique listeners, peak listeners, max listeners and bitrate, each filled
            // into its own string resource.
            status = getString(info.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                            info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners,
                            info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate,
                            info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are cleared on each call, so a freshly filled dialog shows only
        // the title, the stream status and the item's description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog.
     *
     * @param item
     *         The track item.
     *
     * @param info
     *         The stream metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The task and pending item are cleared on the calling thread, so a later cancel or state
        // save no longer sees a look-up that has already finished.
        metadataTask = null;
        pendingTrackItem = null;
        // The dialog work is posted to the handler created with the activity, so it runs on the UI
        // thread even when a listener reports from another thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first; showingTrackInfo must be true before
                    // showDialog because onPrepareDialog fills the view only while it is set, and
                    // the scroll position resets so a new track opens at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Updates the shuffle icon.
     *
     * @param mode
     *         The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL sets the plain shuffle icon in the inactive color, SHUFFLE keeps whatever
        // icon is set and tints it active, and any other value is drawn inactive and returns
        // before the shared tint below.
        ImageButton shuffleView
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the current shuffle mode and saves it to the preferences.
     *
     * @param mode
     *         The shuffle mode.
     *
     * @param toastMessage
     *         The message to show, or empty or null to show no message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Turning shuffle on reorders the activity's playlist right away; turning it off only
        // changes the mode field and keeps the current order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist takes the same mode and is shuffled on its own only when
        // hasSameOrder does not report it equal to the activity's, so a playlist just shuffled
        // above, or shared with the service, is not reordered a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && !(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is saved under PLAYLIST_MODE as its enum name, which readShuffleMode turns back
        // with valueOf; commit writes synchronously before the toast appears.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the shuffle button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat icon.
     *
     * @param mode
     *         The repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF draws the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
        // ALL_TRACKS the plain icon; the chosen color is applied with SRC_IN after the switch, so
        // ALL_TRACKS ends in the active color like ONE_TRACK and differs from it by icon.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            ThemeColors.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the current repeat mode and saves it to the preferences.
     *
     * @param mode
     *         A Playlist.RepeatMode.
     *
     * @param toastMessage
     *         The message to show, or empty or null to show no message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service receives the mode directly, so it repeats accordingly even when its playlist
        // object is not the activity's.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE as the enum name for readRepeatMode; a null toast
                // message, as the options menu passes, shows nothing.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a confirm dialog.
     *
     * @param message
     *         The message of the dialog.
     *
     * @param listener
     *         The listener for the buttons.
     *
     * @param cancelListener
     *         The listener for cancelling the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument, positive
        // for OK and negative for Cancel; dismissing with back goes to the cancel listener
        // instead, so callers handle both to clear pending state.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Updates the play/pause buttons
     *
     * @param playing
     *         True if the audio service is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this activity's playlist,
        // otherwise the play button shows, so exactly one of the two is visible once both have
        // been found.
        playing = playing && isPlayingCurrentPlaylist();
        // The buttons are looked up lazily in case this runs before onCreate found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets whether the cached file at the given path exists.
     *
     * @param path
     *         The cached file path.
     *
     * @return True if the cache service is available and the file exists.
     */
    private boolean isCachedFilePresent(String path) {
        // The checks short-circuit, so a missing cache service or an empty file name returns false
        // without touching the file system; the cache service turns the stored file name into a
        // full path, and the sync task calls this from its background thread.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Gets whether the given uri differs from the last failed stream uri we saved.
     *
     * @param uri
     *         The uri to compare.
     *
     * @return True if they differ.
     */
    private boolean differsFromLastFailedStream(String uri) {
        // A null argument never differs, and a null lastFailedStreamUri differs from any non-null
        // string.
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Asks for the WRITE_SETTINGS permission before setting the track as a system sound.
     *
     * @param type
     *         The permission type, corresponding to a type of system sound.
     *
     * @param index
     *         The index of the track we will set as the sound.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        // The pair is stored so onActivityResult can continue with it after the system settings
        // screen closes.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen where WRITE_SETTINGS is granted for
                                // this package; on return the stored pair goes on to
                                // setWithStoragePermission, so the steps run write settings, then
                                // storage permission, then setTrackAs.
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.pribenix.singgasong.photo.jattdiclip2"));
                                // onActivityResult checks canWriteSettings() on return
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                // Cancel clears the pending pair so onActivityResult finds nothing
                                // to continue.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Makes the service use the given playlist, keeping the index of the track it is playing.
     *
     * @param newPlaylist
     *         The playlist.
     */
    private void updateFromPlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not the activity's current object, its position
                // is carried to the new playlist only if the two match; a service on some other
                // playlist returns early and is left untouched.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the current item is searched in the
                    // new playlist, first as an item and then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Example: the service reports index -1 while playing "b.mp3", and the new
                        // playlist lists that track at 2, so the new playlist's current index
                        // becomes 2; a track that is not found leaves the new playlist's index as
                        // it was.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so the new
                // playlist reflects whether the service is playing or paused.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service had no playlist, held the activity's own object, or matched
            // the new one; the service then works from the new object with a fresh retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows a toast with the given message.
     *
     * @param message
     *         The message to show.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of the shown
            // toast rather than queueing a second one behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies theme colors to the track title, time texts and media buttons.
     *
     * @param activeColor
     *         The main color to apply, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int activeColor) {
        // -1 means take the colors from the toolbar theme: the text color readable on the theme's
        // background becomes active, and with no toolbar theme the current activeColor stays,
        // which starts at 0xDFFFFFFF; as an int, opaque white is also -1 and takes this path too.
        if (activeColor == -1) {
            int toolbarTheme = ThemeColors.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeColors.getTextColor(
                        ThemeColors.getBackgroundColor(this, toolbarTheme));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        // The inactive color starts equal to the active one and, when a toolbar theme exists, is
        // derived from its background and the active color.
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeColors.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeColors.getControlColor(
                    ThemeColors.getBackgroundColor(this, toolbarTheme),
                    this.activeColor);
        }

        // Play, pause, previous, next, the title and both times take the active color, while
        // shuffle and repeat start inactive until updateShuffleIcon and updateRepeatIcon tint them
        // by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator
                = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Sets the track as the type of system sound, which can be ringtone, notification, or alarm.
     *
     * @param index
     *         The index of the track we will set as the sound.
     *
     * @param type
     *         The type of the sound to set, RingtoneManager.TYPE_RINGTONE, etc.
     */
    private void setTrackAs(int index, int type) {
        // The checks run in order: mounted external storage, a loaded playlist, a valid index, a
        // non-live track, then a phone radio for ringtones only; each failure shows a long toast
        // and no service is started.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isCellularAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The set ringtone service receives the track, the playlist folder and the
                        // RingtoneManager type, and reports back through broadcasts that
                        // SetRingtoneReceiver receives.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra(
                                "com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(serviceIntent);
                    } else {
                        // Reached only for a ringtone on a device whose telephony service reports
                        // no phone type.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeLabel names the sound type in the message, so a failed notification sound
            // gets the notification label.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total duration time in the player.
     *
     * @param timeString
     *         The time string.
     */
    private void setTotalTimeText(String timeString) {
        // The view is found on first use and kept.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Sets the current time string of the player.
     *
     * @param timeString
     *         The time string.
     */
    private void setCurrentTimeText(String timeString) {
        // Found on first use; unlike the seek bar, this reference is not cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Gets the label of a RingtoneManager sound type.
     *
     * @param type
     *         The sound type.
     *
     * @return The appropriate label.
     */
    private String getTypeLabel(int type) {
        int typeRes;
        // Only the three RingtoneManager types this class passes have a label; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeRes);
    }

    /**
     * Sets the title shown in the player.
     *
     * @param title
     *         The title string to set.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, since other methods compare it with
        // the no_track string and onSaveInstanceState saves it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void requestPlaylistExpand() {
        // Sent with the application context; the manager answers with a PLAYLIST_EXPANDED or an
        // ERROR broadcast.
        Intent serviceIntent = new Intent(
                "com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio617922_PlaylistManager.class);
        // The expander carries the settings rather than the tracks: assets path, automatic load
        // mode, current shuffle and repeat modes and the owner class, and it is published as the
        // manager's current playlist before the service starts.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetsPath = PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio617922_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the resource ids of the track file, title, description and type
        // arrays, and reads the track data from them itself.
        serviceIntent.putExtra(
                "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio617922_track_files);
        serviceIntent.putExtra(
                "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio617922_track_titles);
        serviceIntent.putExtra(
                "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio617922_track_descriptions);
        serviceIntent.putExtra(
                "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio617922_track_types);
        serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        // Asks for the expanded playlist to be saved afterwards, under the same file name the load
        // and save intents use.
        serviceIntent.putExtra(
                "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        // The refresh spinner stays until a PLAYLIST_EXPANDED broadcast or an expansion error or
        // cancel status hides it.
        showRefreshItem();
    }

    /**
     * Sets or updates the playlist adapter, then starts the track requested by the intent, if any.
     */
    private void refreshPlaylistView() {
        // Returns when the list view is missing.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context, click listener and context
        // menu listener; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio617922));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // After the rows change, the list scrolls back to the position saveListState stored.
        restoreListIndex();
        // Autoplay needs both a playlist and a connected service; while the service is not
        // connected the requests stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) { // set by intent
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so running playback is not interrupted; the intent's index is cleared either
                // way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // autoPlayFirst is cleared after either branch ran, so neither request fires twice.
            autoPlayFirst = false;
        }
    }

    /**
     * Gets the preferences holding the shuffle and repeat modes.
     *
     * @return The shared preferences instance.
     */
    private SharedPreferences getAppPreferences() {
        // A fixed file name keeps the shuffle and repeat modes apart from the list position and
        // player state, which go into this activity's own getPreferences file.
        return getSharedPreferences(
                "com.pribenix.singgasong.photo.jattdiclip2.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode from the preferences, the playlist or the audio service.
     *
     * @return The current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // readRepeatMode returns OFF for a missing key and null only without a preferences object,
        // so the playlist and service values are used only in that case, and OFF when neither
        // exists.
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the shuffle mode from the preferences, the playlist or the audio service.
     *
     * @return The current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved value first, with SEQUENTIAL for a missing key.
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the repeat mode from the preferences.
     *
     * @return The saved repeat mode, or null without preferences.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        // The stored string is the enum name that setRepeatMode writes, so valueOf turns it back
        // into the same mode.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads the shuffle mode from the preferences.
     *
     * @return The saved shuffle mode, or null without preferences.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        // Written by setShuffleMode with name() and read back here with valueOf.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListIndex() {
        // The position comes from this activity's own preferences under listIndex, and is 0 when
        // none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the list position, the player state and the current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example when one row is taller than the list, and that case is stored as 0.
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // With a playlist, its state name and current index are stored as well; commit
                    // writes synchronously before onPause returns.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets whether the service is using this activity's playlist.
     *
     * @return True if it is.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Uses matches rather than identity, so a playlist reloaded from the manager still counts
        // as the playing one whenever matches says so.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Gets whether we can write system settings.
     *
     * @return From API 23, true if we can write system settings, otherwise true always.
     */
    private boolean canWriteSettings() {
        // Below API 23 WRITE_SETTINGS is granted at install time, so no runtime check is made
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(Audio617922.this)
                : true;
    }

    /**
     * Gets whether the device has a phone radio.
     *
     * @return True if a cellular service is available or unknown.
     */
    private boolean isCellularAvailable() {
        // A missing telephony service counts as available; PHONE_TYPE_NONE marks a device without
        // a voice radio, where the ringtone menu entry is hidden and setting a ringtone is
        // refused.
        TelephonyManager manager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gets whether the external storage is mounted.
     *
     * @return true if it is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes, so read-only or removed storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress, or remembers to do so when the refresh item is ready.
     */
    private void showRefreshItem() {
        // The refresh item exists only after onCreateOptionsMenu; before that the request is
        // remembered and onCreateOptionsMenu replays it, which is how a spinner requested in
        // onCreate appears.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress.
     */
    private void hideRefreshItem() {
        // Clearing the flag as well stops a later menu creation from restarting a finished
        // spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the audio service.
     */
    void refreshPlaybackUi() {
        // The seek bar is looked up on each call, since onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service plays this activity's playlist;
            // otherwise the lower branch resets them.
            if (audioService != null
                    && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // hasTrack false means the service has nothing prepared yet, so only the progress
                // resets.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when the title view has not been
                    // looked up, no title is stored, or it still reads no_track; otherwise a title
                    // set by a broadcast stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Example: position 65000 and duration 180000 set the bar to 65000 of 180000,
                    // with both times formatted by TimeFormatter; -1 for either value shows 0:00.
                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int totalDuration = audioService.getDuration();
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
                    // Starts the once-a-second progress updater while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else { // not prepared yet
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh; only drags by the user seek, and only
                // while the service still plays this playlist, while the time text follows the
                // drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Off this playlist: the seek bar is disabled and zeroed, both times reset, the title
            // shows no_track, blinking stops and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistState() {
        // The playlist is handed over through the manager's static current playlist before the
        // service starts with the SAVE action; the PLAYLIST_SAVED reply is ignored by the
        // receiver.
        Intent serviceIntent = new Intent(
                "com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.action.SAVE",
                null, this, Audio617922_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        Audio617922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Updates the shuffle and repeat icons from the current modes.
     */
    private void updateAllIndicators() {
        // The modes are read through getShuffleMode and getRepeatMode, so the icons show the saved
        // preference values.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Starts blinking the current time.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking the current time and shows it.
     */
    private void stopTitleBlink() {
        // Stopping also forces the time visible, since the blinker may have left it hidden; while
        // the time view has not been looked up, nothing is stopped.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the given track.
     *
     * @param index
     *         The track index we are playing
     */
    private void playTrack(int index) {
        // The playlist's index is set before the service receives the playlist, so the service
        // starts from the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Nothing is sent without a connected service or when the adapter returns no item for the
        // index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // The play intent goes to the service's own class with the track index; if the service
            // is not bound it also serves to bind again, otherwise the controls refresh at once.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra(EXTRA_TRACK_INDEX,
                    index);
            startService(serviceIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Gets the analytics event name of this activity type.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles item clicks on the list adapter by playing the clicked track.
     *
     * @param index
     *         The index of the item clicked.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as -1 for no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the track context menu.
     *
     * @param menu
     *         The context menu that is being built.
     *
     * @param index
     *         The index of the track.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // Each entry added here uses the action as its group id and the track index as its item
        // id, so onContextItemSelected needs no other state to know which track was chosen.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The track info entry appears only when the item exists; otherwise the header
                // falls back to a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setTrackAs.
            if (showRingtoneMenu && isCellularAvailable()) {
                menu.add(MENU_GROUP_RINGTONE,
                        index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION,
                        index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_GROUP_ALARM,
                        index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE,
                        index, 0,
                        R.string.audio_context_menu_share);
            }
            // The download and playback entries (groups 11 to 19) that apply to the track.
            AudioListAdapter.addCacheEntries(menu, index, item, cacheService,
                    isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index) ? audioService : null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617922_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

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
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write settings screen, the grant is checked again: with it the
        // stored type and index continue to the storage permission step, without it both are
        // cleared.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both must still be set, since a cancelled confirm dialog or a finished
                // permission result resets them to -1.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the playback controls.
     *
     * @param view
     *         The view clicked.
     */
    @Override
    public void onClick(View view) {
        // Null views are ignored.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the activity's playlist to the service and asks it to play the
                // playlist's current index, or 0 without a playlist; unlike playTrack it does not
                // bind, relying on the binding made in onStart.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the activity's cursor moves and the list redraws, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, reading the current one through
                // getShuffleMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the track context menu actions.
     *
     * @param item
     *         The menu item selected; its item id is the track index.
     *
     * @return True if we processed the selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onItemContextMenu; -1 marks an entry not built
        // that way and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog then
        // starts the look-up for pendingTrackItem.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // System sound entries first make sure WRITE_SETTINGS is granted and then go through
            // the storage permission step; the show flags repeat the checks made when the menu was
            // built.
            case MENU_GROUP_RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(RINGTONE_PERMISSION_TYPE, itemId);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE_PERMISSION_TYPE, itemId);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(NOTIFICATION_PERMISSION_TYPE, itemId);
                    } else {
                        requestWriteSettingsThenSet(NOTIFICATION_PERMISSION_TYPE, itemId);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(ALARM_PERMISSION_TYPE, itemId);
                    } else {
                        requestWriteSettingsThenSet(ALARM_PERMISSION_TYPE, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem share = playlist.getItem(itemId);
                        if (share != null) {
                            // The track is shared as plain text through ACTION_SEND using
                            // describeItem's text, with the app title from fallbackTitleRes when
                            // that text is empty.
                            String shareString = describeItem(share);
                            if (shareString.length() == 0) {
                                shareString = getString(
                                        R.string.listening_to,
                                        AppNames.getTitle(this, fallbackTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Download-and-play works on downloadable, non-live tracks only.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent takes a new request code from IdGenerator, because
                        // PendingIntents whose intents differ only in extras are otherwise treated
                        // as one and would keep the first set of extras.
                        int requestCode = IdGenerator.next();
                        String title = trackItem.title;
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix, the title when present and a nested PendingIntent that
                        // reloads the playlist file, so the service has what it needs when the
                        // intent is sent.
                        Intent playIntent = new Intent(
                                "com.pribenix.singgasong.photo.jattdiclip2.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX,
                                itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio617922_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.pribenix.singgasong.photo.jattdiclip2.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio617922_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly with the play
                            // intent; otherwise the cache service is started with the download
                            // action, autoplay set and the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri,
                                        false, true,
                                        pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI,
                                        trackItem.uri);
                                serviceIntent.putExtra(
                                        "com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra(
                                        "com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent from getService ends with an error toast and no
                            // download.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // A plain download starts the cache service with autoplay off when it is
                        // not bound, or queues through the bound service.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI,
                                    trackItem.uri);
                            serviceIntent.putExtra(
                                    "com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        } else {
                            cacheService.queueDownload(trackItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Both play entries go through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_CACHED:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this playlist and this track is
                // its current one, so the entry cannot pause or stop a different track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass()));
                }
                break;
            case MENU_GROUP_RESET_POSITION:
                // Reset position seeks the service to 0 when the track is the current one here
                // and, in either case, zeroes the stored progress under the playlist's item key
                // when the cache service is bound; the list redraws when either step ran.
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }
                        doUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                // Deleting the cached copy goes through the bound service, or through the cache
                // service started with the delete action and the track's uri.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI,
                                    trackItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCache(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true, while unknown groups return the superclass result above.
        return true;
    }

    /**
     * Sets up the controls and the playlist.
     *
     * @param savedInstanceState
     *         See interface.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched here, before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617922_activity_title);

        // The control bar is inflated from a stub, and the stub is hidden if inflating yields no
        // view.
        ViewStub controlBar = (ViewStub) findViewById(R.id.music_controls);
        if (controlBar != null) {
            controlBar.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's id.
            controlBar.setInflatedId(View.NO_ID);
            if (controlBar.inflate() == null) {
                controlBar.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next, shuffle and repeat all route to onClick, which tells them
        // apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list must exist in the layout, since it is used below without a null check.
        recyclerView
                = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The fallback title resource is looked up once per instance.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppNames.getTitleResId(this);
        }

        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a look-up was in
        // progress, which picks the load age below; the keys mirror onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady
                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction
                    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable
                    = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // The launching intent can ask for a track by index under AutoPlayTrack, with -1 meaning
        // none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;
        // When the manager is not already loading, an expandable playlist is requested from its
        // file, while a fixed one is built here from the resource arrays and shown right away.
        if (!Audio617922_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio617922_track_types,
                            R.array.Audio617922_track_files);
            if (playlistExpandable) {
                // The refresh action is offered only for an expandable playlist.
                needRefreshAction = true;
                // reload the saved playlist right away while track info is being shown
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending
                        ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // A fixed playlist needs no service: the expander adds the tracks from the four
                // resource arrays and the playlist is built with the saved modes.
                Playlist.PlaylistExpander builder
                        = new Playlist.PlaylistExpander(this);
                builder.assetsPath = PLAYLIST_PATH;
                builder = builder.addTracks(this,
                        R.array.Audio617922_track_files,
                        R.array.Audio617922_track_titles,
                        R.array.Audio617922_track_descriptions,
                        R.array.Audio617922_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example after a rotation, so it is left to answer
            // through its broadcast; the expandable flag is computed only when no saved state
            // carried it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this,
                                R.array.Audio617922_track_types,
                                R.array.Audio617922_track_files);
            }
            // While the manager is expanding, the spinner is requested now and appears once the
            // menu exists.
            if (Audio617922_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display
                = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Recorded once at creation.
            rotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while getting track info.
     *
     * @param id
     *         The id of the dialog we are creating.
     *
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog discards the dialog,
        // and onPrepareDialog runs before each showing.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                // the contents are filled in onPrepareDialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, which onPrepareDialog
                                // and onSaveInstanceState read.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog stands while the metadata task runs.
                ProgressDialog metadataDialog = new ProgressDialog(this);
                dialog = metadataDialog;
                metadataDialog.setMessage(getString(R.string.getting_track_info));
                metadataDialog.setIndeterminate(true);
                metadataDialog.setOnCancelListener(new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and removes the dialog so the next
                        // request builds a fresh one; with no task, cancelling only dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu.
     *
     * @param menu
     *         See interface.
     *
     * @return See interface.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when the share
        // action is off.
        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout onCreate used.
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the pending metadata task and releases references.
     */
    @Override
    public void onDestroy() {
        // The metadata task is cancelled and the service reference dropped; unbinding has already
        // happened in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu item selection.
     *
     * @param item
     *         The item selected.
     *
     * @return True if we handled the click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // Jumping to the current track needs the service on this playlist with a current item; the
        // list scrolls to the activity playlist's current index, and otherwise a toast says there
        // is none.
        if (itemId == R.id.goto_current_track
                && isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null) {
            layoutManager.scrollToPosition(playlist.getCurrentIndex());
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // Refresh stores the list position first, then expands the playlist again from
            // resources.
            saveListState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat choices take effect only with a loaded playlist; otherwise they fall through
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            // Sharing prefers the service's now playing text, excluding the no_track placeholder,
            // plus the uri for links; without a service track it describes the playlist's current
            // item, and with nothing at all it names the app.
            String extraText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    extraText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isLink()) {
                    if (extraText.length() > 0) {
                        extraText = extraText + " ";
                    }
                    extraText = extraText + currentItem.uri;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                extraText = describeItem(playlist.getCurrentItem());
            }
            if (extraText.length() == 0) {
                extraText = getString(R.string.listening_to,
                        AppNames.getTitle(this, fallbackTitleRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, extraText);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle choices leave handled false, so the superclass result is returned after
            // the mode changes.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            // Stop counts as handled even without a service.
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        saveListState();
        retainingConfigChange = false;
    }

    /**
     * Fills in the track info dialog, or starts getting the track info for the progress dialog.
     *
     * @param id
     *         The dialog id.
     *
     * @param dialog
     *         The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The info dialog is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null) {
                    // Without a title the dialog shows the track_has_no_title string.
                    textView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, stream status and description each have a heading, a
                // divider line and a text; the three show together when the value is non-empty and
                // are GONE otherwise.
                View heading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View line = trackInfoView.findViewById(
                        R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(
                        R.id.album_heading);
                line = trackInfoView.findViewById(
                        R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(
                        R.id.year_heading);
                line = trackInfoView.findViewById(
                        R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                line = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(
                        R.id.description_heading);
                line = trackInfoView.findViewById(
                        R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll position is restored in a posted runnable, so it runs
                        // after the dialog has laid out the description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
                                .id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The look-up starts here, each time the progress dialog is shown, for the item chosen
            // in the context menu or restored from saved state.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream is queried only when its uri differs from lastFailedStreamUri.
                // Otherwise the dialog opens with TrackInfo.empty(), which shows no stream status.
                if (item.type.isLiveStream()) {
                    if (differsFromLastFailedStream(item.uri)) {
                        pendingTrackItem = item;
                        // The stream loader's listener gets this activity and the item, and the
                        // task is kept so cancelling the dialog or onDestroy can stop it.
                        TrackLoader loader = new TrackLoader(new Audio617922_StreamInfoListener(this, item));
                        metadataTask = loader;
                        loader.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                MetadataTask.TrackInfoListener callback
                        = new Audio617922_TrackInfoListener(this, item);
                // Asset tracks are read through a file descriptor opened from the app's assets;
                // other tracks pass their uri to the local metadata task.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    metadataTask = assetTask;
                    try {
                        String filename = item.uri;
                        // While a restored screen still loads its playlist, the folder is the
                        // one its playlist is given.
                        String folder = playlist != null ? playlist.folder : PLAYLIST_PATH;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder)
                                ? folder + "/" + filename : filename;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // dialog removal and error toast are posted to the handler.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio617922.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }
                        return;
                    }
                }
                LocalMetadataTask localTask = new LocalMetadataTask(callback);
                metadataTask = localTask;
                localTask.execute(item.uri);
                return;
            }
            // No pending item, for example after a restore without one, removes the dialog and
            // shows an error toast, posted so it runs after the current showDialog call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio617922.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     *
     * @param menu
     *         See interface.
     *
     * @return See interface.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the saved shuffle mode in its submenu.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int modeCheckedResId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubmenu.findItem(modeCheckedResId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                // Checks the matching repeat entry, with the off entry as the default.
                Playlist.RepeatMode musicMode = getRepeatMode();
                int modeCheckedValue = R.id.repeat_mode_off;
                switch (musicMode) {
                    case ONE_TRACK:
                        modeCheckedValue = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeCheckedValue = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(modeCheckedValue);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission result; the request code is the permission type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // The request code is the permission type given in setWithStoragePermission, and a granted
        // first result sets the stored track as the matching sound.
        switch (requestCode) {
            case RINGTONE_PERMISSION_TYPE:
                // An empty grantResults, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads or expands the playlist when coming back to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return.
        if (playlistExpandable) {
            AdHelper.refresh();
            // The manager's stored status decides: EXPANDED asks for a new expansion, SAVED
            // reloads the file with the one-day max age, and any other status does nothing.
            PlaylistStatus status = Audio617922_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set while the activity hands on its retained object, and onPause resets it.
        retainingConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the status text and the menu flags.
     *
     * @param outState
     *         The Bundle object into which we will stash the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item being looked up is saved so onCreate can restore it and the progress dialog can
        // restart the look-up.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog shows; otherwise it is not saved
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The shown title is kept so onCreate can show it before the service connects.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from the preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a binding is already live or pending; the
        // serviceBinding flag covers the time before onServiceConnected arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.pribenix.singgasong.photo.jattdiclip2.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent,
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so a download goes on after the screen is left.
        startService(new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.START", null,
                this, AudioCacheService.class));
        // cacheBound takes bindService's result, so it is true as soon as the bind is under way,
        // before the connection arrives.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only while its field is
        // null, and onStop nulls the fields after unregistering, so none is registered twice.
        if (audioServiceReceiver == null) {
            // The audio service receiver listens for state, now playing text, position, track
            // change and error broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // The ringtone receiver listens for the success and error results.
            IntentFilter intentFilter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The playlist manager receiver listens for loaded, not loaded, saved, expanded and
            // error replies.
            IntentFilter intentFilter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        // The UI is refreshed now; if the service has not connected yet it shows the idle state
        // until onServiceConnected refreshes it again.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio617922_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            // The sync task is cancelled, and its loop stops at the next track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still pending, and both flags reset so onStart binds
            // afresh.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is dropped here rather than in onServiceDisconnected.
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up again, and the spinner is
        // hidden with its flag cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Colors the music controls after the toolbar palette is ready.
     *
     * @param backgroundColor
     *         The background color, or -1 for none.
     *
     * @param foregroundColor
     *         The color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color, so the control bar keeps its own.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsBar =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        // The foreground color becomes the active color; -1 takes it from the toolbar theme
        // instead.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the results of the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // nothing is done for either result
            if ("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles receipt of playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the field is replaced: true when the service has no playlist or
                // its playlist matches the one this activity had so far.
                boolean currentPlaylistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The saved modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist
                        = Audio617922_PlaylistManager.getCurrentPlaylist();
                // With a loaded playlist, the service's position is carried over, the list and
                // icons redraw, the playlist is saved again, and the service takes the new object
                // if it was on the old one or had none.
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromPlaylist(playlist);
                    refreshPlaylistView();
                    updateAllIndicators();
                    savePlaylistState();
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The controls refresh, and blink when the service is paused on this playlist,
                    // as in onServiceConnected.
                    refreshPlaybackUi();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved playlist could be loaded, so it is expanded from the resource arrays.
                requestPlaylistExpand();
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Handled like a load, without saving again or starting the blink; the spinner is
                // hidden even when no playlist came back.
                boolean currentPlaylistIsPlaying
                        = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist
                        = Audio617922_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromPlaylist(playlist);
                    refreshPlaylistView();
                    updateAllIndicators();
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.pribenix.singgasong.photo.jattdiclip2.Audio617922.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // Error broadcasts carry a PlaylistStatus name, and only an expansion error or
                // cancellation hides the spinner.
                String statusString = intent.getStringExtra(
                        "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status
                            = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                        case CANCELLED_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles receipt of audio service broadcasts for this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives intents from the service.
         *
         * @param context
         *         The context that received the intent.
         *
         * @param intent
         *         The intent received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while no service is known or the service plays another
            // playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.pribenix.singgasong.photo.jattdiclip2.extra.STATE");
                // The state extra holds a PlaybackState name, turned back with valueOf.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the progress.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may not have been looked up yet, so Stopped finds it first;
                        // the title is blanked unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh, which restarts the once-a-second updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The rows redraw after each state change.
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra(
                            "com.pribenix.singgasong.photo.jattdiclip2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                        "com.pribenix.singgasong.photo.jattdiclip2.extra.NOW_PLAYING_TEXT");
                // A new title while the service is stopped is blanked unless the shown title reads
                // no_track, and an empty or missing title shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR".equals(action)) {
                // An error broadcast shows its message in place of the title, while a track change
                // broadcast does nothing here.
                String errorString = intent.getStringExtra(
                        "com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist tracks in line with the cached files
     * and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's fields from
         * its background thread.
         */
        Audio617922 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and the cache service, and reports no change without them.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage readability and network availability are checked once for the whole
                // pass.
                boolean storageAvailable = NetworkChecker.canReadCache();
                boolean networkAvailable = NetworkChecker.canDownload();
                // With the audio service, file checks, queued downloads and playing states are
                // reconciled; without it, only the file checks run.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off this playlist the current item is the empty item, so isCurrentItem
                    // matters only together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked per track, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged record loses its flag when storage cannot be read or
                                // its file is gone.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: a DOWNLOADED record whose file is on readable
                                    // storage gets flagged, while the same record with its file
                                    // deleted becomes NONE; both count as changes.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued download is queued again while a network is available,
                                // for downloadable, non-live tracks.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track on this playlist is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and in any other state it is
                            // skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged record with its file present needs nothing; otherwise
                                // its flag is cleared.
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlagged(uri, false);
                                } else {
                                    // Only downloaded records are checked here, and each flag set
                                    // or reset to NONE counts as a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed into a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list redraws only when the pass changed something and was
            // not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
