/*
 * Posted to the UI thread when a track-info fetch fails: it drops the screen's metadataTask and
 * pendingTrack, removes dialog 3 and shows the unable_to_get_track_info toast.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.widget.Toast;

final class Audio617919_TrackInfoFailure implements Runnable {
    final Audio617919 screen;

    Audio617919_TrackInfoFailure(Audio617919 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        // Ends the look-up before dialog 3 is closed and the failure reported.
        this.screen.metadataTask = null;
        this.screen.pendingTrack = null;
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
