// Stand-in for ijkplayer's monitored player (not served): adds play-time accounting, the first-render
// hook and the live core binding to the play clock.
package tv.danmaku.ijk.media.player;

import com.taobao.adapter.FirstRenderAdapter;

import java.util.HashMap;
import java.util.Map;

public class MonitorMediaPlayer extends AbstractMediaPlayer {

    /** When the user asked for the first frame (ms since boot), as the owner reports it. */
    public long mUserFirstRenderTime;
    private FirstRenderAdapter firstRenderAdapter;
    private Runnable coreLoseRunnable;
    private long totalPlayTime;
    private long segmentStart = -1;

    public void setFirstRenderAdapter(FirstRenderAdapter adapter) {
        firstRenderAdapter = adapter;
        if (adapter != null) {
            mUserFirstRenderTime = adapter.getStartTime();
        }
    }

    @Override
    public void startClock() {
        super.startClock();
        if (segmentStart < 0) segmentStart = getCurrentPosition();
    }

    @Override
    public void stopClock() {
        if (segmentStart >= 0) {
            totalPlayTime += Math.max(0, getCurrentPosition() - segmentStart);
            segmentStart = -1;
        }
        super.stopClock();
    }

    /** Milliseconds of media played so far. */
    public long getTotalPlayTime() {
        return totalPlayTime + (segmentStart >= 0 ? Math.max(0, getCurrentPosition() - segmentStart) : 0);
    }

    public void correctUserToFirstFrame(long userToFirstFrame) {
        mUserFirstRenderTime = userToFirstFrame;
    }

    public Map<String, String> getExtraInfo() {
        HashMap<String, String> map = new HashMap<>();
        map.put("totalPlayTime", String.valueOf(getTotalPlayTime()));
        map.put("duration", String.valueOf(getDuration()));
        return map;
    }

    /** Binds this player to a shared live core; the runnable runs if the core is taken away. */
    public void bindCorePlayer(Runnable onLose) {
        coreLoseRunnable = onLose;
    }

    public void unbindCorePlayer() {
        coreLoseRunnable = null;
    }
}
