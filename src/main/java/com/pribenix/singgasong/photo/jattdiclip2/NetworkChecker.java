/*
 * Static checks that combine connectivity from ConnectivityManager with the external storage
 * state; each answer holds only for the moment of the call.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the storage holding the audio cache can be used now.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    public static boolean isNetworkAvailable() {
        // Uses the application context, so no Activity is needed; a missing service counts as no
        // network.
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The cached copies live on external storage (AudioCacheMap.getDirectory), readable when it is
     * mounted, even read-only.
     */
    public static boolean canReadCache() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * A download needs the network and writable storage for the copy.
     */
    public static boolean canDownload() {
        // Only MEDIA_MOUNTED counts here, because a read-only mount cannot take a new copy.
        return isNetworkAvailable()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
