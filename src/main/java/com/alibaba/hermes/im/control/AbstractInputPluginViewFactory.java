package com.alibaba.hermes.im.control;

import android.content.Context;

import androidx.annotation.Nullable;

import com.alibaba.im.common.base.IInputPluginBaseView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes and keeps the panels of the chat input bar, one per class, in the order made.
 */
public abstract class AbstractInputPluginViewFactory {

    private final Map<Class<?>, IInputPluginBaseView> mViews = new LinkedHashMap<>();

    protected void putView(IInputPluginBaseView view) {
        mViews.put(view.getClass(), view);
    }

    public List<IInputPluginBaseView> getAllViews() {
        return new ArrayList<>(mViews.values());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends IInputPluginBaseView> T getView(Class<T> cls) {
        return (T) mViews.get(cls);
    }

    public void removeView(Class<?> cls) {
        mViews.remove(cls);
    }

    /** Makes the plus panel again (after the input bar's page changed). */
    public abstract void createCardInfoView(Context context, InputView3 inputView);
}
