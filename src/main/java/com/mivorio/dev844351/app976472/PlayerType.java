/*
 * Lists the ways the player can get its audio; streaming is the only one.
 */
package com.mivorio.dev844351.app976472;

/**
 * How the player gets its audio. Intents carry the player type as the int extra PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
