/*
 * Per-business VirtualView engine that puts templates into the shared VvCore and creates views
 * from JSON data. Template text comes from the template itself, from TemplateManager memory or
 * disk, or from a download whose callback loads and saves it. createView loads a missing template
 * first and then asks this engine's own PageContext to create the view. Event handlers are bridged
 * by four processors on the PageContext's action router under ids 0, 1, 4 and 6, each converting
 * VirtualView event data into FbEventData.
 */
package com.alibaba.intl.android.freeblock.engine.vv;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.intl.android.freeblock.FreeBlockCallback;
import com.alibaba.intl.android.freeblock.download.DownloadCallback;
import com.alibaba.intl.android.freeblock.engine.abs.IVvEngine;
import com.alibaba.intl.android.freeblock.event.EventHandler;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.intl.android.freeblock.model.FreeBlockTemplate;
import com.alibaba.intl.android.freeblock.model.FreeBlockView;
import com.alibaba.intl.android.freeblock.monitor.FreeBlockTracker;
import com.alibaba.intl.android.freeblock.template.TemplateManager;
import com.taobao.android.dinamicx.DXRootView;
import com.tmall.wireless.vaf.virtualview.core.ViewBase;
import com.tmall.wireless.vaf.virtualview.event.IEventProcessor;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ErrorReporter;
import unnamed.EventData;
import unnamed.PageContext;

public class VvEngine implements IVvEngine {
    private TemplateManager mTemplateManager;
    private PageContext mVafContext;
    private String mBizModule;

    private IEventProcessor mClickProcessor;
    private IEventProcessor mExposureProcessor;
    private IEventProcessor mLongClickProcessor;
    private IEventProcessor mTimerProcessor;

    /**
     * 下载回调
     */
    private DownloadCallback mDownloadCallback = new DownloadCallback() {
        @Override
        public void onFinished(FreeBlockTemplate template) {
            // A downloaded template is loaded into VvCore before it is saved through
            // TemplateManager.
            loadTemplate(template);
            mTemplateManager.saveTemplate(template);
        }

        @Override
        public void onFailed(FreeBlockTemplate template) {
            // Download failures are tracked with an empty reason.
            if (template != null) {
                FreeBlockTracker.trackDownloadFailed(template.name, "");
            }
        }
    };

    /**
     * Images go through the shared VvImageLoaderAdapter. An Activity context is also passed to the
     * PageContext, while other contexts are not.
     */
    public VvEngine(Context context, String biz) {
        mBizModule = biz;
        mVafContext = new PageContext(context.getApplicationContext());
        VvImageLoaderAdapter vvImageLoaderAdapter = VvImageLoaderAdapter.getInstance(context.getApplicationContext());
        mVafContext.setImageLoaderAdapter(vvImageLoaderAdapter);

        if (context instanceof Activity) {
            mVafContext.setActivity((Activity) context);
        }

        mTemplateManager = TemplateManager.getInstance(context.getApplicationContext());
    }

    /**
     * Prefers text already on the template and falls back to TemplateManager's memory copy,
     * returning null for a null or invalid template.
     */
    private String getTemplateBin(FreeBlockTemplate template) {
        String ret = null;

        if (template == null || !template.checkValid()) {
            return ret;
        }

        if (TextUtils.isEmpty(template.templateBin)) {
            ret = mTemplateManager.getTemplateBinFromMem(template.name);
        } else {
            ret = template.templateBin;
        }

        return ret;
    }

    @Override
    public boolean alreadyLoaded(FreeBlockTemplate block) {
        // Loaded state is kept by name in the VvCore singleton, so it is shared by every VvEngine
        // instance.
        return block != null && block.checkValid() && VvCore.getInstance().alreadyLoaded(block.name);
    }

    @Override
    public void downloadTemplates(List<FreeBlockTemplate> blocks) {
        // Each valid template is resolved in order: its own text, then the disk copy, then a
        // download. Only the first path saves right away; the disk path just loads, and the
        // download path loads and saves in mDownloadCallback.
        for (FreeBlockTemplate template : blocks) {
            if (template == null || !template.checkValid()) {
                continue;
            }

            if (template.hasTemplateBin()) {
                loadTemplate(template);
                mTemplateManager.saveTemplate(template);
                continue;
            }

            String templateBinFromDisk = mTemplateManager.getTemplateBinFromDisk(template.name);
            if (!TextUtils.isEmpty(templateBinFromDisk)) {
                // Setting the text on this object lets later calls on it, such as createView, use
                // it without another lookup.
                template.templateBin = templateBinFromDisk;
                loadTemplate(template);
                continue;
            }

            // 下载模板文件
            mTemplateManager.downloadTemplate(template, mDownloadCallback);
        }
    }

    @Override
    public void loadTemplate(FreeBlockTemplate template) {
        // Templates without text are skipped, and VvCore also skips names it has already loaded.
        if (!template.checkValid() || TextUtils.isEmpty(template.templateBin)) {
            return;
        }

        VvCore.getInstance().loadTemplateString(template.name, template.templateBin);
    }

    @Override
    public void destroy() {
        mVafContext.release();
    }

    @Override
    public String getEngineName() {
        // Example: biz "home" gives "VirtualViewhome", with no separator.
        return "VirtualView" + mBizModule;
    }

    @Override
    public View createView(final Context context, final FreeBlockTemplate template, String data,
                           final int widthSpec, final int heightSpec) {
        // Returns null for an invalid template, missing template text, empty data or a failed
        // creation.
        View view = null;

        if (template == null || !template.checkValid()) {
            return view;
        }

        // Only the template itself and the memory copy are consulted here, not disk, and text
        // missing from both is reported as bin_not_found.
        if (!alreadyLoaded(template)) {
            String templateBin = getTemplateBin(template);
            if (TextUtils.isEmpty(templateBin)) {
                FreeBlockTracker.trackCreateViewFailed(template.name, "bin_not_found");
                return view;
            }

            template.templateBin = templateBin;
            loadTemplate(template);
        }

        // Data must be a JSON object string, and a parse error ends in the createView_exception
        // report.
        if (TextUtils.isEmpty(data)) {
            return view;
        }

        try {
            JSONObject jsonObjectData = new JSONObject(data);

            view = mVafContext.getViewCreator().create(template.name, jsonObjectData);
            // A null view from the creator is reported as container_null and returned as null.
            if (view == null) {
                ErrorReporter.getInstance().reportFailure(template.name, "container_null");
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().reportFailure(template.name, "createView_exception");
        }

        return view;
    }

    @Override
    public void asyncCreateView(Context context, FreeBlockTemplate template, final String data, final int widthSpec, final int heightSpec, final FreeBlockCallback callback) {
        final Context appContext = context;

        // The view is built inside TemplateManager's callback. callback.onSuccess runs only when a
        // view results, so a failed creation produces no callback at all.
        mTemplateManager.asyncLoadTemplate(template, template1 -> {
            loadTemplate(template1);
            View view = createView(appContext, template1, data, widthSpec, heightSpec);
            if (view != null) {
                FreeBlockView blockView = new FreeBlockView();
                blockView.view = view;
                if (null != callback) {
                    callback.onSuccess(template1.name, blockView);
                }
            }
        });
    }

    @Override
    public void refreshView(Context context, FreeBlockTemplate blockTemplate, DXRootView rootView, String jsonData, int widthSpec, int heightSpec) {

    }

    @Override
    public void registerEventHandler(EventHandler handler) {
        // Each call builds four new processors and overwrites the fields, so
        // unregisterEventHandler can remove only the latest set.
        if (handler == null) {
            return;
        }

        mClickProcessor = eventData -> {
            FbEventData eventDataWrapper = convert(eventData);
            handler.onViewClicked(eventDataWrapper);
            return true;
        };

        mExposureProcessor = eventData -> {
            FbEventData eventDataWrapper = convert(eventData);
            handler.onViewAttached(eventDataWrapper);
            return true;
        };

        mLongClickProcessor = eventData -> {
            FbEventData eventDataWrapper = convert(eventData);
            handler.onViewLongClicked(eventDataWrapper);
            return true;
        };

        mTimerProcessor = eventData -> {
            FbEventData eventDataWrapper = convert(eventData);
            handler.onTimerEnd(eventDataWrapper);
            return true;
        };

        registerClickListener(mClickProcessor);
        registerExpoListener(mExposureProcessor);
        registerLongClickListener(mLongClickProcessor);
        registerTimerListener(mTimerProcessor);
    }

    @Override
    public void unregisterEventHandler() {
        // Ids here must match the register helpers below (0 click, 1 exposure, 4 long click, 6
        // timer), or a processor would stay attached.
        if (mExposureProcessor != null) {
            mVafContext.getActionRouter().removeListener(1, mExposureProcessor);
            mExposureProcessor = null;
        }

        if (mClickProcessor != null) {
            mVafContext.getActionRouter().removeListener(0, mClickProcessor);
            mClickProcessor = null;
        }

        if (mLongClickProcessor != null) {
            mVafContext.getActionRouter().removeListener(4, mLongClickProcessor);
            mLongClickProcessor = null;
        }

        if (mTimerProcessor != null) {
            mVafContext.getActionRouter().removeListener(6, mTimerProcessor);
            mTimerProcessor = null;
        }
    }

    private void registerClickListener(IEventProcessor proc) {
        mVafContext.getActionRouter().addListener(0, proc);
    }

    private void registerExpoListener(IEventProcessor proc) {
        mVafContext.getActionRouter().addListener(1, proc);
    }

    private void registerLongClickListener(IEventProcessor proc) {
        mVafContext.getActionRouter().addListener(4, proc);
    }

    private void registerTimerListener(IEventProcessor proc) {
        mVafContext.getActionRouter().addListener(6, proc);
    }

    /**
     * Fills FbEventData step by step and returns at the first null, leaving later fields unset.
     * Example: an event with a view but no viewBase carries only the view.
     */
    private FbEventData convert(EventData virtualEventData) {
        FbEventData fbEventData = new FbEventData();

        if (virtualEventData == null) {
            return fbEventData;
        }

        fbEventData.view = virtualEventData.view;

        ViewBase viewBase = virtualEventData.viewBase;
        if (viewBase == null) {
            return fbEventData;
        }

        fbEventData.action = viewBase.p();

        Object extraObject = viewBase.W();
        if (extraObject == null) {
            return fbEventData;
        }

        // With a Map extra, the view name comes from viewBase.X("name") and the map becomes
        // extraInfo, while a String extra is itself the view name.
        if (extraObject instanceof Map) {
            // If the name value is not a String, the cast throws and is swallowed, so neither
            // viewName nor extraInfo is set.
            try {
                fbEventData.viewName = (String) viewBase.X("name");
                fbEventData.extraInfo = (Map) extraObject;
            } catch (Exception e) {
            }
        } else if (extraObject instanceof String) {
            fbEventData.viewName = (String) extraObject;
        }

        return fbEventData;
    }
}
