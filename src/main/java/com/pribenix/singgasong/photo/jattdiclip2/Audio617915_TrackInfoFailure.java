package com.pribenix.singgasong.photo.jattdiclip2;

import android.widget.Toast;

final class Audio617915_TrackInfoFailure implements Runnable {
    final Audio617915 activity;

    Audio617915_TrackInfoFailure(Audio617915 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Ends the look-up and closes dialog 3 before reporting the failure; toast duration 1 is
        // Toast.LENGTH_LONG.
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
