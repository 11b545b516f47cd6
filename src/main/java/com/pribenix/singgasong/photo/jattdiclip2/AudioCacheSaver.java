/*
 * Looks up the map registered under the FILENAME extra, and tries save only when one exists. A
 * missing map and a failed save both end in the single ERROR reply after the if. The return after
 * SAVED keeps the success case from also answering ERROR.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the cache-map file
 * of that name, then answers SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends CacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                save(filename, map);
                reply("SAVED", intent);
                return;
            } catch (IOException e) {
                // answered below
            }
        }
        reply("ERROR", intent);
    }
}
