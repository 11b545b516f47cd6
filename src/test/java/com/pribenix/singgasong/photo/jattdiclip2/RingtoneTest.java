/*
 * Runs for each screen and picks the first row's context menu entries by group id: 1 ringtone, 2
 * notification sound, 3 alarm sound, 4 share. setUp registers MediaProvider under the media store
 * authority, mounts external storage, sets a GSM phone type and grants storage write, then starts
 * the screen. A set sound is checked through the system default uri: MediaProvider must return the
 * copy's file path and an audio MIME type, and the copy's bytes must equal the bundled asset's.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The row context menu's ringtone, notification sound, alarm sound and share entries, on each
 * screen, through SetRingtoneService and the system's settings.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private Activity activity;

    @ParameterizedRobolectricTestRunner.Parameters
    public static List<Object[]> screens() {
        return Screens.ALL;
    }

    public RingtoneTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        services = new Services();
        // Registered under MediaStore.AUTHORITY, so media store inserts and queries made through
        // the content resolver reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(screen).setup().get();
        services.deliver();
    }

    /** Picks a context menu entry of the first row, as onItemContextMenu adds it. */
    private void select(int group) throws Exception {
        // The group id alone chooses the entry; every test uses the first row.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        services.deliver();
    }

    private AudioItem firstTrack() {
        // Read from the playlist the AudioService holds, so a test that edits this item changes
        // what the screen acts on.
        return services.get(AudioService.class).getPlaylist().getItem(0);
    }

    /** The default sound of the type is a media-store audio entry for a full copy of the track in the folder. */
    private void assertDefaultIsCopy(int type, String folder) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The expected copy is in the type's public folder, named by the track's uri.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), firstTrack().uri);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            // Column 0 is the only column MediaProvider returns: the DATA path.
            assertEquals(copy.getPath(), row.getString(0));
        }
        assertTrue(app.getContentResolver().getType(uri).startsWith("audio/"));
        // The asset path is the playlist's folder, a slash, then the track's uri.
        String asset = services.get(AudioService.class).getPlaylist().folder + "/" + firstTrack().uri;
        try (InputStream track = app.getAssets().open(asset)) {
            // Byte-for-byte equality is what makes the copy full rather than partial.
            assertArrayEquals(track.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void setsEachTypeAsDefault() throws Exception {
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // k = 0, 1, 2 selects groups 1, 2, 3, each paired with its folder and sound type.
        for (int k = 0; k < 3; k++) {
            select(k + 1);
            assertDefaultIsCopy(types[k], folders[k]);
        }
    }

    @Test
    public void newUserGrantsSettingsAndStorageThenTheSoundIsSet() throws Exception {
        // The write-settings grant is the app op that the system's settings screen switches.
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED withholds the write-settings op and storage is denied too, so choosing
        // ringtone cannot proceed at once.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the screen act on the dialog's positive click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package only.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The op is allowed first, so the screen sees the grant when RESULT_OK arrives, and it
        // then asks for storage with request code 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        // The permission is granted in the shadow and the callback is called by hand, so both the
        // check and the callback see a grant.
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        services.deliver();
        assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        // Edits the live item itself, turning it into a stream; group 2 asks for the notification
        // sound.
        firstTrack().type = AudioItem.Type.STREAM;
        firstTrack().uri = "http://127.0.0.1:8000/live";
        select(2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // No default notification sound is written when the track is refused.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheTrackTitle() throws Exception {
        // Group 4 is share; it starts a send intent rather than a sound service.
        select(4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(firstTrack().title));
    }

    /**
     * The system's media store, as far as setting a sound uses it: a row per file inserted, its
     * file path and MIME type read back by its uri.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row ids start at 1, so id i is stored at index i - 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert gets id 1; the uri is the given table uri with that id appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the uri's id back to its stored values; an id past the list's end throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            // A single-column cursor, so callers read the path at column 0.
            cursor.addRow(new Object[] {rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA)});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // update and delete change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
