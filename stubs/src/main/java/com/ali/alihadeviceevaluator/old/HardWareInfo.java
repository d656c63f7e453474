// Stand-in for the device evaluator SDK's hardware record. The fields keep the short names the
// project's scorers read: k and l the screen size in pixels, m the display density.
package com.ali.alihadeviceevaluator.old;

public class HardWareInfo {
    public int k;
    public int l;
    public float m;
}
