/*
 * Loads the map named by the FILENAME extra and passes it to AudioCacheService.putCacheMap only if
 * loading succeeded. A missing file is answered with FILE_NOT_FOUND, apart from other
 * IOExceptions, which are answered with ERROR.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache-map file named by FILENAME and registers the map read under that name
 * (AudioCacheService.putCacheMap), then answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends CacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        try {
            AudioCacheService.putCacheMap(filename, load(filename));
            reply("LOADED", intent);
        } catch (FileNotFoundException e) {
            reply("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            reply("ERROR", intent);
        }
    }
}
