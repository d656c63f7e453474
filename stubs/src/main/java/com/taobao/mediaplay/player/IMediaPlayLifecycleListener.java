// Stand-in for the Taobao media SDK's playback lifecycle callbacks.
package com.taobao.mediaplay.player;

import com.taobao.mediaplay.MediaPlayScreenType;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface IMediaPlayLifecycleListener {
    void onMediaStart();

    void onMediaPlay();

    void onMediaPause(boolean auto);

    void onMediaClose();

    void onMediaComplete();

    void onMediaError(IMediaPlayer mediaPlayer, int what, int extra);

    void onMediaInfo(IMediaPlayer mediaPlayer, long what, long extra, long ext, Object obj);

    void onMediaPrepared(IMediaPlayer mediaPlayer);

    void onMediaProgressChanged(int progress, int bufferPercentage, int duration);

    void onMediaSeekTo(int position);

    void onMediaScreenChanged(MediaPlayScreenType screenType);
}
