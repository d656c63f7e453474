/*
 * Holds launch-procedure properties in a static map until flushProperties runs, then forwards
 * them, and every later property, straight to the launcher procedure. Both methods lock the class,
 * so no property can be added between the flush loop and the flag change.
 */
package unnamed;

import com.taobao.monitor.ProcedureGlobal;

import java.util.HashMap;
import java.util.Map;

public class LauncherPropertyBuffer {

    public static final Map<String, Object> pendingProperties = new HashMap<>();
    public static boolean buffering = true;

    public static void recordEvent(String eventName) {
        ProcedureGlobal.instance().addEvent(eventName);
    }
    /** 注册启动过程参数: 放入缓冲或提交启动过程 */
    public static synchronized void addProperty(String key, Object value) {
        if (buffering) {
            pendingProperties.put(key, value);

        } else {
            AppLauncher.instance.getLauncherProcedure().addProperty(key, value);


        }
    }

    /** 结束缓冲: 之前的参数全部提交 */
    public static synchronized void flushProperties() {
        // Only the first flush does anything; later calls find buffering already false and return.
        if (buffering) {
            buffering = false;
            for (Map.Entry<String, Object> entry : pendingProperties.entrySet()) {
                AppLauncher.instance.getLauncherProcedure().addProperty(entry.getKey(), entry.getValue());
            }
            pendingProperties.clear();
        }
    }
}
