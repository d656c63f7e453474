/*
 * Process-wide holder for the VirtualView runtime, created lazily as a single instance. init
 * builds one PageContext and ViewTree from the application context, routes error reports into
 * FreeBlockTracker, and registers memory and screen-width conditions. init must run before
 * loadTemplateString, because loading uses the view tree and the loaded-name set that init
 * creates. Templates arrive as Base64 text and are loaded at most once per module name, and
 * alreadyLoaded answers from that name set.
 */
package com.alibaba.intl.android.freeblock.engine.vv;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.intl.android.freeblock.engine.core.ICore;
import com.alibaba.intl.android.freeblock.monitor.FreeBlockTracker;
import com.tmall.wireless.vaf.virtualview.monitor.IMonitorAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import unnamed.EnvProcessorRegistry;
import unnamed.ErrorReporter;
import unnamed.MemoryCondition;
import unnamed.PageContext;
import unnamed.ScreenWidthCondition;
import unnamed.ViewTree;

public class VvCore implements ICore {
    private static VvCore sInstance;

    private PageContext mCoreVafContext;
    private ViewTree mCoreViewManager;

    private Set<String> mLoadedTemplates;

    private VvCore() {
    }

    public static VvCore getInstance() {
        if (sInstance == null) {
            sInstance = new VvCore();
        }
        return sInstance;
    }

    /**
     * Returns false before init, while the set does not exist yet.
     */
    public boolean alreadyLoaded(String name) {
        if (mLoadedTemplates != null) {
            return mLoadedTemplates.contains(name);
        }

        return false;
    }

    @Override
    public boolean support(String templateName) {
        // Every template name is accepted.
        return true;
    }

    @Override
    public void init(Context context) {
        mLoadedTemplates = new HashSet<>();

        Context applicationContext = context.getApplicationContext();

        mCoreVafContext = new PageContext(applicationContext, true);
        mCoreViewManager = mCoreVafContext.getViewTree();
        mCoreViewManager.init(applicationContext);

        ErrorReporter.getInstance().setMonitorAdapter(new IMonitorAdapter() {
            @Override
            public void monitor(String type, HashMap<String, String> reportInfo) {
                FreeBlockTracker.track(type, reportInfo);
            }
        });

        // Memory info is read once here, so the condition below returns this snapshot's lowMemory
        // flag and not a fresh reading. If the service is missing, the default MemoryInfo is used,
        // whose lowMemory is false.
        final ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }

        EnvProcessorRegistry.register("env_mem", new MemoryCondition() {
            @Override
            public boolean isLowFreeMemory() {
                return memoryInfo.lowMemory;
            }
        });

        EnvProcessorRegistry.register("env_sw", new ScreenWidthCondition() {
            @Override
            public int getScreenWidth() {
                // Read on each call, so it follows configuration changes.
                return applicationContext.getApplicationContext().getResources().getConfiguration().screenWidthDp;
            }
        });
    }

    @Override
    public void loadTemplateString(String moduleName, String templateStr) {
        if (TextUtils.isEmpty(templateStr) || alreadyLoaded(moduleName)) {
            return;
        }

        try {
            byte[] decoded = Base64.decode(templateStr, Base64.DEFAULT);
            int templateId = mCoreViewManager.loadTemplate(decoded);
            // A name is recorded only for a positive id, so a failed load can be retried under the
            // same name.
            if (templateId > 0) {
                mLoadedTemplates.add(moduleName);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportLoadFailure(moduleName, "bad_base-64");
        }
    }
}
