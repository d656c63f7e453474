// Stand-in for the Taobao media SDK's render view: it can be (re)bound to a player.
package com.taobao.mediaplay.player;

public interface IMediaRenderView {
    void setVideoSize(int videoWidth, int videoHeight);
}
