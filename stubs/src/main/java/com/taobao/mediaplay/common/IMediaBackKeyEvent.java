// Stand-in for the maker's media-play SDK: the listener a player view registers to hear the back key.
package com.taobao.mediaplay.common;

import android.view.KeyEvent;

public interface IMediaBackKeyEvent {

    /** True when the listener used the key (e.g. left full screen). */
    boolean onBackKeyDown(KeyEvent event);
}
