/*
 * Forwards each java.util.logging record to Logger.log with its logger name, a priority from
 * AndroidLogLevelMapper, message and throwable; close and flush do nothing.
 */
package unnamed

import java.util.logging.Handler
import java.util.logging.LogRecord

object LoggerBridgeHandler : Handler() {
    override fun close() = Unit

    override fun flush() = Unit

    override fun publish(record: LogRecord) {
        // record.message is the raw text, so any record parameters stay unsubstituted.
        Logger.log(
            record.loggerName,
            AndroidLogLevelMapper.toAndroidPriority(record),
            record.message,
            record.thrown
        )
    }
}
