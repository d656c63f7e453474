/*
 * Media player lifecycle listener that keeps the media context and container frame layout it was
 * built with. Every callback, including the buffering, full-screen and release methods, has an
 * empty body. Registering it therefore has no effect beyond meeting the interface, and subclasses
 * can override only the events they need.
 */
package unnamed;

import android.widget.FrameLayout;

import com.taobao.mediaplay.MediaContext;
import com.taobao.mediaplay.MediaPlayScreenType;
import com.taobao.mediaplay.player.IMediaPlayLifecycleListener;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayerLifecycleListener implements IMediaPlayLifecycleListener {

    public MediaContext mediaContext;

    public FrameLayout container;

    public PlayerLifecycleListener(MediaContext mediaContext,FrameLayout container) {
        this.mediaContext = mediaContext;
        this.container = container;
    }

    @Override
    public void onMediaInfo(tv.danmaku.ijk.media.player.IMediaPlayer mp, long arg1, long arg2, long extra, Object obj) {

    }

    @Override
    public void onMediaSeekTo(int seekTo) {

    }

    @Override
    public void onMediaPrepared(tv.danmaku.ijk.media.player.IMediaPlayer mp) {

    }

    @Override
    public void onMediaScreenChanged(MediaPlayScreenType screenType) {

    }

    @Override
    public void onMediaProgressChanged(int currentPosition, int duration, int bufferPosition) {

    }

    @Override
    public void onMediaStart() {

    }

    @Override
    public void onMediaPlay() {

    }

    @Override
    public void onMediaComplete() {

    }

    @Override
    public void onMediaError(IMediaPlayer mp, int arg1, int arg2) {

    }

    @Override
    public void onMediaPause(boolean arg1) {

    }

    @Override
    public void onMediaClose() {

    }

    public void onBufferingChanged(boolean buffering) {

    }

    public void onFullScreenChanged(boolean fullScreen) {

    }

    public void release() {

    }
}
