package com.alibaba.intl.android.container.init;

import com.alibaba.intl.android.container.base.BaseModulePlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the container's JS modules: a module name as the page calls it, mapped to the
 * plugin class that answers it. A later registration under the same name replaces the earlier.
 */
public class ContainerModules {

    private static final Map<String, Class<? extends BaseModulePlugin>> sModules = new HashMap<>();

    public static synchronized void registerModules(String moduleName, Class<? extends BaseModulePlugin> moduleClass) {
        if (moduleName == null || moduleClass == null) {
            return;
        }
        sModules.put(moduleName, moduleClass);
    }

    public static synchronized Class<? extends BaseModulePlugin> getModuleClass(String moduleName) {
        return sModules.get(moduleName);
    }
}
