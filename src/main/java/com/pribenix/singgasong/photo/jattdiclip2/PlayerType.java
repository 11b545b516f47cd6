/*
 * Lists the playback modes; the only mode is STREAM, whose name PodcastPreferences reads back.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

/**
 * How tracks are played; its ordinal travels as the PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
