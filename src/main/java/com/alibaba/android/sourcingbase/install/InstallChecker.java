package com.alibaba.android.sourcingbase.install;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

/**
 * Checks that the installed package files (base APK and every split) are still present. A broken
 * install is handled by closing the page that asked.
 */
public class InstallChecker {
    private final InstallCheckContext mCheckContext;

    public InstallChecker(InstallCheckContext checkContext) {
        mCheckContext = checkContext;
    }

    public boolean isValidInstallation() {
        Context context = mCheckContext.getContext();
        if (context == null) {
            return true;
        }
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null || info.sourceDir == null || !new File(info.sourceDir).exists()) {
            return false;
        }
        if (info.splitSourceDirs != null) {
            for (String split : info.splitSourceDirs) {
                if (split == null || !new File(split).exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return true when the invalid install was handled (the asking activity is finished)
     */
    public boolean handleInvalidInstallation() {
        Context context = mCheckContext.getContext();
        if (context instanceof Activity) {
            ((Activity) context).finish();
            return true;
        }
        return false;
    }
}
