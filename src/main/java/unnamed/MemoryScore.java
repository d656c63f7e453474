/*
 * Maps the memoryMB field to a device score by fixed thresholds, so memoryMB must be set before
 * getScore is called.
 */
package unnamed;

import com.ali.alihadeviceevaluator.old.CalScore;
import com.ali.alihadeviceevaluator.old.HardWareInfo;

public class MemoryScore implements CalScore {

    public long memoryMB = 0;

    @Override
    public int getScore(HardWareInfo hardWareInfo) {
        if (memoryMB >= 6 * 1024) {
            return 10;
        }
        if (memoryMB >= 4 * 1024) {
            return 9;
        }
        if (memoryMB >= 3 * 1024) {
            return 7;
        }
        if (memoryMB >= 2 * 1024) {
            return 5;
        }
        if (memoryMB >= 1 * 1024) {
            return 3;
        }
        // Example: 3500 MB fails the 4096 test and passes 3072, scoring 7; 600 MB scores 1, and a
        // negative value falls through to 8.
        if (memoryMB >= 0.5 * 1024) {
            return 1;
        }
        // 0 means the memory size was never read, which keeps the middle score 8.
        return memoryMB > 0 ? 1 : 8;
    }
}
