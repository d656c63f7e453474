// Stand-in for the device evaluator SDK's scorer: one aspect of the device scored from its
// hardware record.
package com.ali.alihadeviceevaluator.old;

public interface CalScore {
    int getScore(HardWareInfo info);
}
