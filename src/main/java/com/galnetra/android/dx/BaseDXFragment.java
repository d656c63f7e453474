/*
 * Base fragment that owns one DinamicXEngine: the engine is created and registered in onCreate and
 * released in onDestroy, while initView and the template request run in onViewCreated. A
 * fragment's view can be recreated while the fragment lives, so one engine can serve several
 * views, and fetchDXTemplate runs again for each new view. Notifications go to
 * onDXNotificationListener, and events are reduced to two JSONObjects before reaching the public
 * handleDXEvent.
 */
package com.galnetra.android.dx;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.part.AliBasePartFragment;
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

public abstract class BaseDXFragment extends AliBasePartFragment {

    /**
     * Key used to register mDXEventHandler with the engine; it matches the value in
     * BaseDXActivity.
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
     * Removes the listener added in initDXEngine before calling W; mDXEngine must already exist.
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
     * Only items for which u returns null are collected, and p receives them in one call; p is
     * skipped when none remain. getDXTemplateModelList must not return null.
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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the engine here means it already exists when onViewCreated runs initView and
        // fetchDXTemplate.
        initDXEngine();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyDXEngine();
    }

    public abstract void initView(@NonNull View view);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs before fetchDXTemplate, so the subclass views are in place when the
        // template request is made.
        initView(view);
        fetchDXTemplate();
    }

    /**
     * Ignores the event object and forwards only a first argument that is a JSONObject, together
     * with context.g(); null or empty args and a non-JSON first argument are dropped.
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
