package com.alibaba.android.intl.device;

/**
 * Told when the device's remote level (0 high, 1 medium, 2 low, -1 unknown) or score changes.
 */
public interface LevelChangedListener {
    void onAIDCLevelChanged(int level, float score);
}
