package com.alibaba.intl.android.picture.loader.strategy;

import com.taobao.phenix.strategy.ModuleStrategy;
import com.taobao.phenix.strategy.ModuleStrategySupplier;

/**
 * image module related strategy: eg: message
 */
public class PhenixModuleStrategy implements ModuleStrategySupplier, ImageModuleStrategy<ModuleStrategy> {
    private ModuleStrategy mMessageStrategy = null;

    @Override
    public ModuleStrategy get(String module) {
        // Any module whose name starts with chat_message, including longer suffixed names, gets
        // the single shared message strategy. A null or other module gets null.
        if (module != null && module.startsWith("chat_message")) {
            if (mMessageStrategy == null) {
                // created lazily and shared by every chat message module
                mMessageStrategy = new ModuleStrategy("chat_message", 2, 17, 34, true, true);
            }
            return mMessageStrategy;
        }
        return null;
    }
}
