/*
 * Reads the player type from a private SharedPreferences file, defaulting to STREAM; valueOf
 * throws IllegalArgumentException if a stored name matches no PlayerType constant.
 */
package com.elvabex.diamond;

import android.content.Context;

// The user's podcast settings.
public class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.elvabex.diamond.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        String type = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(type);
    }
}
