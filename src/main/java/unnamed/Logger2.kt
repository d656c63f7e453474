/*
 * info and error forward to logInfo and logError; the other methods call android.util.Log directly
 * at the level their names give.
 */
package unnamed

import android.util.Log

/**
 * Tagged log lines to the Android log; the log/e forms take a format string and its arguments.
 */
object Logger2 {
    @JvmStatic
    fun logVerbose(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    @JvmStatic
    fun logDebug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun logInfo(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun logError(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun info(tag: String, msg: String) = logInfo(tag, msg)

    @JvmStatic
    fun error(tag: String, msg: String) = logError(tag, msg)

    @JvmStatic
    fun log(tag: String, format: String, vararg args: Any?) {
        // With no arguments the format is written as is, so a message holding a stray % is not
        // parsed. With arguments, String.format runs on the default locale.
        Log.i(tag, if (args.isEmpty()) format else String.format(format, *args))
    }

    @JvmStatic
    fun e(tag: String, format: String, vararg args: Any?) {
        Log.e(tag, if (args.isEmpty()) format else String.format(format, *args))
    }
}
