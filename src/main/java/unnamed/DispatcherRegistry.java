/*
 * Keeps one static map from business id to dispatcher that every caller shares; lookup never
 * returns null but substitutes EmptyDispatcher.INSTANCE, and isEmptyDispatcher recognises both
 * null and that shared instance.
 */
package unnamed;

import com.taobao.monitor.impl.trace.IDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * 分发器注册表，提供静态的分发器注册表，获取分发器时，如果没有则返回一个空的分发器实例
 * 以免出现空指针异常
 * */
public class DispatcherRegistry {

    public static final Map<String, IDispatcher> dispatchers = new HashMap<>();

    public static void register(String businessId, IDispatcher dispatcher) {
        // Registering the same id again replaces the earlier dispatcher.
        dispatchers.put(businessId, dispatcher);
    }

    public static IDispatcher lookup(String businessId) {
        IDispatcher dispatcher = dispatchers.get(businessId);
        if (dispatcher == null) {
            return EmptyDispatcher.INSTANCE;
        }
        return dispatcher;
    }

    public static boolean isEmptyDispatcher(IDispatcher dispatcher) {
        return dispatcher == null || dispatcher == EmptyDispatcher.INSTANCE;
    }

}
