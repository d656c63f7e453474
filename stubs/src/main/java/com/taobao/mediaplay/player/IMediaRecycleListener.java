// Stand-in for the Taobao media SDK's player-recycle callback (the shared player was taken back) and
// the token its holder is known by.
package com.taobao.mediaplay.player;

public interface IMediaRecycleListener {
    void onMediaRecycled();

    String getToken();
}
