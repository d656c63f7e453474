// Stand-in for the Taobao media SDK's play context: the play token, scenario, tracking and custom
// parameters, and an outside surface to render into.
package com.taobao.mediaplay;

import android.content.Context;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

public class MediaContext {
    public final Context mContext;
    public String mPlayToken;
    /** 0 = live, 1 = playback of a live, 2 = on-demand video. */
    public int mScenarioType = 2;
    public MediaPlayControlContext mMediaPlayContext;
    private final HashMap<String, String> utParams = new HashMap<>();
    private final HashMap<String, String> customParams = new HashMap<>();
    private boolean needCommitUserToFirstFrame;
    private Surface surface;
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    public MediaContext(Context context) {
        mContext = context;
    }

    public void addUtParams(Map<String, String> params) {
        if (params != null) utParams.putAll(params);
    }

    public HashMap<String, String> getUTParams() {
        return utParams;
    }

    public void addCustomParam(Map<String, String> params) {
        if (params != null) customParams.putAll(params);
    }

    public void setNeedCommitUserToFirstFrame(boolean need) {
        needCommitUserToFirstFrame = need;
    }

    public void setSurface(Surface surface) { this.surface = surface; }

    public Surface getSurface() { return surface; }

    public void setSurfaceWidth(int width) { surfaceWidth = width; }

    public void setSurfaceHeight(int height) { surfaceHeight = height; }

    /** Whether the live stream was warmed up (never here). */
    public boolean getWarmupFlag() {
        return false;
    }
}
