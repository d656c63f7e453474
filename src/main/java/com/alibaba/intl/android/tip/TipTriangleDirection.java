package com.alibaba.intl.android.tip;

/**
 * Where the tip's arrow sits; the order matches the DPLTriangleView_triangleDirection values (UP = 0 ... RIGHT_DOWN = 7).
 */
public enum TipTriangleDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    LEFT_UP,
    LEFT_DOWN,
    RIGHT_UP,
    RIGHT_DOWN
}
