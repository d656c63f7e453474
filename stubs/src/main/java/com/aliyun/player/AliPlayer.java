// Stand-in for the Aliyun player engine (not served): a player instance with no native renderer.
// It is created and released; playing is not rebuilt.
package com.aliyun.player;

import android.content.Context;

public class AliPlayer {

    private final Context context;
    private boolean released;

    AliPlayer(Context context) {
        this.context = context;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
