/*
 * Reads the user's player type from the default shared preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
