// Stand-in for the Taobao AV SDK's player recycler entry: the player a view currently holds.
package com.taobao.taobaoavsdk.recycle;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

public class MediaPlayerRecycler {
    public final String mToken;
    public AbstractMediaPlayer mMediaPlayer;

    public MediaPlayerRecycler(String token) {
        mToken = token;
    }
}
