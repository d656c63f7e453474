// Stand-in for the TLog SDK's log level (the lowest level a log file keeps).
package com.taobao.tao.log;

public enum LogLevel {
    V, D, I, W, E
}
