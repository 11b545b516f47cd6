/*
 * Runs on the UI thread after a failed stream-info fetch, posted by
 * Audio617921_StreamInfoListener: it clears owner.infoTask and owner.pendingTrackInfo, removes
 * dialog 3 and shows a long unable_to_get_track_info toast.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.widget.Toast;

final class Audio617921_TrackInfoFailure
        implements Runnable {
    final Audio617921 owner;


    Audio617921_TrackInfoFailure(Audio617921 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Ends the look-up before dialog 3 is removed.
        owner.infoTask = null;
        owner.pendingTrackInfo = null;
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
