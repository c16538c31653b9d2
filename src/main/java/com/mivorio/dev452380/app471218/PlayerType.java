package com.mivorio.dev452380.app471218;

/**
 * How the screens play their tracks: STREAM, through the playback service, is the only player.
 */
public enum PlayerType
{
    STREAM
}
