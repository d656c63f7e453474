/*
 * Base activity that owns one DinamicXEngine for its lifetime. onCreateView sets the subclass
 * layout, creates and registers the engine, lets the subclass build its views, and then requests
 * the subclass's templates. Engine notifications go straight to onDXNotificationListener, and
 * engine events are reduced to two JSONObjects before they reach the public handleDXEvent.
 * onDestroy unregisters the listener and then calls W, so the engine is used only between those
 * two callbacks.
 */
package com.galnetra.android.dx;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.galnetra.android.part.AliBasePartActivity;
import com.alibaba.fastjson.JSONObject;
import com.taobao.android.dinamicx.DXEngineConfig;
import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.DinamicXEngine;
import com.taobao.android.dinamicx.expression.event.DXEvent;
import com.taobao.android.dinamicx.notification.IDXNotificationListener;
import com.taobao.android.dinamicx.template.download.DXTemplateItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.DXEventHandler;
import unnamed.DXTemplateModel;
import unnamed.TemplateBundle;

public abstract class BaseDXActivity extends AliBasePartActivity {

    /**
     * Key under which mDXEventHandler is registered with the engine; BaseDXFragment uses the same
     * value.
     */
    private static final long DX_EVENT_LINK = 35873943762L;

    protected DinamicXEngine mDXEngine;

    /**
     * 监听 DXEngine 通知
     */
    private final IDXNotificationListener mDXNotificationListener = this::onDXNotificationListener;

    /**
     * 监听 DXEngine Event 事件
     */
    private final DXEventHandler mDXEventHandler =
            new DXEventHandler() {
        @Override
        public void handleEvent(DXEvent event, Object[] args, @NonNull DXRuntimeContext context) {
            handleDXEvent(event, args, context);
        }
    };

    /**
     * Unregisters the same listener instance that initDXEngine registered; requires initDXEngine
     * to have run, because mDXEngine is not checked for null.
     */
    private void destroyDXEngine() {
        mDXEngine.J0(mDXNotificationListener);
        mDXEngine.W();
    }

    private void initDXEngine() {
        final DXEngineConfig dxEngineConfig =
                new DXEngineConfig.b(getDXBizType())
                        .E(2)
                        .x();
        mDXEngine = new DinamicXEngine(dxEngineConfig);
        mDXEngine.y0(mDXNotificationListener);
        mDXEngine.v0(DX_EVENT_LINK, mDXEventHandler);
    }

    /**
     * Builds one item per model from its version, name and url, keeps only the items for which u
     * returns null, and sends them to p in a single call. When no items are kept, p is not called;
     * getDXTemplateModelList must not return null.
     */
    public void fetchDXTemplate() {
        final List<DXTemplateModel> modelList = getDXTemplateModelList();
        final List<DXTemplateItem> dxTemplateItems = new ArrayList<>();
        for (DXTemplateModel model : modelList) {
            final DXTemplateItem dxTemplateItem = new DXTemplateItem();
            dxTemplateItem.b = (model.getVersion());
            dxTemplateItem.a = model.name;
            dxTemplateItem.c = model.url;
            if (mDXEngine.u(dxTemplateItem) == null) {
                dxTemplateItems.add(dxTemplateItem);
            }
        }
        if (!dxTemplateItems.isEmpty()) {
            mDXEngine.p(dxTemplateItems);
        }
    }

    public abstract String getDXBizType();

    /**
     * 监听 DXEngine 通知回调
     * @param bundle bundle
     */
    public abstract void onDXNotificationListener(TemplateBundle bundle);

    /**
     * 监听 DXEngine Event 事件
     * @param args args
     * @param context context
     */
    public void handleDXEvent(@NonNull JSONObject args, @NonNull JSONObject context) {}

    @NonNull
    public abstract List<DXTemplateModel> getDXTemplateModelList();


    /**
     * 获取布局resId
     * @return layoutRes
     */
    public abstract int getLayoutRes();

    public abstract void initView();

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        // The layout is set and the engine is created before initView, so subclasses can use both
        // their views and mDXEngine there; templates are requested last.
        setContentView(getLayoutRes());
        initDXEngine();
        initView();
        fetchDXTemplate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyDXEngine();
    }

    /**
     * The event object is ignored; only a first argument that is a JSONObject is forwarded, with
     * context.g() as the second argument. Null or empty args and a non-JSON first argument are
     * dropped.
     */
    private void handleDXEvent(DXEvent event, Object[] args, @NonNull DXRuntimeContext context) {
        if (null == args || args.length == 0) {
            return;
        }
        final Object arg0 = args[0];
        if (arg0 instanceof JSONObject) {
            handleDXEvent((JSONObject) arg0, context.g());
        }
    }
}
