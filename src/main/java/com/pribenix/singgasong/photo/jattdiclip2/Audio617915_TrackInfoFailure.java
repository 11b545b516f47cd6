/*
 * Runnable posted to the UI thread after a failed track-info look-up: it clears the screen's
 * pendingTask and pendingItem, removes the progress dialog and shows a long toast.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.widget.Toast;

final class Audio617915_TrackInfoFailure implements Runnable {
    final Audio617915 activity;

    Audio617915_TrackInfoFailure(Audio617915 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Ends the look-up and closes dialog 3 before reporting the failure.
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.removeDialog(Audio617915.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
