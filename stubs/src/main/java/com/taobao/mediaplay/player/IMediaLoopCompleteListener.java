// Stand-in for the Taobao media SDK's loop-completion callback.
package com.taobao.mediaplay.player;

public interface IMediaLoopCompleteListener {
    void onLoopCompletion();
}
