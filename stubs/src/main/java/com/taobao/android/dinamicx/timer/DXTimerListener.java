package com.taobao.android.dinamicx.timer;

/**
 * Stand-in for DinamicX's timer listener type: the app only keeps one in a timer entry
 * (unnamed.TimerEntry) and calls nothing on it.
 */
public interface DXTimerListener {
}
