/*
 * Plain mutable holder pairing a DXTimerListener with its delay, period and repeat count.
 */
package unnamed;

import com.taobao.android.dinamicx.timer.DXTimerListener;

public class TimerEntry {
    public DXTimerListener listener;
    public long delayMillis;
    public long periodMillis;
    public int repeatCount;
}
