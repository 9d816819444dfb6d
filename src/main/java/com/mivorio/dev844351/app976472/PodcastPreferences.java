/*
 * Reads the player type stored in the app's default shared preferences and falls back to
 * streaming.
 */
package com.mivorio.dev844351.app976472;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    /**
     * The preference holds the enum constant's name, not its ordinal.
     */
    static final String KEY_PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    /**
     * The stored player type (by name); STREAM when none, or an unknown one, is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Compares names instead of calling valueOf, so an unknown stored name gives STREAM rather
        // than an exception.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
