// Stand-in for TLog's message sender (answers the log server's pull requests over ACCS).
// There is no log server here, so nothing is ever asked of it.
package com.taobao.android.tlog.message;

public class TLogMessage {
}
