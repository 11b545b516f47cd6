package com.pribenix.singgasong.photo.jattdiclip2;

import android.widget.Toast;

final class Audio617915_TrackInfoFailure implements Runnable {
    final Audio617915 this$0;

    Audio617915_TrackInfoFailure(Audio617915 mainactivity) {
        this.this$0 = mainactivity;
    }

    @Override
    public final void run() {
        // Ends the look-up and closes dialog 3 before reporting the failure; toast duration 1 is
        // Toast.LENGTH_LONG.
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
