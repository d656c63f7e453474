package com.alibaba.hermes.im.util;

import android.media.MediaPlayer;

/**
 * Plays voice messages one at a time.
 */
public class AudioHelper {

    private static final AudioHelper INSTANCE = new AudioHelper();
    private MediaPlayer mPlayer;

    public static AudioHelper getInstance() {
        return INSTANCE;
    }

    /** Stops the voice message playing, if any. */
    public synchronized void stopPlay() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mPlayer.release();
            mPlayer = null;
        }
    }
}
