// Stand-in for the media SDK's average play speed: the speeds of the marked segments weighted by
// their play time; segments still open count nothing; 1 when no time has been marked.
package com.alibaba.sdk.android.mediaplayer.utils;

import com.alibaba.sdk.android.mediaplayer.model.PlaySpeed;

import java.util.ArrayList;
import java.util.List;

public class AvgPlaySpeedUtil {
    private final List<PlaySpeed> segments = new ArrayList<>();

    public void markPlaySpeed(PlaySpeed playSpeed) {
        if (playSpeed != null) {
            segments.add(playSpeed);
        }
    }

    public float getAvgPlaySpeed() {
        double weighted = 0;
        long total = 0;
        for (PlaySpeed segment : segments) {
            long length = segment.getEndTime() - segment.getStartTime();
            if (segment.getEndTime() < 0 || length <= 0) {
                continue;
            }
            weighted += (double) length * segment.getPlaySpeed();
            total += length;
        }
        return total == 0 ? 1f : (float) (weighted / total);
    }
}
