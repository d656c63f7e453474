package android.alibaba.support.playback;

/**
 * Told once the recorded lifecycle callbacks of the startup activity have been played back.
 */
public interface ActivityLifecyclePlayBackListener {
    void playBackFinished();
}
