/*
 * Keeps a name-to-class map: register stores a non-null class under a non-empty name and replaces
 * any earlier entry, get returns null for unknown names, and unregister needs a non-null class but
 * removes by name alone.
 */
package unnamed;

import java.util.HashMap;

/**
 * 按名称管理类的注册
 */
public class ClassRegistry {

    public static final String TAG = "CompactNativeManager_TMTEST";

    public HashMap<String, Class<?>> classes;

    public ClassRegistry() {
        classes = new HashMap<String, Class<?>>();
    }

    public Class<?> get(String name) {
        return classes.get(name);
    }

    public void register(String name, Class<?> clazz) {
        if (clazz != null) {
            if (!android.text.TextUtils.isEmpty(name)){

                classes.put(name, clazz);
            }
        }
    }

    public void unregister(String name, Class<?> clazz) {
        if (clazz != null) {
            if (!android.text.TextUtils.isEmpty(name)) {
                classes.remove(name);
            }
        }
    }

}
