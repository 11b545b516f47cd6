/*
 * Handles one finished download: it takes the newest copy of the named cache map, marks the key's
 * record as downloaded at the given path and writes the map back to the same file. The registered
 * map is tried first, then the file, then a new empty map of default capacity, so a first download
 * works when no file exists yet. Any other IOException from loading or saving answers ERROR.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache-map file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, then answers SAVED, ERROR or
 * CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends CacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.KEY");
        String path = intent.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.PATH");
        try {
            // The map registered for the file is the newest; else the file itself, if any.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = load(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setPath stores a bare name when path lies in the cache directory. Each of the three
            // setters may add the record and reports its own change to the map's statusListener,
            // if it has one.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            save(filename, map);
            reply("SAVED", intent);
        } catch (IOException e) {
            reply("ERROR", intent);
        }
    }
}
