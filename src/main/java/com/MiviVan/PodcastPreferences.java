/*
 * Reads the chosen player type from the app's default shared preferences, where it is stored under
 * player_type as a PlayerType name.
 */
package com.MiviVan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences
{
    private static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * The stored PlayerType by name; STREAM when none or an unknown one is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        // Comparing names instead of calling valueOf lets a missing or unknown name fall through
        // to STREAM instead of throwing.
        for (PlayerType type : PlayerType.values())
        {
            if (type.name().equals(name))
            {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
