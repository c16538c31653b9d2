package com.mivorio.dev452380.app471218;

import android.content.Context;

/**
 * The screens' playback settings.
 */
public class PodcastPreferences
{
    /** @return the player the screens use; STREAM is the only one */
    public static PlayerType getPlayerType(Context context)
    {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
