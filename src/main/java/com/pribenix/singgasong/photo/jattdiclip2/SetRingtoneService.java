/*
 * Handles one request at a time on the IntentService worker thread. It reads the item, the asset
 * folder and the sound type from PREFIX-qualified extras, copies the audio to shared storage,
 * inserts a media store row and makes it the default sound. The outcome goes out as a local
 * broadcast. Any IOException or RuntimeException becomes an ERROR broadcast, so each request gets
 * exactly one answer.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (asset, local file or remote URL) into the shared Ringtones, Notifications or
 * Alarms folder, registers the copy with the media store and makes it the default sound of that
 * type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.pribenix.singgasong.photo.jattdiclip2.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;

        try {
            setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Could not set the sound", e);
            result = new Intent(PREFIX + "ERROR");
        }
        // Every category of an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT to get these answers.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders; any other type, TYPE_RINGTONE
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);

        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Names the copy after the uri's last path segment, so a uri ending in song.mp3 becomes
        // song.mp3 in that folder, replacing an earlier copy with the same name.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Assets open relative to the playlist folder when one is given; a uri with a scheme is
        // fetched through URL; a bare path is read as a local file.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : Uri.parse(item.uri).getScheme() != null ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension; the value is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Exactly one of the three flags is true, and it matches the folder chosen above, unless
        // the type is none of the three.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // A null uri means the media store did not add the row; it is treated as a failure so that
        // no default is set.
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
