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

import com.pribenix.singgasong.photo.jattdiclip2.AudioService.PlaybackState;
import com.pribenix.singgasong.photo.jattdiclip2.Playlist.RepeatMode;
import com.pribenix.singgasong.photo.jattdiclip2.Playlist.ShuffleMode;
import com.pribenix.singgasong.photo.jattdiclip2.Playlist.LoadMode;

import java.io.File;
import java.io.IOException;

public class Audio617918 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance; it is used here only to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static final String CLASS_SIGNATURE = "Audio617918";
    /**
     * Class name joined with a fixed suffix; it is the assets path given to every playlist built
     * here, and the asset folder used for track info when no playlist exists yet.
     */
    private static final String PLAYLIST_KEY = CLASS_SIGNATURE.concat("/playlist_1064047_928934_617918");

    /**
     * Stays -1 until AppNames.getTitleResId runs in onCreate.
     */
    int appNameKey = -1;
    /**
     * Request code (REQUEST_CODE_SET_RINGTONE, _NOTIFICATION or _ALARM) of a ringtone request
     * waiting for a permission answer, or -1 when none waits; it is set together with pendingTrack
     * and both are reset after each answer, refusal or cancel.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track behind the waiting ringtone request, or -1; it is not part of
     * the saved instance state.
     */
    private int pendingTrack = -1;

    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background color from the toolbar swatch, set in onToolbarSwatchReady and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the one
     * Toast instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Color for the player controls and for mode icons whose mode is on; applyToolbarColors
     * replaces it from the swatch or from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat icons when their mode is off; applyToolbarColors sets it to
     * the theme's control color, or to activeColor when no toolbar theme is found.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Current phase of the blink; the titleBlinker Runnable flips it on each tick and
     * resetTitleBlink leaves it as it is.
     */
    private boolean blinkOn = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it goes into
     * the saved state, and whether it equals the no_track string decides if refreshPlayerUi and
     * AudioServiceReceiver may overwrite or blank the title.
     */
    private String statusText;
    /**
     * Created with the activity, so Runnables posted to it run on the thread that created the
     * activity; dialog changes that follow a track info fetch are routed through it.
     */
    private final Handler handler = new Handler();

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected.
     */
    private boolean playerBound = false;
    /**
     * True from the bindService call until onStop; together with playerBound it keeps onStart and
     * playTrack from binding again while a connection is still on its way.
     */
    private boolean playerBindRequested = false;
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while the receiver is registered with
     * localBroadcastManager, which is between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it turns true when the binding is
     * requested, before audioCacheService is known; onStop reads it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache reconciliation started from cacheConnection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Gates for the context menu entries and the share action; all start true and nothing in this
     * class changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private AudioCacheApi audioCacheApi;

    /**
     * Whether the track arrays need the playlist manager to load or expand them; it is restored
     * from the saved state, recomputed in onCreate, and it gates saving in onStop and resyncing in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service are present; onCreate sets it to
     * false.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it is used up by refreshPlaylistView
     * or by onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item while needRefreshAction holds, else null; showRefreshAction
     * swaps its action view for a progress indicator.
     */
    private MenuItem refreshItem;

    /**
     * Playlist shown in the list; it may be replaced by the service's matching playlist on
     * connect, or by the manager's loaded or expanded one.
     */
    private Playlist playlist;

    /**
     * Play and pause share one place in the bar, and updatePlayPause shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Maps a RingtoneManager type to the localized name used in toast messages; any other value
     * throws IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getTypeName(int type) {
        String typeName = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Counts the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * telephony service the answer stays true. The result hides the ringtone menu entry and blocks
     * setting a ringtone on devices without a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Fills the track info fields from a finished fetch and shows DIALOG_TRACK_INFO. The fetch
     * state is cleared first, so a later prepare of the progress dialog finds no pending item and
     * removes itself; the dialog work is posted to handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String extraInfo = null;
                    // A real result puts its song title under the item title and lists server
                    // status, listeners, peak, maximum and bitrate; null or the empty result shows
                    // only the item title. Example: item title "Radio" and song title "Tune" give
                    // "Radio", a blank line, then "Tune".
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // Any non-zero serverStatus is shown as online, zero as offline.
                        String onlineStatus = getString(info.serverStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        extraInfo = onlineStatus + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        extraInfo = "";
                    }
                    trackInfoShoutcast = extraInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // rows for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result opens the dialog at the top; only a restored dialog gets a
                    // stored scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // track info dialog data
    private View trackInfoView;
    /**
     * Content of the track info dialog, written by showTrackInfo and read by onPrepareDialog; all
     * of it is saved and restored with the instance state, so a recreated dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while DIALOG_GETTING_TRACK_INFO is up, or null; it is
     * parcelled into the saved state, and a null value makes a re-prepared progress dialog remove
     * itself.
     */
    AudioItem gettingTrackInfo;
    /**
     * Fetch in progress; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Uri of a live stream whose info is not fetched again; it survives recreation through the
     * saved state, and volatile makes a write from any thread visible to isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * False for a null uri and for the uri held in lastBadHtml; in both cases onPrepareDialog
     * shows the empty info without a fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stops blinking and puts the time label back to visible, since the blinker may have left it
     * invisible; nothing happens when either the blinker or the label is missing.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the text even when no title view exists, then looks the view up lazily; playTrack
     * and onStop reset the cached view to null so the next call finds the current one.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses, then
     * the uri for link items, all wrapped in the listening_to string. Example: title "Song", album
     * "Blue", year "1999" give "Song (Blue, 1999)". An item without a title uses its uri alone,
     * and a null item passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present parts appear, in the order album, artist, year and separated by ",
                // "; with none present no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Link items get their uri after a space, so the shared text carries the address.
                if (item.isLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Puts the playlist into the list, creating the adapter the first time with this activity as
     * both its click and context menu listener, and later only swapping the adapter's playlist.
     * Without a RecyclerView nothing happens, so any autoplay request stays pending for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, Audio617918.this, Audio617918.this, playlist, R.layout.audio_list_row_audio617918));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter holds the playlist, so the saved row exists to scroll to.
        restoreListPosition();
        // An autoplay request starts a track only when the service is stopped, or when it is paused
        // on a different playlist. If it is paused on this same playlist, the request is dropped
        // without restarting playback. AutoPlayTrack takes precedence over autoPlayFirst, and both
        // are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean thesame = playlist.matches(svcPlaylist);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !thesame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean thesame = playlist.matches(svcPlaylist);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !thesame) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }

    }

    /**
     * Sets the shuffle mode on the activity's and the service's playlist, refreshes the icon,
     * saves the mode and shows the toast if one is given. Turning shuffle on reshuffles the
     * activity playlist each time, and the service playlist too unless hasSameOrder reports it
     * already in the activity playlist's order; turning it off changes only the mode field, not
     * the current order.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean shuffled = playlist != null && svcPlaylist.hasSameOrder(playlist);
                if (!shuffled) {
                    svcPlaylist.shuffle();
                }
            }
        }
        // Update showing shuffle mode
        updateShuffleIcon(shuffleMode);
        // Save shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The name stored under PLAYLIST_MODE is read back by getSavedShuffleMode; commit
                // writes it out before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Show toast
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern for repeat: the service is told directly, the activity playlist's field is set,
     * the icon redrawn and the name saved under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        // Set player and playlist repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update showing repeat mode
        updateRepeatIcon(repeatMode);
        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show toast
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog; both buttons go to the same listener, which tells them
     * apart by which, while back or outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, then asks the user to allow writing system settings. OK opens the
     * system screen for this package, and the outcome returns to onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS; Cancel or dismissal forgets the request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pribenix.singgasong.photo.jattdiclip2"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages; the Toast is created once with empty text and its text
     * replaced on each call.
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

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while the service reports playing, so the loop ends by itself on pause or stop and
     * refreshPlayerUi starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both time setters find their label lazily and do nothing when the layout has none; onStop
     * does not reset these cached views.
     */
    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * Ensures the storage permission, then sets the track. Without the permission it asks, after
     * an explanation dialog when the platform suggests one, and uses the request code as the
     * permission request code so onRequestPermissionsResult can map it back; with the permission
     * it calls setRingtone at once. Example: REQUEST_CODE_SET_ALARM (3) leads to setRingtone with
     * TYPE_ALARM.
     */
    private void requestRingtone(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio617918.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            switch (type) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been carried out, so nothing waits any more.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage makes setRingtone show its no-storage
     * toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for a ringtone, that the device has a phone; each
     * failed check shows a long toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type, and its outcome comes back as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event"; the callers in this class do
     * not use the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True only when a service and a playlist both exist and Playlist.matches reports the
     * service's playlist as this one; most playback UI and AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, in the activity's
     * private preferences together with the playlist's state name and current index;
     * restoreListPosition reads the row back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // Save the position in shared preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Scrolls to the saved row, or to row 0 when none was saved; refreshPlaylistView calls it each
     * time it runs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Named preferences file for repeat and shuffle modes, separate from the activity-private file
     * used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pribenix.singgasong.photo.jattdiclip2.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default, so it returns null only when getPrefs does; a stored
     * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedRepeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return savedRepeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedShuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return savedShuffleMode;
    }

    /**
     * The saved mode wins; the playlist, the service and OFF are consulted in that order only when
     * no preferences are available. Example: with nothing saved the result is OFF even if the
     * playlist itself repeats all tracks.
     */
    private RepeatMode resolveRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as resolveRepeatMode, with SEQUENTIAL as default.
     */
    private ShuffleMode resolveShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon; there the second setColorFilter call replaces
     * the first, so it ends in activeColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeColors.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in inactiveColor; SHUFFLE only recolors whatever icon is
     * showing to activeColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared helper with the "material" style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before Android M no permission is needed to write settings, so true is returned; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the write-settings request is handled here: the result code is ignored and
     * canWriteSettings is checked again, and a pending ringtone request resumes through
     * requestRingtone, which then checks the storage permission. If writing is still not allowed
     * the request is dropped. Every request code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        requestRingtone(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored; any other position plays
     * through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the long-press menu for a valid position. Each entry uses its action as group id and
     * the track position as item id, which is how onContextItemSelected recovers both; track info
     * appears only when an item exists, and the ringtone entry only on devices with a phone.
     * addCacheEntries receives the service only when it plays this playlist and the row is the
     * current track.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhone()) {
                menu.add(SET_RINGTONE_MENU, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(SET_NOTIFICATION_MENU, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(SET_ALARM_MENU, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(SHARE_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The download and playback entries (groups 11 to 19) that apply to the track.
            AudioListAdapter.addCacheEntries(menu, position, item, audioCacheService,
                    isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) ? audioService : null);
        }
    }

    /**
     * Handles the player bar. Play hands the activity playlist to the service and sends its play
     * action with the playlist's current index, or 0 without a playlist; pause and stop send their
     * actions, and all three do nothing before the service connects.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent play = new Intent(audioService.getPlayAction(), null, Audio617918.this, audioService.getClass());
                        int index = (playlist != null)
                                ? playlist.getCurrentIndex()
                                : 0;
                        play.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", index);
                        play.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);
                        startService(play);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, Audio617918.this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, Audio617918.this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                // When the service plays this playlist it moves to the previous track; otherwise
                // only the activity playlist's current index moves and the list is redrawn,
                // without starting playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent prev = new Intent(audioService.getPrevAction(), null, Audio617918.this, audioService.getClass());
                        startService(prev);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Same rule as previous, using the manual advance reason.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null, Audio617918.this, audioService.getClass());
                        startService(next);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between the two shuffle modes, starting from the resolved mode.
                case R.id.indicator_shuffle:
                    ShuffleMode newShuffleMode;
                    if (resolveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        newShuffleMode = ShuffleMode.SHUFFLE;
                        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        newShuffleMode = ShuffleMode.SEQUENTIAL;
                        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
                // mode.
                case R.id.indicator_repeat:
                    RepeatMode newRepeatMode;
                    RepeatMode currentRepeatMode = resolveRepeatMode();
                    switch (currentRepeatMode) {
                        case OFF:
                            newRepeatMode = RepeatMode.ONE_TRACK;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            newRepeatMode = RepeatMode.ALL_TRACKS;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            newRepeatMode = RepeatMode.OFF;
                            setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Shows the progress indicator in place of the refresh item; when the menu does not exist yet,
     * the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the refresh item and drops any deferred progress request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets up the views and chooses how the playlist arrives. While the playlist manager is idle,
     * an expandable playlist is requested from its saved file and any other is built at once from
     * resource arrays; while the manager is still loading or expanding, as after a configuration
     * change, no new request is sent and the manager's broadcast completes the work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered on this manager in onStart, so only broadcasts sent within the
        // app process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio617918.this);

        // set the toolbar title
        setToolbarTitle(R.string.Audio617918_activity_title);

        // The controls layout is inflated into a ViewStub; if nothing is inflated the stub is
        // hidden.
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            playerControls.setInflatedId(View.NO_ID);
            View inflated = playerControls.inflate();
            if (inflated == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        // Buttons are wired to onClick; a button missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // The layout must contain the RecyclerView, since it is used without a null check;
        // setHasFixedSize tells it that changes to its items do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; the value feeds AppNames.getTitle for the fallback share
        // text.
        if (appNameKey == -1) {
            appNameKey = AppNames.getTitleResId(this);
        }

        // Track info and refresh state come back after recreation; showingInfo becomes true when
        // the dialog was open or a fetch was pending, and then the playlist request below passes a
        // maximum age of 0.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only an explicit AutoPlayTrack extra can start playback from this screen.
        autoPlayFirst = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        if (!Audio617918_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,  R.array.Audio617918_track_types,  R.array.Audio617918_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed while track info is shown or being fetched.
                long maxAgeMillis = showingTrackInfo || showingInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms and is passed as the maximum age; the
                // answer arrives in PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillis);
            } else {
                // The fixed playlist comes from four parallel arrays, takes the saved shuffle and
                // repeat modes and records this class as owner; refreshPlaylistView shows it, and
                // autoplay waits for the player connection because no service is known yet in
                // onCreate.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetsPath = PLAYLIST_KEY;
                expander = expander.addTracks(this,
                        R.array.Audio617918_track_files,
                        R.array.Audio617918_track_titles,
                        R.array.Audio617918_track_descriptions,
                        R.array.Audio617918_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClassName = Audio617918.this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start expandability and the refresh action are worked out here; after
            // recreation they come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,  R.array.Audio617918_track_types,  R.array.Audio617918_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is still expanding the progress indicator is shown again, deferred
            // until the menu exists.
            if (Audio617918_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is read once here.
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Called once the toolbar swatch colors are known; a background of -1 leaves the controls bar
     * color as it was, and the text swatch drives the control colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatchColor, int textSwatchColor) {
        if (backgroundSwatchColor != -1) {
            toolbarColor = backgroundSwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textSwatchColor);
    }

    /**
     * Sets activeColor from the given swatch, or from the toolbar theme's background when -1 is
     * passed, derives inactiveColor from that background, then tints every control. If -1 is
     * passed and no toolbar theme exists, activeColor keeps its previous value. Shuffle and repeat
     * start in inactiveColor; updateShuffleIcon and updateRepeatIcon switch them to activeColor
     * for modes that are on.
     */
    private void applyToolbarColors(int toolbarSwatchActiveColor) {
        if (toolbarSwatchActiveColor == -1) {
            // Load the toolbar theme
            int toolbarThemeResource = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResource != 0) {
                toolbarSwatchActiveColor = ThemeColors.getTextColor(ThemeColors.getBackgroundColor(this, toolbarThemeResource));
                activeColor = toolbarSwatchActiveColor;
            }
        } else {
            activeColor = toolbarSwatchActiveColor;
        }

        inactiveColor = activeColor;

        // Load the toolbar theme
        int toolbarThemeResource = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResource != 0) {
            inactiveColor = ThemeColors.getControlColor(ThemeColors.getBackgroundColor(this, toolbarThemeResource), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617918_activity_title);
    }

    /**
     * Managed dialogs: the Activity calls this once per id and keeps the result until
     * removeDialog, calling onPrepareDialog before each show. The track info view is kept in
     * trackInfoView for filling in later, and closing it by OK or cancel clears showingTrackInfo,
     * so later prepares skip filling it and onCreate no longer treats it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next track info request creates a new one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog just before it shows. The track info dialog shows the title, or
     * track_has_no_title, and each of artist, album, year, stream status and description only when
     * its text is non-empty, hiding heading, line and text otherwise. The progress dialog starts
     * the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped unless showingTrackInfo is set and the view exists, so a dialog restored
                // without data keeps its layout defaults.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description has been laid
                                // out, when there is content height to scroll through.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Nothing to fetch, as after showTrackInfo cleared the item; the removal is posted
                // so it runs after the current show has finished.
                if (gettingTrackInfo == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // Kept in a final local for the Runnables below.
                final AudioItem item = gettingTrackInfo;
                // Live sources are fetched from item.uri unless that uri already failed, in which
                // case the empty info is shown at once. A fetch ends in showTrackInfo or the
                // failure toast (Audio617918_StreamInfoListener, Audio617918_TrackInfoFailure);
                // other tracks show their tags (Audio617918_TrackInfoListener).
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        MetadataTask.TrackInfoListener listener = new Audio617918_StreamInfoListener(this, item);
                        metadataTask = new TrackLoader(listener);
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    MetadataTask.TrackInfoListener listener = new Audio617918_TrackInfoListener(this, item);
                    // Asset tracks are opened by file descriptor from the app's assets, with the
                    // name joined to the playlist folder. Example: folder "songs" and uri "a.mp3"
                    // open "songs/a.mp3". If opening fails, the progress dialog closes and the
                    // empty info is shown.
                    if (item.isAsset()) {
                        metadataTask = new AssetMetadataTask(listener);
                        try {
                            String filename = item.uri;
                            // While a restored screen still loads its playlist, the folder is
                            // the one its playlist is given.
                            String folder = playlist != null ? playlist.folder : PLAYLIST_KEY;
                            // A null or empty folder leaves the bare uri as the asset name.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            metadataTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read from their uri by LocalMetadataTask.
                        metadataTask = new LocalMetadataTask(listener);
                        metadataTask.execute(new String[] { item.uri });
                    }
                }
                break;
        }
    }

    /**
     * The share item is pinned as an always-visible action when allowed, and removed otherwise;
     * the refresh item stays only while a refresh action is needed, and a progress request made
     * before the menu existed is applied now. The superclass receives the inflater and menu with
     * handledHere false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handledHere = false;
        return super.onCreateOptionsMenu(inflater, menu, handledHere);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        // The pending fetch item is saved so onCreate treats track info as in use; the scroll
        // offset is read from the live dialog only while it shows, otherwise no offset is saved
        // and onCreate restores 0.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo" , gettingTrackInfo);
        }
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects to the player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Binding completes: the service comes from the binder's reference, the UI is refreshed
        // and blinking resumes if this playlist is paused. Then playlists are reconciled: a
        // service without tracks receives the activity playlist, a service holding a matching
        // playlist gives its own object to the activity and the list, and a service playing
        // another playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to local AudioService, cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.reference.get();
            playerBound = true;

            refreshPlayerUi();

            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The service has no playlist, so give it the playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(svcPlaylist)) {
                    // The service has the same playlist, so take playlist from service
                    playlist = svcPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // The adapter switches to the same object, so list, activity and service share
                    // one playlist.
                    AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(svcPlaylist);
                    }
                }
                // A pending AutoPlayTrack is consumed here or in refreshPlaylistView, whichever
                // first has both a playlist and a bound service. Resetting it to -1 prevents a
                // second start.
                // As in refreshPlaylistView, it plays only when the service is stopped
                // or paused on another playlist, so running playback goes on.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // Requested to start playing at index, so go with that
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Only autoplay the first track if AutoPlayTrack has not been set
                    if (mayPlay) playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons show the resolved modes once reconciliation is done.
            updateShuffleIcon(resolveShuffleMode());
            // Update showing repeat mode
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };

    /**
     * Connects to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file, merges this screen's own cache file
        // into it and starts CacheSyncTask.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to local AudioCacheService, cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)binder.reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio617918_cache.dat");

            // The cache records of this playlist's tracks are brought in line with the files
            // and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio617918.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast unless the service plays this playlist. For STATE_CHANGED, Playing
         * refreshes the whole bar, Paused starts the blink, Stopped resets bar and time and blanks
         * the title unless it reads no_track, Preparing shows the service's now-playing text; the
         * list is redrawn after any state. A missing or unknown state name makes valueOf throw.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.STATE");
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPause(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPause(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The bar may have been released by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPause(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        resetTitleBlink();
                        // Here the bar is reset only if it is already known.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar is unknown; the position extra defaults to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is not no_track, so a stop keeps the title empty. Example:
                // service stopped, title "" and text "Song" arriving leaves the title "".
                String nowPlaying = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR".equals(action)) {
                // The message replaces the title; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's playlist state to the given playlist and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist playlist) {
        // A service playlist that does not match returns without handing anything over. For a
        // matching but different object the current index follows the service's current item: the
        // service playlist's own current index when it holds that item, otherwise the item's
        // position in the activity playlist, searched by item and then by uri; an invalid result
        // leaves the index as it was. Without a service playlist the activity playlist is handed
        // over directly.
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Normalize playlists
                Playlist.prepare();

                if (!svcPlaylist.isSame(playlist)) {
                    if (!svcPlaylist.matches(playlist)) {
                        // Leave the service's playlist as it is
                        return;
                    }
                    // Is the current track the same?
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Not the same track. Get the current service track
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // See if activity playlist has the same service track
                            index = playlist.indexOf(serviceTrack);
                            if (index == -1) {
                                // Not in activity playlist. See if Uri is the same.
                                index = playlist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service playlist's current index 4 no longer holds the playing
                    // item, which sits at index 2 of the activity playlist, so the activity
                    // playlist's index becomes 2.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Apply service playback state to playlist
                playlist.state = audioService.getState();
            }
            // Give the service the refreshed activity playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both take the manager's current playlist, apply the saved modes,
         * sync it with the service, show it and, when the service had no playlist or matched the
         * previous one, hand it over; LOADED also saves it and refreshes the player bar, and
         * EXPANDED ends the progress indicator. NOT_LOADED starts an expansion, and SAVED changes
         * nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // playlist shown until now; it is false without a connected service, which the
                // later setPlaylist call depends on.
                boolean thesame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Modes are resolved before playlist is replaced, so the saved modes override
                // those in the loaded file.
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio617918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Apply saved repeat and shuffle modes to loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // Hands this playlist to the manager and asks it to write the file.
                    savePlaylist();
                    if (thesame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean thesame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist expandedPlaylist = Audio617918_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Apply saved repeat and shuffle modes to loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (thesame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the indicator does not stay up
                // after an expansion broadcast.
                hideRefreshAction();
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only a failed or cancelled expansion changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                        case CANCELLED_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }

            }
        }
    }

    /**
     * Receives broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone service results are received while registered, and neither changes
         * anything on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps the permission request code back to a ringtone type and, when the first result is
     * granted, sets the pending track; a denial does nothing more. The pending request is cleared
     * after any result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager to load Audio617918_playlist.json, passing the maximum age; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while track
     * info is in use and one day otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylist = new Intent("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.action.LOAD", null, this, Audio617918_PlaylistManager.class);
        loadPlaylist.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", "Audio617918_playlist.json");
        loadPlaylist.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadPlaylist);
    }

    /**
     * Gives the manager a playlist built without added tracks but carrying the assets path, saved
     * modes and owner class, then sends the resource ids of the four track arrays and asks it to
     * save after expanding; PLAYLIST_EXPANDED, or an ERROR status for a failed or cancelled
     * expansion, later hides the progress indicator shown here.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio617918_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetsPath = PLAYLIST_KEY;
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = Audio617918.this.getClass().getName();

        Audio617918_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylist.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617918_track_files);
        expandPlaylist.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617918_track_titles);
        expandPlaylist.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617918_track_descriptions);
        expandPlaylist.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617918_track_types);
        expandPlaylist.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", "Audio617918_playlist.json");
        expandPlaylist.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandPlaylist);

        showRefreshAction();
    }

    /**
     * The manager saves its current playlist, so this playlist is set there before SAVE is sent.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.action.SAVE", null, this, Audio617918_PlaylistManager.class);
        savePlaylist.putExtra("com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.FILENAME", "Audio617918_playlist.json");
        Audio617918_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(savePlaylist);
    }

    /**
     * Makes trackIndex current in the activity playlist first, so the list marks it even when
     * nothing plays. Playback needs an adapter item at that index and a service; the service then
     * receives the playlist and a play intent for the index. The title view is reset so
     * refreshPlayerUi rewrites the title, and an unbound activity binds with the same intent,
     * whose connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        Intent play = new Intent(audioService.getPlayAction(), null, Audio617918.this, audioService.getClass());
        play.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", trackIndex);

        startService(play);

        trackTitleView = null;

        if (!playerBound) {
            playerBindRequested = true;
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * Brings the player bar up to date. When the service is missing or plays another playlist, the
     * bar is disabled and shows 0:00 and no_track. Otherwise it is enabled, its maximum set to the
     * duration, time labels filled (-1 shows 0:00), the title replaced when its view was reset or
     * statusText is null or no_track, and progressUpdater started while playing; a user drag seeks
     * only for this playlist, but the time label follows it either way.
     */
    void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String timeCurrent = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeCurrent = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(timeCurrent);
                    int total = audioService.getDuration();
                    String timeTotal = "0:00";
                    if (total != -1) {
                        timeTotal = TimeFormatter.format(total);
                    }
                    setTimeTotal(timeTotal);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows pause only when play is requested and the service plays this playlist; otherwise play
     * shows. Example: updatePlayPause(true) while the service holds another playlist leaves play
     * visible.
     */
    private void updatePlayPause(boolean play) {
        int visPlay = View.VISIBLE;
        int visPause = View.GONE;
        if (play && isPlayingCurrentPlaylist()) {
            visPlay = View.GONE;
            visPause = View.VISIBLE;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visPlay);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visPause);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the cache service
     * turns the name into a path that is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Saves the scroll position on every pause, so the next refreshPlaylistView can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are synced again. EXPANDED expands again, SAVED reloads with a
        // one-day maximum age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio617918_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration-change restart; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds and starts the services and registers the three receivers as the screen becomes
     * visible; each step is skipped when already done, and onStop undoes them so the next start
     * repeats them. refreshPlayerUi at the end shows the no-track state until the player
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The activity is about to become visible.

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if not bound yet.
        if (!playerBound && !playerBindRequested) {
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // arrives later.
            playerBindRequested = true;
            Intent play = new Intent("com.pribenix.singgasong.photo.jattdiclip2.audio.action.START", null, this, AudioService.class);
            play.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so a download goes on after the screen is left.
        startService(new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.START", null,
                this, AudioCacheService.class));
        // Also bound, so the context menu can call the cache service directly; until the binding
        // connects it sends intents instead.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers:
        if (audioServiceReceiver == null) {
            // Each filter lists the actions its receiver's onReceive compares against.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pribenix.singgasong.photo.jattdiclip2.Audio617918.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers, then forgets the title and
     * seek bar views. audioService is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio617918_PlaylistManager.isSavingOrExpanding(Audio617918.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The activity is no longer visible (it is now "stopped")
        if (playerBound || playerBindRequested) {
            // Covers a binding requested in onStart or playTrack that may not have connected yet.
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Loads the content ad again when the base class delays it.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running fetch is cancelled and the pending item cleared, so nothing is shown on a
     * destroyed screen; the service reference is dropped last.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat entries need a playlist; shuffle entries apply even without one and leave handled
     * false, so the superclass sees them too. Go-to-current scrolls to the current index when this
     * playlist plays an item and otherwise shows no_current_track. Refresh saves the scroll
     * position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RepeatMode repeatMode = null;
        ShuffleMode shuffleMode = null;
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text, unless it is no_track, plus
                // the uri of a link item; without a service track it comes from the playlist's
                // current item, and when still empty the app name fills the listening_to string.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // Start out with the current track title
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    // If it's a remote track, add the Uri
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // In case the text is empty, compose a general message
                    text = getString(R.string.listening_to, AppNames.getTitle(Audio617918.this, appNameKey));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // Sends the stop action when connected and counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio617918.this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries for the resolved shuffle and repeat modes before the menu shows; a
     * repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show a check in the shuffle mode menu on the mode in effect
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeSubMenu = item.getSubMenu();
            if (shuffleModeSubMenu != null) {
                ShuffleMode shuffleMode = resolveShuffleMode();
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleModeSubMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        // Show a check in the repeat mode menu on the mode in effect
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeSubMenu = item.getSubMenu();
            if (repeatModeSubMenu != null) {
                RepeatMode repeatMode = resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = repeatModeSubMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the long-press menu; the item id carries the track position from onItemContextMenu,
     * the group id the action, and -1 goes to the superclass. Ringtone, notification and alarm
     * first need permission to write settings, then requestRingtone. Share builds text from the
     * item. Download and delete use the bound cache service, or intents when unbound; cancel needs
     * it bound. Reset position, play, stop and pause act on playback, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem selectedItem = null;
        AudioItem audioItem = null;
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case SET_RINGTONE_MENU:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestRingtone(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;
            case SET_NOTIFICATION_MENU:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestRingtone(REQUEST_CODE_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, position);
                    }
                }
                break;
            case SET_ALARM_MENU:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestRingtone(REQUEST_CODE_SET_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_ALARM, position);
                    }
                }
                break;
            case SHARE_MENU:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String toShare = buildNowPlayingText(audioItem);
                            if (toShare.length() == 0) {
                                // In case the text is empty, compose a general message
                                toShare = getString(R.string.listening_to, AppNames.getTitle(Audio617918.this, appNameKey));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case TRACK_INFO_MENU:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Must be set before showDialog: onPrepareDialog reads it and closes the
                        // progress dialog when it is null.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case DOWNLOAD_MENU:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are queued, through the
                    // service when bound and by an intent to the cache service otherwise.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_MENU:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    // Builds a play intent for this position with playlist id, manager prefix,
                    // title and a PendingIntent that makes the manager load the saved playlist,
                    // wraps it in a PendingIntent and gives it to the cache service with the
                    // download. Each PendingIntent takes a fresh IdGenerator number as request
                    // code, so with flags 0 it keeps its own extras instead of resolving to an
                    // earlier matching PendingIntent.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        String currentTrackTitle = selectedItem.title;

                        Intent autoplayIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.audio.action.PLAY", null, Audio617918.this, AudioService.class);
                        autoplayIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoplayIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoplayIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_MANAGER_PREFIX", Audio617918_PlaylistManager.getPreferencesPrefix());
                        if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TITLE", currentTrackTitle);
                        }

                        // Create an intent that will tell the playlist manager to load the playlist
                        Intent intent = Audio617918_PlaylistManager.createLoadIntent(this, "Audio617918_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                        autoplayIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        final PendingIntent autoplayIntentPending = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

                        if (autoplayIntentPending != null) {
                            // Start downloading the track, passing the pending intent that will be sent
                            // when the track download completes.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntentPending);
                            } else {
                                Intent downloadIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUTOPLAY_INTENT", autoplayIntentPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DELETE_MENU:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pribenix.singgasong.photo.jattdiclip2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_MENU:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // For the current track of the playing playlist, playback seeks to 0 and the stored
            // progress is zeroed if the cache is bound; for other tracks only the stored progress
            // is zeroed, which needs the cache. The list is redrawn only when something was reset.
            case RESET_POSITION_MENU:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Both play entries play the chosen track.
            case PLAY_MENU:
            case PLAY_MENU_ALT:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Stop and pause act only on the current track of this playlist in the service; other
            // rows do nothing.
            case STOP_MENU:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio617918.this, audioService.getClass());
                    startService(stop);
                }
                break;
            case PAUSE_MENU:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, Audio617918.this, audioService.getClass());
                    startService(pause);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // True for every handled group, even when the action itself did nothing.
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * REQUEST_CODE_WRITE_SETTINGS is an activity result code; the other three identify the
     * ringtone kind and double as permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Context menu group ids; 1 to 4 and 6 are added in onItemContextMenu and 11 to 19 come from
     * AudioListAdapter.addCacheEntries, and onContextItemSelected switches on all of them.
     */
    private static final int TRACK_INFO_MENU = 6;
    private static final int SET_RINGTONE_MENU = 1;
    private static final int SET_NOTIFICATION_MENU = 2;
    private static final int SET_ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int DOWNLOAD_MENU = 12;
    private static final int DELETE_MENU = 19;
    private static final int PLAY_MENU = 14;
    private static final int PLAY_MENU_ALT = 15;
    private static final int STOP_MENU = 17;
    private static final int PAUSE_MENU = 16;
    private static final int RESET_POSITION_MENU = 18;
    private static final int DOWNLOAD_AND_PLAY_MENU = 11;

    /**
     * Tick action for the blinker: it flips the elapsed time label between visible and invisible,
     * and INVISIBLE keeps its space so the bar does not shift. It starts when playback of this
     * playlist pauses and stops through resetTitleBlink.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True while the track info dialog is open; saved with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * Progress request made before the options menu existed; saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * Background pass that brings each track's cache record in line with the cached files and the
     * player. The activity field must be set before execute; onPostExecute redraws the list only
     * when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio617918 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // NetworkChecker decides whether cached files may be read and whether queued
                // downloads may start.
                boolean cacheAllowed = NetworkChecker.canReadCache();
                boolean downloadAllowed = NetworkChecker.canDownload();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is used in place of the
                    // service item; the status updates below also require playlistIsCurrent.
                    AudioItem serviceItem = playlistIsCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int total = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // pass between tracks.
                    for (int index = 0; index < total; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String audioItemKey = audioItem.uri;
                            boolean trackIsSame = audioItem.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(audioItemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemKey);
                                // A flagged record loses its flag when its file is gone or cache
                                // reads are not allowed; an unflagged DOWNLOADED record is flagged
                                // when its file exists, else its state falls back to NONE.
                                if (cacheItem.flagged) {
                                    boolean trackCached = cacheAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!trackCached) {
                                        activity.audioCacheService.setFlagged(audioItemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean trackCached = cacheAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (trackCached) {
                                        activity.audioCacheService.setFlagged(audioItemKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are sent again when downloading is allowed; a
                                // record still marked PLAYING or STREAMING that is not the
                                // service's current track of this playlist becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsCurrent || !trackIsSame) {
                                        activity.audioCacheService.setStatus(audioItemKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state, and this counts as a change even when the
                            // record already had that state.
                            if (playlistIsCurrent && trackIsSame) {
                                if (activity.audioService.isPlaying()) {
                                    changed = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioItemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemKey, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.audioCacheService.setStatus(audioItemKey, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only completed downloads are checked
                    int total = activity.playlist.size();
                    // Same flag and DOWNLOADED rules as above; queued and playing states are left
                    // untouched.
                    for (int index = 0; index < total; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String audioItemKey = audioItem.uri;
                            if (activity.audioCacheService.hasItem(audioItemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemKey);
                                if (cacheItem.flagged) {
                                    boolean exists = cacheAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setFlagged(audioItemKey, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cacheAllowed && activity.cachedFileExists(cacheItem.fileName);
                                        if (exists) {
                                            activity.audioCacheService.setFlagged(audioItemKey, true);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(audioItemKey, CacheItem.CacheState.NONE);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread with the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
