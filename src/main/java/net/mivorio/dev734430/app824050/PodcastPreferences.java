/*
 * Gives the player type; it returns STREAM for every context without reading stored settings.
 */
package net.mivorio.dev734430.app824050;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
