/*
 * Holds pending render requests keyed by template name and completes them when DinamicX sends a
 * notification with template items. registerViewCallback stores the context, data and measure
 * specs. onNotificationListener matches each item against that map, renders with the engine,
 * passes the view to the FreeBlockCallback and drops the entry. Only one task is kept per name, so
 * a later registration for the same name replaces the earlier one. onDestroy empties and nulls the
 * map, after which notifications are ignored.
 */
package com.alibaba.intl.android.freeblock.engine.dinamic.impl;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.freeblock.FreeBlockCallback;
import com.alibaba.intl.android.freeblock.model.FreeBlockView;
import com.taobao.android.dinamicx.DXRenderOptions;
import com.taobao.android.dinamicx.DXRootView;
import com.taobao.android.dinamicx.DinamicXEngine;
import com.taobao.android.dinamicx.notification.IDXNotificationListener;
import com.taobao.android.dinamicx.template.download.DXTemplateItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import unnamed.RenderResult;
import unnamed.TemplateBundle;

/**
 * 用来接收模板下载的回调，完成dxView的渲染
 */
public class DxViewCallbackCenter implements IDXNotificationListener {
    private DinamicXEngine mDinamicXEngine;
    /**
     * Keyed by item.c() of the registered template, which is the same key notifications are looked
     * up by.
     */
    private HashMap<String, DxRenderTask> mTemplateRenderTaskList = new HashMap<>();

    public DxViewCallbackCenter(DinamicXEngine engine) {
        mDinamicXEngine = engine;
    }

    public void onDestroy() {
        if (mTemplateRenderTaskList != null) {
            mTemplateRenderTaskList.clear();
            mTemplateRenderTaskList = null;
        }
    }

    @Override
    public void onNotificationListener(TemplateBundle templates) {
        // Null map means onDestroy has run.
        if (mTemplateRenderTaskList == null) {
            return;
        }
        if (templates == null || templates.templateItems == null) {
            return;
        }

        List<DXTemplateItem> templateItems = templates.templateItems;
        for (DXTemplateItem item : templateItems) {
            String templateName = item.c();
            DxRenderTask task = mTemplateRenderTaskList.get(templateName);

            // Items with no pending task are skipped.
            if (task != null) {
                DXTemplateItem latestItem = mDinamicXEngine.u(item);

                // When the engine returns null here, nothing is rendered or called back, yet the
                // task is still removed below, so its callback never fires.
                if (latestItem != null) {
                    RenderResult result = mDinamicXEngine.o(
                            task.context,
                            latestItem);
                    // The stored JSON string is parsed back into an object for rendering, with the
                    // stored width and height specs as render options.
                    mDinamicXEngine.D0(task.context, (DXRootView) result.view, latestItem, JSON.parseObject(task.data), -1
                            , new DXRenderOptions.b().u(task.widthSpec).m(task.heightSpec).k());

                    if (task.callback != null) {
                        FreeBlockView freeBlockView = new FreeBlockView();
                        freeBlockView.view = (View) result.view;
                        task.callback.onSuccess(latestItem.a, freeBlockView);
                    }
                }

                // Removal happens whether or not rendering ran, so each task is handled by at most
                // one notification.
                mTemplateRenderTaskList.remove(templateName);
            }
        }
    }

    public void registerViewCallback(
            Context context,
            DXTemplateItem templateItem,
            JSONObject jsonObjectData,
            int widthSpec,
            int heightSpec,
            FreeBlockCallback callback) {
        DxRenderTask renderTask = new DxRenderTask();
        renderTask.context = context;
        renderTask.identifier = templateItem.c();
        renderTask.callback = callback;
        // Data is kept both as a JSON string and as the original object, and a null object gives a
        // null string.
        final String data = jsonObjectData != null ? jsonObjectData.toJSONString() : null;
        renderTask.data = data;
        renderTask.jsonObjectData = jsonObjectData;
        renderTask.widthSpec = widthSpec;
        renderTask.heightSpec = heightSpec;

        mTemplateRenderTaskList.put(templateItem.c(), renderTask);
    }

    public class DxRenderTask implements Serializable {
        String identifier;
        FreeBlockCallback callback;
        Context context;

        @Deprecated
        String data;
        int widthSpec;
        int heightSpec;

        JSONObject jsonObjectData;
    }
}
