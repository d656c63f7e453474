/*
 * Both calls forward to Logger5, errors under the fixed tag "LogUtil".
 */
package unnamed;


public class LogUtil {
    public static void log(String tag, String msg) {
        Logger5.debug(tag, msg);
    }

    public static void e(String msg) {
        Logger5.error("LogUtil", msg);
    }
}
