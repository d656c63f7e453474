/*
 * Builds a DinamicX configuration from image, monitor, downloader and dark-mode implementations
 * and passes it with the application to the engine. It then initializes FreeBlock on the same
 * application during the asynchronous business startup flow.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.app.Application;
import android.content.Context;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;
import android.os.Build;
import android.view.View;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.intl.android.freeblock.FreeBlock;
import com.alibaba.intl.android.freeblock.engine.dinamic.impl.DxImageViewImpl;
import com.alibaba.intl.android.freeblock.engine.dinamic.impl.DxMixDownloaderImpl;
import com.alibaba.intl.android.freeblock.engine.dinamic.impl.DxMonitorImpl;
import com.taobao.android.dinamicx.DinamicXEngine;
import com.taobao.android.dinamicx.IDXDarkModeInterface;

import unnamed.ColorHelper;
import unnamed.ThemeUtils;
import unnamed.DinamicXInitConfig;

@StartupTask(
        name = "FreeBlockInitAsyncTask",
        taskFlow = StartupTaskFlowEnum.BUSINESS_ASYNC,
        processMode = 15,
        crashWhenException = false
)
public class FreeBlockInitAsyncTask extends Task {


    @Override
    public void run() {
        // The same application instance from SourcingBase goes to both the engine and FreeBlock,
        // so it must be available when this async task runs.
        Application app = SourcingBase.getInstance().getApplicationContext();
        DinamicXInitConfig.Builder builder = new DinamicXInitConfig.Builder();
        // Every builder setting must be applied before builder.build() is handed to DinamicXEngine.R,
        // and FreeBlock.init runs only after that call.
        builder.withWebImageInterface(new DxImageViewImpl()).withMonitor(new DxMonitorImpl()).withDownloader(new DxMixDownloaderImpl())
                .L(true).withDarkModeInterface(new IDXDarkModeInterface() {
            @Override
            public boolean isDark(Context context) {
                // Dark mode is decided by the app theme through ThemeUtils, not by the Context
                // passed in.
                return ThemeUtils.isDarkMode();
            }

            @Override
            public int switchDarkModeColor(int color, int darkColor) {
                // The result depends only on darkColor, passed through ColorHelper.adaptColor; the
                // color argument is not read.
                return ColorHelper.adaptColor(darkColor);
            }

            /** 防止 Android Q 及以上版本对View进行强制暗黑模式 */
            @Override
            public void disableForceDark(View view) {
                // setForceDarkAllowed exists from API 29 (Q), so older devices skip the call and
                // keep their default behaviour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    view.setForceDarkAllowed(false);
                }
            }
        });
        DinamicXEngine.R(app, builder.build());

        FreeBlock.init(app);
    }

}
