/*
 * Shows one playlist of audio tracks with playback controls and a seek bar, while playback itself
 * runs in a bound AudioService and downloaded copies are tracked by a bound AudioCacheService. The
 * playlist is built from resource arrays, or, when those arrays call for expansion, it is loaded,
 * expanded and saved by Audio617915_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist for the list and the player.
 * AudioServiceReceiver copies player broadcasts into the controls only while the service plays a
 * playlist matching the shown one. onStart binds and registers what onStop unbinds and
 * unregisters, so the two stay paired.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.Manifest;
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
import android.content.res.Resources;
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
 * An activity that plays audio.
 */
public class Audio617915 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * List of tracks. Its adapter is an AudioListAdapter created lazily by refreshPlaylistAdapter,
     * so until a playlist first arrives getAdapter() returns null, and every caller that casts or
     * refreshes it checks for null first.
     */
    protected RecyclerView playlistView;
    /**
     * Kept as a field because saveScrollPosition, restoreScrollPosition and the
     * go-to-current-track menu item all need to read or move the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Static and shared by every instance of this screen; in this class it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper
            = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;



    /**
     * Asset folder holding the bundled track files. It is the folder given to playlists built
     * here, and the fallback folder used to open an asset for track info while no playlist has
     * arrived yet.
     */
    private static final String PLAYLIST_ASSETS_PATH = "Audio617915/playlist_1064047_928934_617915";
    /**
     * One file name ties together load, save, expand and the reload PendingIntent built for
     * download-and-play, so all of them read and write the same stored playlist.
     */
    static final String PLAYLIST_FILENAME = "Audio617915_playlist.json";


    /**
     * Keys in the getPrefs file. Each holds an enum constant's name and is read back with valueOf,
     * so only names written by setShuffleMode or setRepeatMode may be stored there.
     */
    private static final String PLAYLIST_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_KEY = "REPEAT_MODE";

    private static final String EXTRA_TEXT = Intent.EXTRA_TEXT;

    private static final String ANALYTICS_EVENT_NAME = "Audio_event";

    /**
     * Bundle keys for the onSaveInstanceState and onCreate round trip. Each key must be written
     * and read with the same type, for example TRACK_INFO_SCROLL_Y as an int with default 0.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String START_SPIN_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_ACTION = "NeedRefreshAction";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Request code for the system write-settings screen. It is kept apart from SET_RINGTONE,
     * SET_NOTIFICATION_SOUND and SET_ALARM_SOUND (1 to 3), which serve as runtime permission
     * request codes, so onActivityResult and onRequestPermissionsResult cannot confuse the two
     * answers.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Context menu group ids. Each one also serves as the value stored in pendingRequestCode and
     * as the permission request code, and SET_RINGTONE and SET_NOTIFICATION_SOUND are passed
     * unchanged to setAsMedia as ringtone types.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE = 4;

    // Ringtone type handed to SetRingtoneService for alarm sounds
    private static final int ALARM_SOUND_TYPE = 4;

    /**
     * Further group ids read in onContextItemSelected. In every context entry the item id carries
     * the row position, so the group id alone chooses the action.
     */
    private static final int TRACK_INFO_CONTEXT = 6;
    private static final int DOWNLOAD_FROM_CONTEXT = 11;
    private static final int DOWNLOAD_ONLY_FROM_CONTEXT = 12;
    private static final int REFRESH_FROM_CONTEXT = 13;
    private static final int PLAY_LINK_FROM_CONTEXT = 14;
    private static final int PLAY_LOCAL_FROM_CONTEXT = 15;
    private static final int PLAY_PAUSE_FROM_CONTEXT = 16;
    private static final int PLAY_STOP_FROM_CONTEXT = 17;
    private static final int RESET_POSITION_FROM_CONTEXT = 18;
    private static final int DELETE_FILE_FROM_CONTEXT = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; handed to the playlist manager as the largest
     * age of a stored playlist it may load. onCreate passes 0 instead when track info was being
     * shown or fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * Last swatch color that was not -1; used as the background of the control bar.
     */
    private int toolbarColor;
    /**
     * String resource id of the app title used in share text when nothing else describes the
     * track; -1 means not yet looked up, and onCreate fills it in.
     */
    int fallbackTitle = -1;
    /**
     * True when the resource arrays call for expansion by the playlist manager. It chooses the
     * load path in onCreate, saving in onStop and reloading in onRestart, and it travels in the
     * Bundle because a restored instance skips recomputing it while the manager is still loading.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present. Whichever of
     * onServiceConnected or refreshPlaylistAdapter sees both first consumes it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance while a configuration change is under way and
     * cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Playlist shown in the list. It is replaced whole when the playlist manager delivers one, and
     * compared with the service's playlist through matches to decide whether player events concern
     * this screen.
     */
    private Playlist playlist;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel;
     * saved so a rotated screen reopens it, and it makes onCreate load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata is being fetched. It is saved as a Parcelable, so a restored screen
     * still has it and the progress dialog's onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it; showTrackInfo clears it when a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * Uri of a live stream whose info is not to be requested again. It is volatile, so a write
     * from any thread is seen by the UI thread reading it in hasNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * The SET_* action and row waiting for a permission answer; -1 in either means nothing is
     * pending. Every grant, denial or cancel path puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is reset to
     * -1 as soon as it is acted on, so a reconnect or reload does not play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Snapshot shown by the track info dialog. It lives in fields rather than in the dialog so
     * onSaveInstanceState can keep it and onPrepareDialog can rebuild the dialog after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Views found lazily with findViewById and then cached. onStop drops titleView and seekBar,
     * and playTrack drops titleView, so the next use looks them up again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTitleText, kept even when no title view exists. It is compared with
     * the no_track string to decide whether the title may be overwritten, and it is saved in the
     * Bundle.
     */
    private String statusText;

    /**
     * Default tint for controls, white at alpha 0xDF; applyThemeColors replaces both values from
     * the toolbar theme or the swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int controlColor = 0xDFFFFFFF;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is true from any bindService call until onStop, so onStart does not bind twice
     * while a connection is still on its way, and onStop unbinds whenever either flag is set.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * cacheBound holds the result of bindService, so it is true as soon as binding is under way,
     * not only once cacheService is set.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheApi loadTask;
    private CacheSyncTask cacheTask;

    /**
     * Switches for the context menu entries and the share action bar item. Here all are true;
     * onContextItemSelected checks them again, so turning one off also ignores a stale menu entry.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item can be found. Saved in the Bundle.
     */
    private boolean progressOnActionReady;

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private SetRingtoneReceiver ringtoneReceiver;
    private View infoDialogView;
    private Toast toast = null;

    /**
     * Which visibility the blinker applies next; flipped on every tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * While playback is paused, each run flips the current-time text between visible and
     * invisible, which makes it blink. stopBlinking stops it and leaves the text visible.
     */
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Runs when the AudioService binding arrives. The binder is cast to LocalBinder, so the
     * service must run in this process, and reference.get() may still give null, so each later
     * step checks audioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).reference.get();
            serviceBound = true;

            // The receiver only learns of changes from broadcasts, so the controls are rebuilt
            // here from the service's current state, and a paused state reached before binding
            // starts the blinker below.
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // When the service already holds a non-empty playlist matching ours, the service's
            // instance is taken over so the screen and the player share one object with the same
            // current index and state. With no or an empty service playlist ours is handed over. A
            // non-matching one is left alone so the service keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;

                        // Wherever a playlist is handed to the service, the retry counter is reset
                        // and auto-resume turned off, so the new selection starts clean.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter
                                = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }


                // Autoplay requested by the launching intent can only run once the service is
                // bound. It is consumed here so a later reconnect does not restart playback. An
                // explicit track wins over the generic "play from track 0" request.
                // As in refreshPlaylistAdapter, it plays only when the service is stopped
                // or paused on another playlist, so running playback goes on.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack = 5 while the service is stopped, track 5
                // starts; if it is already playing this playlist, nothing starts but the request
                // is still dropped.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }



            // The indicators are refreshed here because the service's modes only become readable
            // now; getShuffleMode and getRepeatMode still let the saved preferences win.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps pointing at the old object until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * Runs when the cache service binding arrives. It names the shared cache file and merges this
     * screen's own cache file into it, in that order, before the sync task reads any records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio617915_cache.dat");

            // The cache records of this playlist's tracks are brought in line with the files
            // and the player.
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference; onStop cancels it.
            cacheTask.activity = Audio617915.this;
            cacheTask.execute();
        }

        // Clears the bound flag and loadTask; cacheService keeps its value until onStop sets it to
        // null.
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };


    /**
     * Polls the player once a second while it plays. Each run moves the seek bar and time text,
     * then posts itself again only if the service still reports playing, so the loop ends on its
     * own after pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the seek bar, times, title and play/pause buttons from the service. They come alive
     * only when the service plays this screen's playlist; otherwise everything is reset to the
     * idle look with the no_track title, the blinker stops and the rows are redrawn so no row
     * stays marked as playing.
     */
    void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                int current;

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    String title = null;
                    // The title is taken from the service only when there is no title view yet, no
                    // status text, or the status is no_track, so an error message shown by the
                    // receiver is not overwritten here.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        title = audioService.getNowPlayingText();
                        setTitleText(title);
                    }

                    current = audioService.getPosition();

                    String text = null;
                    if (current != -1) {
                        seekBar.setProgress(current);
                        text = TimeFormatter.format(current);
                    } else {
                        text = "0:00";
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(text);

                    // A duration of -1 shows 0:00; the same duration was set as the seek bar's max
                    // above, so the thumb position and the total time agree.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }

                    setTotalTimeText(text);

                    boolean playing = audioService.isPlaying();
                    // Starts the polling loop, which then keeps itself going while playback lasts.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    current = 0;
                    seekBar.setProgress(current);
                }

                // The listener is installed again on each refresh. Only user drags are acted on;
                // programmatic setProgress calls from polling or broadcasts must not seek the
                // player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeks only when this screen's playlist is the one playing,
                                // though the time text follows the thumb either way.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up on first use or after onStop dropped it; if the layout has no such view
     * the text is simply not shown.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives even when no title view
     * exists and is saved with the instance state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts the given row. The playlist's current index moves first; then the item is taken from
     * the adapter, so without an adapter or a valid row nothing plays. The playlist is handed to
     * the service, a play intent with TRACK_INDEX is started, and when not yet bound the same
     * intent binds, with the UI refreshed later by onServiceConnected. Without a service object
     * only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", index);

                startService(intent);

                // Dropped so the next refresh looks up the title view again and picks up the new
                // track's text.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Playing only counts when the service plays this
     * screen's playlist, so another playlist playing still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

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
     * Always leaves the current time visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate used by the controls and receivers: true only when a service is known, a playlist
     * is shown and Playlist.matches accepts the service's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "A", no artist, year "2001"
     * gives "Song (A, 2001)"; a link item then gets a space and its uri appended. With no title
     * the uri alone is used, and a null item gives an empty message; either way the result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                String mediaFile = item.uri;

                if (mediaFile != null && mediaFile.length() > 0) {
                    message = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;

                boolean haveArtist = artist != null && artist.length() > 0;

                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    String extra = title + " (";

                    if (haveAlbum) {
                        extra += album;

                        if (haveArtist) {
                            extra += ", " + artist;
                        }

                        if (haveYear) {
                            extra += ", " + year;
                        }
                    } else if (haveArtist) {
                        extra += artist;

                        if (haveYear) {
                            extra += ", " + year;
                        }
                    } else if (haveYear) {
                        extra += year;
                    }

                    extra += ")";

                    title = extra;
                }

                if (item.isLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                message = title;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Returns the event name in lower case, "audio_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_EVENT_NAME.toLowerCase();
    }

    /**
     * Fixed preferences file for shuffle and repeat, shared by every screen that opens the same
     * name; unlike getPreferences, which holds the scroll position for this activity only.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.pribenix.singgasong.photo.jattdiclip2.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, SEQUENTIAL when nothing is stored, and null only when prefs is
     * null. valueOf throws IllegalArgumentException for a stored string that is no constant name.
     */
    private Playlist.ShuffleMode loadSavedShuffle() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
                PLAYLIST_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The saved preference wins whenever the preferences file opens, so the chain of playlist,
     * then service, then SEQUENTIAL is reached only when loadSavedShuffle returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffle();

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
     * Same as loadSavedShuffle for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeat() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                REPEAT_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same precedence as getShuffleMode: saved value first, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeat();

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
     * Scrolls to the row stored by saveScrollPosition, or to row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0, together with the playlist's state name and current index. commit writes synchronously,
     * so the value is on disk before the screen goes away.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound. Checks
     * run in this order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone radio; each failure shows its own toast. The service's answer
     * comes back as a broadcast to SetRingtoneReceiver. type must be SET_RINGTONE,
     * SET_NOTIFICATION_SOUND or ALARM_SOUND_TYPE, since the error toasts name it through
     * getMediaTypeName.
     */
    private void setAsMedia(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getMediaTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        } else if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getMediaTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                } else if (!hasCellular() && type == SET_RINGTONE) {
                    Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Intent intent = new Intent(Audio617915.this,
                            SetRingtoneService.class);

                    intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);

                    intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a ringtone type to its display name. The alarm case is ALARM_SOUND_TYPE (4), not
     * SET_ALARM_SOUND (3); any value other than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        int resId = 0;

        switch (type) {
            case SET_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SET_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case ALARM_SOUND_TYPE:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * The same listener receives both OK and Cancel, so it must branch on which; back or touching
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE, so
     * only devices reporting no phone radio lose the ringtone option.
     */
    private boolean hasCellular() {
        TelephonyManager manager
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the answer is true; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Remembers the action and row, then asks the user. OK opens the system screen for managing
     * write settings for this package, whose return arrives in onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST. The package uri must name this app's own package or the
     * system shows the wrong entry. Cancel, back or outside clears the pending action.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pribenix.singgasong.photo.jattdiclip2"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Called when metadata is ready. The pending task and item are cleared at once so a cancel no
     * longer targets the finished task; the dialog work is posted to the Handler created on the
     * main thread, so it runs there whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast = "";

                    // TrackInfo.empty() is compared by reference, so only the shared empty
                    // instance counts as no info. With a song title the dialog title becomes the
                    // item title, a blank line and the song title.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Server statistics become one multi-line block: status, current and
                        // unique listeners, peak, maximum, then bitrate, each line ended by the
                        // platform line separator except the last.
                        String status = getString(info.serverStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        shoutcast = status + lineSeparator;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + lineSeparator;

                        shoutcast += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) + lineSeparator;

                        shoutcast += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) + lineSeparator;

                        shoutcast += getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections; only the title, server block and the item's description show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; a saved scroll offset only matters when the
                    // same dialog is rebuilt after a rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * False for a null uri as well as for the last bad one, so such streams get the empty info
     * dialog without a network request.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A swatch color of -1 means none was found; the control bar then keeps its background, while
     * the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * Chooses two tints. The accent comes from the swatch text color or, with -1, is derived from
     * the toolbar theme's background; when no toolbar theme exists the accent keeps its previous
     * value, first 0xDFFFFFFF. The control color is derived from that background and the accent.
     * Accent goes on play, pause, prev, next, title and times; the control color on the shuffle
     * and repeat indicators in their off state.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int tbTheme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);

            if (tbTheme != 0) {
                int bgColor = ThemeColors.getBackgroundColor(this, tbTheme);

                accentColor = ThemeColors.getTextColor(bgColor);
            }
        } else {
            accentColor = swatchTextColor;
        }

        controlColor = accentColor;

        int tbTheme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);

        if (tbTheme != 0) {
            int bgColor = ThemeColors.getBackgroundColor(this, tbTheme);

            controlColor = ThemeColors.getControlColor(bgColor, accentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE is shown by tinting the icon with the accent color; SEQUENTIAL and any other mode
     * reset the plain icon with the control color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist. The service's copy is
     * reshuffled only when we have no playlist or hasSameOrder reports a different order from
     * ours. The mode name is saved, so it also wins on the next launch through getShuffleMode, and
     * an empty or null message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = mode;

            boolean needsShuffle = false;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                needsShuffle = playlist != null ? !p.hasSameOrder(playlist) : true;

                if (needsShuffle) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(PLAYLIST_KEY, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the control color; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeColors.resolveColor(
                            this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the shown playlist, the indicator and the saved preference;
     * an empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(REPEAT_KEY, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick taps replace its text instead of queueing several toasts one
     * after another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, restores instance state,
     * then obtains a playlist either from the playlist manager or straight from resource arrays.
     * Playback state itself arrives later through the service binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617915_activity_title);

        // The control bar lives in a ViewStub. View.NO_ID keeps the id the inflated root has in
        // its own layout instead of giving it the stub's id.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            final View v = controlsStub.inflate();

            if (v == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }


        // The activity itself handles all these clicks in onClick.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }


        // The layout must contain this RecyclerView; several methods call it without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (fallbackTitle == -1) {
            fallbackTitle = AppNames.getTitleResId(this);
        }


        // True when a restored instance was fetching metadata; together with showingTrackInfo it
        // makes the load below use a max age of 0.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO);
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Puts the restored text into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressOnActionReady = savedInstanceState.getBoolean(
                    START_SPIN_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }


        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A new instance starts without a generic autoplay request; only the AutoPlayTrack extra
        // read above can start playback.
        autoPlayPending = false;
        // When the manager is not already loading, expandable playlists are loaded from the stored
        // file, and other playlists are built right here from the resource arrays and shown at
        // once.
        if (!Audio617915_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio617915_track_types,
                    R.array.Audio617915_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = PLAYLIST_MAX_AGE_MILLISECONDS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetsPath = PLAYLIST_ASSETS_PATH;

                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio617915_track_files, R.array.Audio617915_track_titles,
                        R.array.Audio617915_track_descriptions,
                        R.array.Audio617915_track_types);
                // The built playlist gets the saved modes and this class's name as its owner
                // before build().
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading, for example after a rotation, so the playlist will
            // arrive by broadcast. Only a fresh start recomputes expandability; a restored one
            // keeps the Bundle value. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio617915_track_types,
                        R.array.Audio617915_track_files);

                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if (Audio617915_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then change the music stream even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints from the toolbar theme until a swatch arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager to load the stored playlist file if it is not older than maxAge.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.action.LOAD",
                null, this, Audio617915_PlaylistManager.class);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * The playlist is handed over through the static setter before the service starts, because the
     * save action reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.action.SAVE",
                null, this, Audio617915_PlaylistManager.class);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Audio617915_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts a refresh of an expandable playlist. A base playlist carrying the assets folder and
     * saved modes, without tracks, is handed over through the static setter; the intent carries
     * the resource ids of the track arrays and asks for a save afterwards. The application context
     * keeps the intent independent of this activity, and the spinner runs until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio617915_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetsPath = PLAYLIST_ASSETS_PATH;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio617915_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio617915_track_files);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio617915_track_titles);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio617915_track_descriptions);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio617915_track_types);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * playlist, then restores the scroll position. With a service present it also serves a pending
     * autoplay: an explicit track first, otherwise track 0, and only when the service is stopped
     * or paused on another playlist. Without a service the requests stay for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio617915));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean matchesService = false;
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();

                matchesService = playlist.matches(p);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist p = audioService.getPlaylist();

                matchesService = playlist.matches(p);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            } else {
                // No autoplay request is pending, so nothing is cleared.
                return;
            }

            autoPlayPending = false;
        }
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping its current track.
    private void syncServicePlaylist(Playlist loaded) {
        // When the service holds a playlist that is not the shown one, that playlist must match
        // the loaded one, or the service keeps playing its own and nothing is handed over. A null
        // service playlist skips this, and the loaded playlist is handed over unchanged.
        if (audioService != null && loaded != null) {
            Playlist p = audioService.getPlaylist();

            if (p != null) {
                Playlist.prepare();

                if (!p.isSame(playlist)) {
                    if (!p.matches(loaded)) {
                        return;
                    }

                    // Finds the playing track in the loaded playlist. The service's index is kept
                    // if its row still holds the service's current item; otherwise the item is
                    // looked up by item, then by uri. Example: index 3 no longer holds the playing
                    // item, which sits at 5 in the loaded list, so 5 is used; -1 leaves the loaded
                    // index as it was.
                    int currentIndex = p.getCurrentIndex();

                    if (currentIndex == -1
                            || !AudioItem.areSame(p.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentIndex = loaded.indexOf(item);

                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded playlist takes over the player's state, so the rows show playing or
                // paused correctly.
                loaded.state = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row, which
     * onContextItemSelected decodes. Track info needs a non-null item, and ringtone needs a phone
     * radio.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (contextRingtoneEnabled && hasCellular()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (contextNotificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarmEnabled) {
                menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // The download and playback entries (groups 11 to 19) that apply to the track.
            AudioListAdapter.addCacheEntries(menu, position, item, cacheService,
                    isPlayingPlaylist() && playlist.isCurrentIndex(position) ? audioService : null);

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

    /**
     * Binds the audio service with the START action and player type 0 unless a bind is already
     * under way, starts and binds the cache service, and registers the three local receivers, each
     * only if not already registered. The UI refresh at the end may find no service yet; the
     * connection callback refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so a download goes on after the screen is left.
        startService(new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.START", null,
                this, AudioCacheService.class));
        // bindService returns whether the binding was started, so a failed bind leaves cacheBound
        // false and onStop will not unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }



        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }



        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }



        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy, the sync task is
     * cancelled, both services are unbound only when their flags say a bind exists, since
     * unbindService throws for a connection that is not bound, and each receiver is unregistered.
     * Cached views are dropped and the spinner flag cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio617915_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }



        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }



        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels an unfinished metadata fetch, so its listener no longer delivers to this screen, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;



        super.onDestroy();
    }

    /**
     * Back from the system write-settings screen. If the grant is now present, the remembered
     * action continues through the storage permission check; otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    retryPendingSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second permission step for installing a sound. Without the storage permission it either
     * explains first, with OK requesting under pendingRequestCode, or requests at once under
     * requestCode; the answer arrives in onRequestPermissionsResult keyed by 1, 2 or 3, and the
     * pending fields stay set until then. With the permission the action runs and the pending
     * fields are cleared.
     */
    private void retryPendingSave(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio617915.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case SET_RINGTONE:
                    setAsMedia(position, SET_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setAsMedia(position, SET_NOTIFICATION_SOUND);
                    break;
                case SET_ALARM_SOUND:
                    // SET_ALARM_SOUND (3) is the menu and request code; ALARM_SOUND_TYPE (4) is
                    // the type setAsMedia expects.
                    setAsMedia(position, ALARM_SOUND_TYPE);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs the remembered action on the row in pendingTrackIndex when the first result is a grant.
     * An empty grantResults array, as when the request is interrupted, counts as denial. The
     * pending fields are cleared in every case, so a second answer cannot repeat the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, SET_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, SET_NOTIFICATION_SOUND);
                }
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, ALARM_SOUND_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the track info state, the refresh flags and the title text. The dialog's scroll offset
     * is read from its scroll view only while the dialog shows; otherwise no offset is stored and
     * the restored value falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO,
                    pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_SPIN_WHEN_ACTION_READY, progressOnActionReady);
        savedInstanceState.putBoolean(NEED_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Saving on every pause keeps the scroll position current for a reload or a new instance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617915_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }



    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Share is shown in the bar when there is room. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }


        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressOnActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Called whenever the user presses a menu item in the Action Bar.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Share text prefers the service's now-playing text, with a link item's uri appended;
        // without a service track it describes the playlist's current item, and when still empty
        // it falls back to the app title.
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppNames.getTitle(this, fallbackTitle));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            // handled stays false for the shuffle items, so they are also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items are handled only while a playlist is shown; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Scrolls only when this playlist is playing and the service has a current item;
            // otherwise a toast explains there is no current track.
            case R.id.goto_current_track:
                handled = true;
                if (isPlayingPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            // The scroll position is saved before the expansion replaces the playlist, so the list
            // can return to it.
            case R.id.refresh:
                saveScrollPosition();
                startPlaylistExpand();
                handled = true;

                analyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;

                Playlist.ShuffleMode playlistMode = getShuffleMode();
                switch (playlistMode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                }

                MenuItem repeatItem = subMenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row and the group id the action. An id of -1, and any group not handled
     * here, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case TRACK_INFO_CONTEXT:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    result = true;
                    break;
                // Download and play: a play intent for the service carries the row, player type 0,
                // playlist id, manager action prefix, title and a PendingIntent that reloads the
                // stored playlist. Each PendingIntent gets a new IdGenerator request code, because
                // the system treats PendingIntents with equal intents and equal request codes as
                // one, regardless of extras. The bound cache service starts the download directly;
                // without it a DOWNLOAD intent with autoplay is started instead.
                case DOWNLOAD_FROM_CONTEXT:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    int requestCode = IdGenerator.next();

                                    Intent downloadIntent = null;

                                    final String title = audioItem.title;
                                    final Intent playIntent = new Intent(
                                            "com.pribenix.singgasong.photo.jattdiclip2.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX",
                                            position);
                                    playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE",
                                            0);

                                    if (playlist != null) {
                                        playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }

                                    playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio617915_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TITLE",
                                                title);
                                    }

                                    Intent loadIntent
                                            = Audio617915_PlaylistManager.createLoadIntent(
                                            this, PLAYLIST_FILENAME);
                                    playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                    loadIntent, 0));

                                    PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                                    if (pi != null) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(
                                                    audioItem.uri, false, true, pi);
                                        } else {
                                            downloadIntent = new Intent(
                                                    "com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY_INTENT",
                                                    pi);
                                            startService(downloadIntent);
                                        }

                                        analyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                // Queues a download without playing it, through the bound cache service or,
                // without it, a DOWNLOAD intent with AUTOPLAY false.
                case DOWNLOAD_ONLY_FROM_CONTEXT:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    Intent downloadIntent = null;

                                    if (cacheService != null) {
                                        cacheService.queueDownload(audioItem.uri);
                                    } else {
                                        downloadIntent = new Intent(
                                                "com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                // Both play entries simply play the row; the choice between link and local copy is
                // left to the service.
                case PLAY_LINK_FROM_CONTEXT:
                case PLAY_LOCAL_FROM_CONTEXT:
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service plays.
                case PLAY_PAUSE_FROM_CONTEXT:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.matches(audioService.getPlaylist());
                        if (matches && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent
                                    = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                case PLAY_STOP_FROM_CONTEXT:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.matches(audioService.getPlaylist());

                        if (matches && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent
                                    = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;
                // On the playing row the player seeks to 0 and the stored progress is zeroed; on
                // other rows only the stored progress is zeroed, which needs the bound cache
                // service. The rows are redrawn only when something was reset.
                case RESET_POSITION_FROM_CONTEXT:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean matches = playlist.matches(audioService.getPlaylist());

                        if (matches && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getItemKey(position), 0);
                            }

                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getItemKey(position), 0);

                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when not bound.
                case DELETE_FILE_FROM_CONTEXT:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancels the row's running download; this needs the bound cache service.
                case REFRESH_FROM_CONTEXT:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                // The three sound entries first need the write-settings grant; retryPendingSave
                // then checks storage permission before setAsMedia runs.
                case SET_RINGTONE:
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            retryPendingSave(SET_RINGTONE, position);
                        } else {
                            requestSettingsPermission(SET_RINGTONE, position);
                        }
                    }
                    result = true;
                    break;
                case SET_NOTIFICATION_SOUND:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            retryPendingSave(SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestSettingsPermission(SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    result = true;
                    break;
                case SET_ALARM_SOUND:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            retryPendingSave(SET_ALARM_SOUND, position);
                        } else {
                            requestSettingsPermission(SET_ALARM_SOUND, position);
                        }
                    }
                    result = true;
                    break;
                // Shares the row's description; a missing playlist or item shows a toast instead.
                case SHARE:
                    if (contextShareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null) {
                                String message = describeItem(shareItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppNames.getTitle(this, fallbackTitle));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog's
     * view is kept in infoDialogView so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset. Cancelling the progress dialog cancels the running task and removes
     * the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                infoDialogView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called on every showDialog, so the dialog always shows the current fields. Artist, album,
     * year, server statistics and description each show their heading, divider and text only when
     * their text is non-empty, and hide all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && infoDialogView != null) {
                    TextView text = (TextView) infoDialogView.findViewById(R.id.title_text);

                    if (text != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        text.setText(title);
                    }

                    View heading = infoDialogView.findViewById(R.id.artist_heading);
                    View line = infoDialogView.findViewById(R.id.artist_line);
                    text = (TextView) infoDialogView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }


                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }


                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }


                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }


                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.album_heading);
                    line = infoDialogView.findViewById(R.id.album_line);
                    text = (TextView) infoDialogView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }


                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }


                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }


                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }


                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.year_heading);
                    line = infoDialogView.findViewById(R.id.year_line);
                    text = (TextView) infoDialogView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }


                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }


                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }


                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }


                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    line = infoDialogView.findViewById(R.id.shoutcast_line);
                    text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }


                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }


                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }


                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }


                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.description_heading);
                    line = infoDialogView.findViewById(R.id.description_line);
                    text = (TextView) infoDialogView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }


                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }


                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted because scrolling before layout has no effect,
                            // as the content has no height yet.
                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(
                                    R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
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


                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                }
            }
            break;
            // Starts loading metadata each time the progress dialog is shown. Live streams are
            // queried over the network unless their uri equals the last one recorded as bad.
            // Assets are read through an AssetFileDescriptor. Anything else is read by uri. Each
            // path ends in showTrackInfo (a track's tags: Audio617915_TrackInfoListener), in the
            // failure toast (Audio617915_TrackInfoFailure), or in an error dialog that removes the
            // progress dialog.
            case GETTING_TRACK_INFO_DIALOG: {
                // Read once so the error runnables below keep the item even after pendingItem is
                // cleared.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            MetadataTask.TrackInfoListener listener = new Audio617915_StreamInfoListener(this, item);

                            TrackLoader task = new TrackLoader(listener);
                            pendingTask = task;

                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        MetadataTask.TrackInfoListener listener = new Audio617915_TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;

                            try {
                                String path = item.uri;

                                // Asset uris are relative to the playlist folder. For example,
                                // folder "a" and uri "b.mp3" give "a/b.mp3". A null or empty
                                // folder leaves the uri as is. While a restored screen still loads
                                // its playlist, the folder is the one its playlist is given.
                                String folder = playlist != null ? playlist.folder : PLAYLIST_ASSETS_PATH;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the failure dialog below.
                                AssetFileDescriptor afd = getAssets().openFd(path);

                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                // The failure dialog is posted to the main thread; any button or a
                                // cancel removes the progress dialog, so it cannot stay up
                                // forever.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            String title;

                                            if (item.title != null) {
                                                title = item.title;
                                            } else {
                                                title = getString(R.string.track_has_no_title);
                                            }

                                            String message = getString(R.string.track_failed_to_load, title);

                                            showConfirmDialog(message,
                                                    new DialogInterface.OnClickListener() {
                                                        public final void onClick(DialogInterface dialog, int which)

                                                        {
                                                            switch (which) {
                                                                case DialogInterface.BUTTON_POSITIVE:
                                                                default:
                                                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                                    break;
                                                            }
                                                        }
                                                    }, new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                        }
                                                    });
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read from their uri as given.
                            LocalMetadataTask task = new LocalMetadataTask(listener);
                            pendingTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example after it was cleared, an error dialog
                    // replaces the fetch and removes the progress dialog when dismissed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                String message = getString(R.string.error_could_not_get_selected_item);

                                showConfirmDialog(message,
                                        new DialogInterface.OnClickListener() {
                                            public final void onClick(DialogInterface dialog, int which)

                                            {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                    default:
                                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                        break;
                                                }
                                            }
                                        }, new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            }
                                        });
                            }
                        });
                    }
                }
            }
            break;
            default:
                break;
        }
    }



    /**
     * Brings cache records of this playlist's tracks in line with the files on disk and, when the
     * player is bound, with what it plays. It runs on a background thread reading the activity's
     * fields, returns whether any record changed, and onPostExecute then redraws the rows. onStop
     * cancels it, and the loops stop at the next track after a cancel.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio617915 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs both a playlist and the cache service; otherwise it returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReady = NetworkChecker.canReadCache();
                boolean downloadAllowed = NetworkChecker.canDownload();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(
                            activity.audioService.getPlaylist());

                    // When another playlist plays, the current item is a placeholder, so no row
                    // here is taken for the playing track.
                    AudioItem current = playingThis
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);

                                // A flagged record whose file cannot be found, or whose storage is
                                // not readable, loses its flag. An unflagged DOWNLOADED record is
                                // flagged when its file exists and otherwise reset to NONE; both
                                // count as a change.
                                if (item.flagged) {
                                    boolean fileExists
                                            = storageReady && activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(
                                            item.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists
                                            = storageReady && activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(
                                            item.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // A QUEUED record is queued again only when downloading is allowed
                                // and the track is downloadable and not a live stream.
                                if (downloadAllowed && state
                                        == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(track.uri);
                                        }
                                    }
                                } else if ((state
                                        == CacheItem.CacheState.PLAYING
                                        || state
                                        == CacheItem.CacheState.STREAMING)
                                        && !(playingThis && isCurrent)) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing track's record mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; a flagged record whose file
                    // exists needs nothing and goes on to the next track.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);

                                if (item.flagged) {
                                    boolean fileExists = storageReady && activity.cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(
                                            item.fileName)).exists();
                                    if (fileExists) {
                                        continue;
                                    }

                                    activity.cacheService.setFlagged(uri, false);
                                    changed = true;
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageReady && activity.cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(
                                            item.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * With the refresh item present its action view becomes a progress view; otherwise the request
     * is remembered in progressOnActionReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean progress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progress = false;
        }

        progressOnActionReady = progress;
    }

    /**
     * Removes the progress view and forgets any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressOnActionReady = false;
    }

    /**
     * Marks that the instance is being kept for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the ad into the same layout once the base class allows it.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable playlists, after returning to the screen, the manager's last status decides
     * what follows: EXPANDED starts a new expansion, SAVED reloads the stored file with a one-day
     * max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio617915_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    /**
     * Play hands the shown playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go to the service while it plays this playlist; otherwise they only
     * move the playlist's own index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int index = 0;

                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", index);
                    intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message = "";

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    message = getString(R.string.audio_shuffle_is_off);
                }


                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode
                                = Playlist.RepeatMode.ONE_TRACK;

                        String singleMessage = getString(
                                R.string.repeating_current_song);

                        setRepeatMode(repeatMode, singleMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode
                                = Playlist.RepeatMode.ALL_TRACKS;

                        String allMessage = getString(
                                R.string.repeating_all_songs);

                        setRepeatMode(repeatMode, allMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;

                        String offMessage = getString(
                                R.string.repeat_is_off);

                        setRepeatMode(repeatMode, offMessage);
                        break;
                }
            }
        }
    }

    /**
     * Layout used by the base class when it builds the screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Copies player broadcasts into the controls. Every broadcast is ignored while the service
     * plays a playlist that does not match the shown one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // valueOf throws for a missing or unknown state name, so the service must send a
            // PlaybackState constant's name.
            if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = null;

                String name
                        = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.STATE");

                state = AudioService.PlaybackState.valueOf(name);

                switch (state) {
                    case Preparing:
                        String title = "";

                        if (audioService != null) {
                            title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    // Playing runs the full refresh, which also restarts the once-a-second
                    // position polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time and clears the title to an empty
                    // string, unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar
                                    = (SeekBar) findViewById(
                                    R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();


                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Redrawn after every state change so the row markers follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.pribenix.singgasong.photo.jattdiclip2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.pribenix.singgasong.photo.jattdiclip2.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState()
                            == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitleText(text);
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR".equals(action)) {
                // Shown as the title; since statusText then holds neither null nor no_track,
                // refreshPlaybackUi does not overwrite it.
                String errorMessage = intent.getStringExtra(
                        "com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives playlist manager results. On LOADED and EXPANDED the new playlist takes the current
     * modes, is synced into the player, shown and handed on. Whether the service followed the
     * shown playlist is measured before the field is replaced, since the comparison must use the
     * old playlist. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean serviceMatches = false;
                boolean hasService = false;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();

                    serviceMatches = p == null || p.matches(playlist);
                    hasService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded
                        = Audio617915_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved straight back, carrying the modes just applied to
                    // it.
                    savePlaylist();

                    if (serviceMatches) {
                        if (hasService) {
                            audioService.setPlaylist(
                                    playlist);
                            audioService.retryCount = 0;
                        }
                    }

                    refreshPlaybackUi();

                    // A paused player gets its blinking time restored after the refresh.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused)

                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, except that no save follows and the spinner stops
                // afterwards.
                boolean serviceMatches = false;
                boolean hasService = false;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();

                    serviceMatches = p == null || p.matches(playlist);
                    hasService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded
                        = Audio617915_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceMatches) {
                        if (hasService) {
                            audioService.setPlaylist(
                                    playlist);
                            audioService.retryCount = 0;
                        }
                    }
                }

                stopRefreshAnimation();
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName
                        = intent.getStringExtra(
                        "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);

                    // A failed or cancelled expansion ends the refresh indicator. Other statuses
                    // are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                        case CANCELLED_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
