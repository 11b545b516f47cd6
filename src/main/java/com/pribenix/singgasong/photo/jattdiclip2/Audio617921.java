/*
 * Presents one playlist of audio tracks as a scrolling list above a set of player controls, and
 * drives playback, downloads and ringtone assignment through separate services. In onCreate the
 * playlist is either built directly from resource arrays or requested from a playlist manager
 * service, which answers by local broadcast. onStart binds the playback service and the cache
 * service and registers the receivers, and onStop saves, unbinds and unregisters them again. The
 * local playlist field and the service's playlist are kept in step by comparing them with matches,
 * and most controls act on the service only when the two agree. Shuffle and repeat modes live in a
 * named preferences file and win over the playlist's own values, while context menu entries, keyed
 * by group id, set sounds, share, show metadata or manage a track's cached copy.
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
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener of the list adapter, which is why refreshTrackList passes this instance three times
 * when it creates the adapter.
 */
public class Audio617921 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Each receiver field is created and registered in onStart only while it is null, and
     * unregistered and set back to null in onStop, so a start and stop pair never registers the
     * same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers are registered through this in-process broadcast manager, so only
     * broadcasts sent through the same manager inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop; the task reads the
     * activity's playlist and services from a background thread.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Inflated once when managed dialog 2 is first created, then reused by onPrepareDialog to fill
     * it and by onSaveInstanceState to read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo after the description is filled, so recreation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * These strings are the info dialog's content: showTrackInfo resets them to empty before
     * filling title, stream statistics and description, they travel through the instance state
     * bundle, and onPrepareDialog hides every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is under way. Set before showDialog(3), saved as a Parcelable, and
     * cleared once showTrackInfo runs or the lookup is cancelled; a non-null value after
     * recreation makes onCreate treat the info dialog as still in use.
     */
    AudioItem pendingTrackInfo;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * Holds the uri that isNewStatus compares against; a live stream whose uri equals it skips the
     * network lookup and shows empty stream info. Declared volatile, so a write made on another
     * thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list goes through the playlist manager service (load, expand, save as
     * JSON) instead of being built in place from resource arrays; it decides what onStop and
     * onRestart do, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Non-null only after the player connection has been made and cleared in onDestroy, which is
     * why nearly every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * Callbacks for the playback service binding requested in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow also
            // cover a get() that yields null.
            audioService = (AudioService) ((LocalBinder) service).reference.get();

            serviceBound = true;

            // The controls are refreshed first so the seek bar, times and title show the service's
            // state before the playlist is reconciled.
            updatePlayerUi();

            // A service already paused on this playlist when the screen connects gets the same
            // blinking time display that the Paused broadcast starts.
            if ((audioService != null && isCurrentPlaylistPlaying())
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Runs only when both the local list and the service exist. A non-empty service list
            // that does not match this one is left untouched, so a different list already in the
            // service keeps playing from it.
            if (playlist != null && audioService != null) {
                Playlist plist = audioService.getPlaylist();

                if (plist != null && plist.size() != 0) {
                    if (playlist.matches(plist)) {
                        // Use the service's copy of the list so the UI reflects its state.
                        playlist = plist;
                        // Every hand-over of a playlist to the service resets its retry counter
                        // and turns off automatic resume, a pattern repeated wherever the service
                        // is given a list or told to play.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(plist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so give it this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // As in refreshTrackList, it plays only when the service is stopped
                // or paused on another playlist, so running playback goes on.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track index passed in the launching intent is used once: it plays only when
                // mayPlay allows and is reset to -1 either way, so a later reconnect does not
                // start it again. With AutoPlayTrack 3 and a stopped service, track 3 plays and
                // autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the stored modes, which may differ from what the service held
            // before it connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Index of a track to play as soon as both the list and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Callbacks for the binding to the cache service requested in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).reference.get();

            cacheBound = true;

            // The shared cache file is named before this screen's own cache file is handed to
            // mergeCache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio617921_cache.dat");

            // The cache records of this playlist's tracks are brought in line with the files
            // and the player.
            cacheTask = new PlaylistCacheTask();
            // The task gets the activity through its field rather than a constructor, and reaches
            // the playlist and both services through it.
            cacheTask.activity = Audio617921.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cache notifier is dropped together with the connection.
            cacheBound = false;
            cacheNotifier = null;
        }
    };

    /**
     * Set from bindService's return value in onStart, so a failed bind leaves it false and the
     * next onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheNotifier;
    /**
     * Replaced by the value from PodcastPreferences in onStart; STREAM is only the value before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Starting tints only; applyThemeColors replaces both from the toolbar theme in onCreate and
     * again when the toolbar swatch is ready.
     */
    private int normalColor = -536870913;
    private int selectedColor = -536870913;
    /**
     * Background given to the music controls once a swatch colour arrives.
     */
    private int toolbarColor;
    /**
     * serviceStarted marks that a bind has been requested even before the connection arrives, so
     * onStart and playTrack do not bind twice and onStop still unbinds a bind that has not
     * connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These switches gate which context menu entries appear and whether share is an action bar
     * button; each is checked again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Visibility the blinker applies on its next run; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread no matter which
     * thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Resource id of the app's title, looked up once in onCreate and used in share text when a
     * track label comes out empty.
     */
    private int fallbackTitleRes = -1;
    /**
     * Pending sound request: the type is 1 for ringtone, 2 for notification, 3 for alarm, and
     * doubles as the permission request code; the index is the track position. Both are -1 when
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; several places compare
     * it with the no_track string to decide whether to overwrite the title, and it is saved across
     * recreation.
     */
    private String statusText;

    /**
     * Each tick flips the current time text between visible and invisible, making a paused track's
     * time blink; stopTitleBlink stops it and leaves the text visible.
     */
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once a second. It reschedules itself only while the
     * service reports playing, so it ends by itself on pause or stop; a position of -1 shows as
     * 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPos = audioService.getPosition();

                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Created in onCreate and assumed non-null by every method that reads the adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item exists only when needRefreshAction is true; its action view becomes a
     * progress spinner during an expansion.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner should be shown while the menu is not built yet;
     * onCreateOptionsMenu shows it once the item exists.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen or about to be; cleared by its OK button and
     * by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist, null until one arrives. It can be replaced by the service's copy on
     * connect or by a list loaded or expanded by the manager service.
     */
    private Playlist playlist;

    /**
     * True when the service holds a playlist matching this one, whether it is playing, paused or
     * stopped; the result does not mean audio is audible.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds share text from a track's tags. Title "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)"; with only a year it gives "Song (1999)". Link tracks get their uri
     * appended after a space, and a track with no title uses just its uri.
     */
    private String buildTrackLabel(final AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title += itemArtist;

                        if (hasAlbum) {
                            title = title + ", " + itemAlbum;
                        }

                        if (hasYear) {
                            title = title + ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        title += itemAlbum;

                        if (hasYear) {
                            title = title + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        title = title + itemYear;
                    }

                    title += ")";
                }

                // Link tracks carry their address in the text so the recipient can open it.
                if (item.isLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                String itemUrl = item.uri;

                if (itemUrl != null && itemUrl.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The label is always wrapped in the listening_to string, even when the title stays empty,
        // for instance with a null item.
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the pending type and index first, because the permission result arrives later in
     * onRequestPermissionsResult and must know what to set. With storage access already granted it
     * sets the sound at once and clears the pending values.
     */
    private void requestPermissionThenSet(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog comes first; only its
            // positive button sends the request, and every other outcome clears the pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pending type is the request code, so the
                                        // result callback can map it back to a sound type.
                                        ActivityCompat.requestPermissions(Audio617921.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // The pending values stay in place here; onRequestPermissionsResult reads the
                // index and then clears both.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Type codes map to the platform's sound types: 1 ringtone, 2 notification, 3 alarm.
            // Any other code sets nothing but still clears the pending values.
            switch (type) {
                case 1:
                    setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the allowed cache
     * age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter makes the receiver rebuild the list with expandPlaylist.
     */
    private void loadPlaylist(final long cacheMaxAge) {
        Intent loadIntent =
                new Intent("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.action.LOAD",
                        null, this, Audio617921_PlaylistManager.class);

        loadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME",
                "Audio617921_playlist.json");
        loadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheMaxAge);
        startService(loadIntent);
    }

    /**
     * Called when a metadata lookup ends, or directly with empty info. The task and pending item
     * are cleared at once; the dialog work is posted to the main-thread handler, where it closes
     * progress dialog 3, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        pendingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // lookup gets a fresh one from onCreateDialog.
                    removeDialog(3);

                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";

                    // The marker from TrackInfo.empty() is compared by identity; only real stream
                    // info fills the statistics block.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        StringBuilder builder = new StringBuilder();
                        String newline = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // The stream's current song goes under the track title after a blank
                            // line, for example "My Station", an empty line, then "Artist - Song".
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero serverStatus shows as online. The block lists status, current
                        // and unique listeners, peak, maximum and bitrate, one per line, and is
                        // kept in trackInfoShoutcast.
                        builder.append(getString(trackInfo.serverStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoDescription = item.description;
                    // A new lookup always opens at the top of the text; only a restored dialog
                    // keeps its scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Null yields false; any other uri is new unless it equals lastBadHtml. With lastBadHtml null,
     * every non-null uri counts as new and gets a lookup.
     */
    private boolean isNewStatus(final String url) {
        boolean newStatus = false;

        if (url != null) {
            newStatus = !url.equals(lastBadHtml);
        }

        return newStatus;
    }

    /**
     * SEQUENTIAL resets the icon and tints it with selectedColor; SHUFFLE keeps the icon and tints
     * it with normalColor, so the two states differ only in tint. Unknown modes look like
     * SEQUENTIAL.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then updates the
     * indicator, stores the mode and shows the message if one is given. Shuffling the local list
     * first matters because the order check below compares the service's list with the already
     * shuffled local one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        // Only shuffle if the service is using a different list.
                        if (!servicePlaylist.hasSameOrder(playlist)) {
                            servicePlaylist.shuffle();
                        }
                    } else {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The enum name is stored and loadShuffleMode parses it back with valueOf; commit
                // writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat icon tinted with selectedColor; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS back to the plain icon, both ending tinted with normalColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeColors.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the new mode before the local list, and the mode is stored under
     * REPEAT_MODE; menu selections pass a null message, so only the button cycle shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same listener serves both buttons; callers tell them apart by the button code in
     * onClick. Closing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and holds this playlist, otherwise
     * the play button shows, so exactly one of the two is visible. The buttons are looked up
     * lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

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
     * Needed when the app may not change system settings yet. The positive button opens the system
     * page that grants that right for this package with request code 50, and onActivityResult then
     * continues with the storage permission step; both other outcomes clear the pending values.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.pribenix.singgasong.photo.jattdiclip2"));
                                Audio617921.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused and its text replaced, so quick successive messages replace each other
     * instead of queueing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none, so the normal colour is derived as a text colour readable on the
     * toolbar theme's background. selectedColor starts equal to normalColor and becomes the
     * theme's control colour when the theme resolves. normalColor tints the transport buttons and
     * time texts, selectedColor the shuffle and repeat indicators.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                normalColor = ThemeColors.getTextColor(ThemeColors.getBackgroundColor(this, themeId));
            }
        } else {
            normalColor = swatchColor;
        }

        selectedColor = normalColor;

        int themeId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            selectedColor = ThemeColors.getControlColor(ThemeColors.getBackgroundColor(this, themeId), normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony; each
     * failure ends in a toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the sound type.
     */
    private void setRingtoneFor(final int itemId, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getTypeLabel throws for unknown types, but only the three
                        // RingtoneManager constants reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_FOLDER",
                                Audio617921.this.playlist.folder);
                        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The local current index is set even when no service exists and nothing plays. The item is
     * read through the adapter, so the index is an adapter position. With a service present it
     * receives this playlist and a play command with the index, and the cached title view is
     * dropped so the next setTrackTitle looks it up again; an unbound service is bound now and its
     * connection refreshes the controls.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audio = null;

        if (adapter != null) {
            audio = adapter.getItem(index);
        }

        if (audio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        String typeLabel = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons stay accurate.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A playlist with
     * the assets path, the stored modes and this class as owner goes through a static setter
     * before the EXPAND intent is sent, and the intent carries the ids of the file, title,
     * description and type arrays and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent loadListIntent = new Intent(
                "com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio617921_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.assetsPath = "Audio617921/playlist_1064047_928934_617921";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio617921_PlaylistManager.setLoadedPlaylist(builder.build());
        loadListIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio617921_track_files);
        loadListIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio617921_track_titles);

        loadListIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio617921_track_descriptions);

        loadListIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio617921_track_types);
        loadListIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME",
                "Audio617921_playlist.json");
        loadListIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadListIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved position before handling a pending auto-play. For example, while the service
     * plays another list it is neither stopped nor paused, so nothing starts, yet autoPlayTrack is
     * still reset to -1.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio617921));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingCurrentList = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playingCurrentList = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A named file, unlike getPreferences used for the list position, which is private to this
     * activity class.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.pribenix.singgasong.photo.jattdiclip2.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. loadRepeatMode supplies OFF as its default whenever preferences exist,
     * so the playlist and service fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Use the default value if the playlist hasn't been loaded yet.
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Use the default value if the playlist hasn't been loaded yet.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            String repeat = prefs.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            String shuffle = prefs.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, together
     * with the playlist's state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True only in the MEDIA_MOUNTED state; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API level M the settings right comes with installation, so the runtime check applies
     * only from M on.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * When no TelephonyManager can be obtained, telephony is assumed; otherwise a phone type of
     * NONE means none.
     */
    private boolean isTelephonyAvailable() {
        boolean isTelephonyAvailable = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephony != null) {
            isTelephonyAvailable = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isTelephonyAvailable;
    }

    /**
     * Without a menu item the request is remembered in refreshInProgress for onCreateOptionsMenu;
     * with one, the spinner shows at once and the flag ends up false.
     */
    private void showRefreshAction() {
        refreshInProgress = (refreshMenuItem == null);

        if (!refreshInProgress) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Restores the plain refresh item and clears the remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshInProgress = false;
    }

    /**
     * Refreshes the controls from the service, looking the seek bar up again because onStop drops
     * it. When the service holds this playlist, range, position, times and buttons follow the
     * service, and the title is replaced only while it is unset or reads no_track, so an error or
     * now-playing text is kept. Otherwise everything resets to 0:00 and no_track, the blink stops
     * and the rows redraw.
     */
    void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // currentPos is reused for the duration; -1 from the service shows as 0:00.
                    currentPos = audioService.getDuration();

                    if (currentPos != -1) {
                        setTotalTime(TimeFormatter.format(currentPos));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second ticker; a paused or stopped service leaves it
                        // unscheduled.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only user drags seek, and only while the
                // service holds this playlist; the elapsed time follows the drag whenever the
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                        if (user) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager service to write the playlist to the JSON file; the service learns which
     * list to write through the static slot filled just before the intent goes out.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.action.SAVE",
                null, this, Audio617921_PlaylistManager.class);

        saveIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME",
                "Audio617921_playlist.json");
        // Make sure the playlist manager has the current data.
        Audio617921_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the time view has been looked up, since the blinker only toggles that
     * view.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action code that onContextItemSelected switches on, and its
     * item id is the track position. Only a track with an item gets the info entry; the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The download and playback entries (groups 11 to 19) that apply to the track.
            AudioListAdapter.addCacheEntries(menu, position, item, audioCacheService,
                    isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position) ? audioService : null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617921_activity_title);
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
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings page. The result code is not used: the
     * right is checked directly, and when granted with a request pending the flow continues with
     * the storage permission step; otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                    pendingPermissionIndex != -1) {
                    requestPermissionThenSet(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public final void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the current list to the service and starts it at the list's current
                // index, or 0 without a list, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service as
                // commands; otherwise only the local index moves and the rows redraw, without
                // starting playback.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id the action, as set in onItemContextMenu.
     * An id of -1 and unknown groups go to the superclass; every other group returns true even
     * when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = menuItem.getItemId();

        if (pos != -1) {
            switch (menuItem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuItem);
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);

                        if (item != null) {
                            pendingTrackInfo = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // The write-settings right is obtained first, then storage permission;
                        // both steps carry the request through the pending type and index.
                        if (canWriteSettings()) {
                            requestPermissionThenSet(1, pos);
                        } else {
                            requestWriteSettingsThenSet(1, pos);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(2, pos);
                        } else {
                            requestWriteSettingsThenSet(2, pos);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(3, pos);
                        } else {
                            requestWriteSettingsThenSet(3, pos);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // Shares text built by buildTrackLabel; an empty label falls back to the
                        // app title.
                        Intent shareIntent = null;

                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(pos);

                            if (item != null) {
                                String trackLabel = buildTrackLabel(item);

                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppNames.getTitle(this, fallbackTitleRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
                    break;
                case 11:
                    // Download the track and play it when done
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(pos);

                        // Only downloadable, non-live tracks qualify; other items are ignored
                        // without a message.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent downloadIntent;
                            // Two calls to IdGenerator.next give the play intent and the embedded
                            // load intent their own request codes; a pending intent matching an
                            // existing one in both intent and request code would reuse it.
                            int requestCode = IdGenerator.next();
                            Playlist plist = this.playlist;
                            String trackTitle = item.title;
                            // The deferred play command names the track, this playlist's id, the
                            // manager's action prefix and an optional title, and embeds a pending
                            // load intent so the service can read the list from the JSON file
                            // itself.
                            Intent intentPlay = new Intent("com.pribenix.singgasong.photo.jattdiclip2.audio.action.PLAY",
                                    null, this, AudioService.class);

                            intentPlay.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", pos);
                            intentPlay.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);

                            if (plist != null) {
                                intentPlay.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_ID",
                                        plist.id);
                            }

                            intentPlay.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio617921_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intentPlay.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TITLE", trackTitle);
                            }

                            Intent loadPlaylistIntent =
                                    Audio617921_PlaylistManager.createLoadIntent(this, "Audio617921_playlist.json");

                            intentPlay.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadPlaylistIntent, 0));

                            PendingIntent autoPlay = PendingIntent.
                                    getService(this, requestCode, intentPlay, 0);

                            if (autoPlay != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is requested by intent with the same auto-play pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, autoPlay);
                                } else {
                                    downloadIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI",
                                            item.uri);
                                    downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY_INTENT",
                                            autoPlay);
                                    startService(downloadIntent);
                                }

                                final String eventName = getEventName();
                                final String activityTitle = this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queue the track for caching
                    if (this.playlist != null) {
                        AudioItem item = playlist.getItem(pos);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Queues the track without auto-play, directly or by intent depending
                            // on whether the cache service is bound.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop caching the track
                    if (this.playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        AudioItem item = this.playlist.getItem(pos);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both start the track through playTrack.
                    this.playTrack(pos);
                    final String eventName = getEventName();
                    final String activityTitle = this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the track
                    if (audioService != null && this.playlist != null && this.playlist.matches(
                            audioService.getPlaylist())) {
                        // Pausing and stopping apply only to the track the service is on in this
                        // playlist; the same entries on other rows do nothing.
                        if (this.playlist.isCurrentIndex(pos)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop the track
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.matches(audioService.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(pos)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    // Rewind the track to the beginning
                    if (audioService != null && this.playlist != null) {
                        // Rewinding the current track seeks the service to 0 and clears its saved
                        // progress; for any other track only the saved progress is cleared, keyed
                        // by getItemKey. The rows redraw when either happened.
                        boolean needsUpdate = false;

                        if (this.playlist.matches(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(pos)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(this.playlist.getItemKey(pos), 0);
                            }

                            needsUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getItemKey(pos), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Remove the cached copy
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(pos);

                        if (item != null) {
                            // Deletes the cached copy directly, or by intent when the cache
                            // service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent deleter = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                deleter.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", item.uri);
                                startService(deleter);
                            }
                        }
                    }
                    break;
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Wires up the controls, restores saved dialog and refresh state, reads an auto-play index
     * from the launching intent and then obtains the playlist. If the manager is not already
     * loading, an expandable list is loaded through it and any other list is built directly from
     * the resource arrays and shown at once. If the manager is busy, its broadcast delivers the
     * list later and only the refresh state is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio617921_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The controls layout is inflated into the stub and keeps its own id, since the
            // inflated id is NO_ID; every later lookup of the buttons depends on this inflation.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View musicControls = stub.inflate();

            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets item changes skip a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppNames.getTitleResId(this);
        }

        boolean infoWasShowing = false;

        if (savedInstanceState != null) {
            // Reads back what onSaveInstanceState wrote; the keys here must match those names
            // exactly.
            infoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoWasShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup still pending at save time counts as a showing dialog for the cache age
            // below.
            if (pendingTrackInfo != null) {
                infoWasShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was running is shown again once the menu exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        if (!Audio617921_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio617921_track_types,
                    R.array.Audio617921_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // With no info dialog involved the age limit is DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms; a showing or pending dialog sets it to 0.
                long cacheMaxAge = (!showingTrackInfo && !infoWasShowing) ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(cacheMaxAge);
            } else {
                // A non-expandable list is built synchronously from the assets path and the four
                // resource arrays, with the stored modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.assetsPath = "Audio617921/playlist_1064047_928934_617921";
                Playlist.PlaylistExpander tracks = builder.
                        addTracks(this,
                                R.array.Audio617921_track_files,
                                R.array.Audio617921_track_titles,
                                R.array.Audio617921_track_descriptions,
                                R.array.Audio617921_track_types);

                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();

                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored value is
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio617921_track_types,
                        R.array.Audio617921_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio617921_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colours apply until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 is the busy indicator while a lookup runs. Each is
     * created once, refilled by onPrepareDialog every time it is shown, and rebuilt only after
     * removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears the flag, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                // Busy while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops a running lookup, drops the pending item
                        // and discards the dialog; with no task running, the cancel just closes
                        // it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    /**
     * The share item becomes an always-visible action with its icon, or is removed. The refresh
     * item is kept only when needRefreshAction is set, and a spinner remembered in
     * refreshInProgress is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; ids not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (itemId) {
            case R.id.goto_current_track:
                // Scrolls to the local list's current index, and only when the service holds this
                // playlist and has a current item; otherwise a toast says there is none.
                if (isCurrentPlaylistPlaying() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshTrackList can restore it
                // once the new list arrives.
                saveListPosition();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityTitle = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only once a playlist exists.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text unless it is empty or
                // no_track, adding the uri for link tracks; without a service track it uses the
                // local current item's label, and if everything yields nothing the app title is
                // shared.
                String shareTitle = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String serviceTrackTitle = this.audioService.getNowPlayingText();

                    if (serviceTrackTitle != null && serviceTrackTitle.length() > 0 &&
                            !serviceTrackTitle.equals(getString(R.string.no_track))) {
                        shareTitle = this.getString(R.string.listening_to, serviceTrackTitle);
                    }

                    AudioItem serviceCurrentTrack = this.audioService.getCurrentItem();

                    if (serviceCurrentTrack != null && serviceCurrentTrack.isLink()) {
                        if (shareTitle.length() > 0) {
                            shareTitle = shareTitle + " ";
                        }

                        shareTitle = shareTitle + serviceCurrentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareTitle = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                if (shareTitle.length() == 0) {
                    shareTitle = this.getString(R.string.listening_to, AppNames.getTitle(this, this.fallbackTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground and clears the
     * configuration flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it shows, with each section (artist,
     * album, year, stream info, description) visible only when its text is non-empty. Dialog 3
     * starts the lookup for pendingTrackInfo, choosing the loader by track kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                String scrollContent;

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    // An empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        scrollContent = trackInfoTitle;
                    } else {
                        scrollContent = getString(R.string.track_has_no_title);
                    }

                    title.setText(scrollContent);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // an immediate scrollTo would act on the old height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfo;

            if (item != null) {
                // Live streams are queried over the network with TrackLoader unless isNewStatus
                // rejects the uri, in which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (this.isNewStatus(item.uri)) {
                        this.pendingTrackInfo = item;
                        // A failed look-up ends in the failure toast (Audio617921_TrackInfoFailure).
                        MetadataTask.TrackInfoListener callback = new Audio617921_StreamInfoListener(this, item);
                        TrackLoader task = new TrackLoader(callback);

                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.pendingTrackInfo = item;
                    // The track's tags (artist, album, year) go into the info dialog.
                    MetadataTask.TrackInfoListener callback = new Audio617921_TrackInfoListener(this, item);

                    // Bundled assets are read through an asset file descriptor, other files by uri
                    // with LocalMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);

                        this.infoTask = task;

                        try {
                            String url = item.uri;
                            // While a restored screen still loads its playlist, the folder is
                            // the one its playlist is given.
                            String assetFolder = this.playlist != null ? this.playlist.folder
                                    : "Audio617921/playlist_1064047_928934_617921";

                            // A folder "F" and a uri "a.mp3" give "F/a.mp3"; an empty or null
                            // folder leaves the uri as is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                url = assetFolder + "/" + url;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackInfo = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio617921.this.showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalMetadataTask task = new LocalMetadataTask(callback);

                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio617921.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu
     * shows; repeat defaults to the off entry for any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        int checkItemId;
        MenuItem menuItem;

        if (shuffleModeItem != null) {
            shuffleSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleSubMenu != null) {
                shuffleMode = this.getShuffleMode();
                checkItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = shuffleSubMenu.findItem(checkItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();

            if (repeatSubMenu != null) {
                checkItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem itemToCheck = repeatSubMenu.findItem(checkItemId);

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending sound types set earlier, and the remembered index picks
     * the track. The pending values are cleared whatever the outcome, so a denial drops the
     * request.
     */
    @Override
    public void onRequestPermissionsResult(final int reqCode, String[] perms, int[] grantResults) {
        switch (reqCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(reqCode, perms, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * On return to an expandable list, status EXPANDED makes the list be expanded again and SAVED
     * reloads it from the JSON file with a one-day limit; other statuses leave it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio617921_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back; the info dialog's scroll position is captured only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service, starts and binds the cache service, then registers the three
     * receivers. The bind intent carries the START action, but a bind alone does not deliver it to
     * the service's start handler. updatePlayerUi at the end shows the reset state while the
     * service is not connected; the connection callback refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so a download goes on after the screen is left.
        startService(new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.START", null,
                this, AudioCacheService.class));
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // for the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_SET");

            receiverFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager answers: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters the receivers and drops cached views so the next start looks them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio617921_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is dropped at once, since the context menu and cache
            // task use it without checking the bound flag.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and the remembered request.
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the text colour is always passed on,
     * so -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTabColor, int toolbarTextColor) {
        if (swatchTabColor != -1) {
            toolbarColor = swatchTabColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Acts only while the service holds this playlist; broadcasts about another list are ignored.
     * Every state change ends with a redraw of the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String serviceAction = intent.getAction();

            if (Audio617921.this.isCurrentPlaylistPlaying()) {
                String stateStr;

                if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED".equals(serviceAction)) {
                    stateStr = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.STATE");
                    // valueOf throws if the state extra is missing or names no constant.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateStr);

                    switch (playerState) {
                        // Stopped resets position and buttons, stops the blink and blanks the
                        // title unless it already reads no_track.
                        case Stopped:
                            if (Audio617921.this.seekBar == null) {
                                Audio617921.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (Audio617921.this.seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();

                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes all controls, which also restarts the ticker;
                            // Paused starts the blink; Preparing shows the service's text and a
                            // zero position.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Preparing:
                            if (Audio617921.this.audioService != null) {
                                setTrackTitle(Audio617921.this.audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTitleBlink();

                            if (Audio617921.this.seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED".equals(serviceAction)) {
                    if (Audio617921.this.seekBar != null) {
                        int progressPos = intent.getIntExtra(
                                "com.pribenix.singgasong.photo.jattdiclip2.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progressPos);
                        setCurrentTime(
                                TimeFormatter.format(progressPos));
                    }
                } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(serviceAction)) {
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and the title does not read no_track, so a stopped player
                    // keeps an empty title.
                    stateStr = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.NOW_PLAYING_TEXT");

                    if (stateStr != null && stateStr.length() != 0) {
                        if (Audio617921.this.audioService != null &&
                                Audio617921.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                                Audio617921.this.statusText != null &&
                                !Audio617921.this.statusText.equals(
                                        Audio617921.this.getString(R.string.no_track))) {
                            stateStr = "";
                        }
                    } else {
                        stateStr = getString(R.string.no_track);
                    }

                    setTrackTitle(stateStr);
                } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED".equals(serviceAction)) {
                } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR".equals(serviceAction)) {
                    // Error messages replace the track title; a missing message changes nothing.
                    stateStr = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE");

                    if (stateStr != null) {
                        setTrackTitle(stateStr);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records of this playlist into line with the files on disk and the player's
     * state on a background thread, then redraws the rows on the main thread when anything
     * changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio617921 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldRefresh = (Boolean) result;

            // A cancelled task or an unchanged cache skips the redraw; recyclerView is checked for
            // null first.
            if (!this.isCancelled() && shouldRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Needs both the playlist and the cache service and returns false without them. With the
         * player connected it also aligns playing states; without it only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean shouldRefresh = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService assetCacheService = this.activity.audioCacheService;
                }
            } else {
                // Both network flags are read once for the whole pass.
                boolean canReadCache = NetworkChecker.canReadCache();
                boolean isCurrentList;
                boolean canDownload = NetworkChecker.canDownload();

                if (this.activity.audioService != null) {
                    isCurrentList = this.activity.
                            playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service holds another list, currentItem is AudioItem.empty(), and
                    // sameTrack matters only together with isCurrentList.
                    final AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int i = 0;

                    for (int size = this.activity.playlist.size(); i < size; ++i) {
                        // Cancellation from onStop is checked on every item and ends the pass
                        // early.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);

                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cache = this.activity.audioCacheService.getCacheItem(uri);

                                boolean exists;

                                // A flagged record whose file cannot be confirmed loses its flag;
                                // when the cache cannot be read, exists stays false, so the flag
                                // is cleared as well.
                                if (cache.flagged) {
                                    exists = false;

                                    if (canReadCache) {
                                        final AudioCacheService audioCache = this.activity.audioCacheService;
                                        if (audioCache != null) {
                                            String fileName = cache.fileName;

                                            if (fileName != null && fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }

                                    if (!exists) {
                                        shouldRefresh = true;
                                        this.activity.audioCacheService.setFlagged(uri, false);
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;

                                    if (canReadCache) {
                                        final AudioCacheService audioCache = this.activity.audioCacheService;
                                        if (audioCache != null) {
                                            String fileName = cache.fileName;

                                            if (fileName != null && fileName.length() > 0) {
                                                final File file = new File(activity.audioCacheService.getFilePath(fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }

                                    if (exists) {
                                        shouldRefresh = true;
                                        this.activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        shouldRefresh = true;
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                final CacheItem.CacheState cacheState = cache.state;

                                // Records still QUEUED are queued again when downloads are
                                // allowed. PLAYING or STREAMING records for anything other than
                                // the service's current track on this list are set to STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !sameTrack) {
                                        shouldRefresh = true;
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // The current track's record follows the service: PLAYING or STREAMING
                            // while playing, PAUSED while paused; in any other state it is left
                            // untouched.
                            if (isCurrentList && sameTrack) {
                                CacheItem.CacheState newState;

                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                shouldRefresh = true;
                                this.activity.audioCacheService.setStatus(uri, newState);
                            }
                        }
                    }
                } else {
                    // Without a player connection only the file checks run, under the same rules
                    // as above.
                    int i = 0;

                    for (int size = this.activity.playlist.size(); i < size; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cache = this.activity.audioCacheService.getCacheItem(uri);
                                boolean exists;
                                File file;

                                if (cache.flagged) {
                                    file = null;
                                    exists = false;

                                    if (canReadCache) {
                                        final AudioCacheService audioCache = this.activity.audioCacheService;

                                        if (audioCache != null) {
                                            final String fileName = cache.fileName;

                                            if (fileName != null && fileName.length() > 0) {
                                                file = new File(activity.audioCacheService.getFilePath(fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }

                                    if (!exists) {
                                        shouldRefresh = true;
                                        this.activity.audioCacheService.setFlagged(uri, false);
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;

                                    if (canReadCache) {
                                        final AudioCacheService audioCache = this.activity.audioCacheService;
                                        if (audioCache != null) {
                                            String fileName = cache.fileName;

                                            if (fileName != null && fileName.length() > 0) {
                                                file = new File(activity.audioCacheService.getFilePath(fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }

                                    if (exists) {
                                        shouldRefresh = true;
                                        this.activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        shouldRefresh = true;
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return shouldRefresh;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's answers about loading, expanding, saving and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String serviceAction = intent.getAction();

            if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(serviceAction)) {
                // samePlaylist compares the service's list with the old local list, before the
                // loaded one replaces it. It is false when the service is missing or holds a
                // different list, and true when the service has no list.
                boolean samePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }

                // The stored modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Audio617921_PlaylistManager.getLoadedPlaylist();

                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && plist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean syncService = true;

                        if (audioPlaylist != null) {
                            Playlist.prepare();

                            // A service list that is not the same object but matches in content
                            // has its current track carried into the new list: the service list's
                            // own index if its item is the service's current item, otherwise the
                            // new list's index of that item, searched by item and then by uri. A
                            // different list is left to the service.
                            if (!audioPlaylist.isSame(playlist)) {
                                boolean sameList = audioPlaylist.matches(
                                        plist);

                                if (sameList) {
                                    int currentIndex = audioPlaylist.getCurrentIndex();
                                    boolean sameTrack = false;

                                    if (currentIndex != -1) {
                                        sameTrack = AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                                                audioService.getCurrentItem());
                                    }

                                    // Example: the service list's index is 2 but the service is on
                                    // another track, so that track is looked up in the new list; a
                                    // result of -1 leaves the current index unchanged because
                                    // isValidIndex rejects it.
                                    if (!sameTrack) {
                                        currentIndex = -1;
                                        AudioItem item = audioService.getCurrentItem();

                                        if (item != null) {
                                            currentIndex = plist.indexOf(item);

                                            if (currentIndex == -1) {
                                                currentIndex = plist.indexOf(item.uri);
                                            }
                                        }
                                    }

                                    if (plist.isValidIndex(currentIndex)) {
                                        plist.setCurrentIndex(currentIndex);
                                    }
                                } else {
                                    // The service holds a different list; leave it alone.
                                    syncService = false;
                                }
                            }

                            if (syncService) {
                                // The new list takes over the service's playback state so its rows
                                // show playing or paused correctly.
                                plist.state = audioService.getState();
                            }
                        }

                        if (syncService) {
                            audioService.setPlaylist(plist);
                            audioService.retryCount = 0;
                        }
                    }

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through savePlaylist at once.
                    savePlaylist();

                    // True only with a service present, so audioService is non-null here.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    // A service already paused on this list gets the blinking time display.
                    if ((audioService != null && isCurrentPlaylistPlaying()) &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(serviceAction)) {
                // A failed load falls back to rebuilding the list from the resource arrays through
                // expandPlaylist.
                expandPlaylist();
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(serviceAction)) {
                // Same reconciliation as for a loaded list, without the save or the control
                // refresh; the spinner is hidden afterwards even when no list came back.
                boolean samePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Audio617921_PlaylistManager.getLoadedPlaylist();

                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && plist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean syncService = true;

                        if (audioPlaylist != null) {
                            Playlist.prepare();

                            if (!audioPlaylist.isSame(playlist)) {
                                boolean sameList = audioPlaylist.matches(
                                        plist);

                                if (sameList) {
                                    int currentIndex = audioPlaylist.getCurrentIndex();
                                    boolean sameTrack = false;

                                    if (currentIndex != -1) {
                                        sameTrack = AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                                                audioService.getCurrentItem());
                                    }

                                    if (!sameTrack) {
                                        currentIndex = -1;
                                        AudioItem item = audioService.getCurrentItem();

                                        if (item != null) {
                                            currentIndex = plist.indexOf(item);

                                            if (currentIndex == -1) {
                                                currentIndex = plist.indexOf(item.uri);
                                            }
                                        }
                                    }

                                    if (plist.isValidIndex(currentIndex)) {
                                        plist.setCurrentIndex(currentIndex);
                                    }
                                } else {
                                    // The service holds a different list; leave it alone.
                                    syncService = false;
                                }
                            }

                            if (syncService) {
                                plist.state = audioService.getState();
                            }
                        }

                        if (syncService) {
                            audioService.setPlaylist(plist);
                            audioService.retryCount = 0;
                        }
                    }

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(serviceAction)) {
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617921.PlaylistManager.broadcast.ERROR"
                    .equals(serviceAction)) {
                String statusString = intent.getStringExtra(
                        "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the status name is unknown; statuses other than the two
                    // expansion failures are ignored.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);

                    // A failed or cancelled expansion ends the refresh indicator.
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                        case CANCELLED_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String serviceAction = intent.getAction();

            if ("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_SET".equals(serviceAction)) {
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.ERROR".equals(serviceAction)) {
            }
        }
    }
}
