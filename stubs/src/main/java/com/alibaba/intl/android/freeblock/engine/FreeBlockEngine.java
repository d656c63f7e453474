// Stand-in for the FreeBlock dynamic-card SDK's engine (a card renderer), plain: it makes an empty
// FreeBlockView for every valid template, at once or on the main thread for the async call, and
// fails an invalid one. It keeps the one registered event handler until it is unregistered.
package com.alibaba.intl.android.freeblock.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.intl.android.freeblock.FreeBlockCallback;
import com.alibaba.intl.android.freeblock.event.EventHandler;
import com.alibaba.intl.android.freeblock.exception.FreeBlockException;
import com.alibaba.intl.android.freeblock.model.FreeBlockTemplate;
import com.alibaba.intl.android.freeblock.model.FreeBlockView;

public class FreeBlockEngine {

    private final Context mContext;
    private final String mModule;
    private EventHandler mEventHandler;

    public FreeBlockEngine(Context context, String module) {
        mContext = context;
        mModule = module;
    }

    public void registerEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public void unregisterEventHandler() {
        mEventHandler = null;
    }

    public void clear() {
        mEventHandler = null;
    }

    /** As clear(): the engine keeps no handler after it is destroyed. */
    public void destroy() {
        mEventHandler = null;
    }

    /** The card of the template for data given as a JSON object. */
    public void asyncCreateView(FreeBlockTemplate template, com.alibaba.fastjson.JSONObject data, int width, int height,
                                FreeBlockCallback callback) {
        asyncCreateView(template, data == null ? null : data.toJSONString(), width, height, callback);
    }

    /** Draws new data into a card made earlier: this engine draws no content, so the card stays as it is. */
    public void refreshView(FreeBlockTemplate template, com.taobao.android.dinamicx.DXRootView rootView,
                            com.alibaba.fastjson.JSONObject data, int width, int height) {
    }

    /** The view of a valid template, null for an invalid one. */
    public FreeBlockView createView(FreeBlockTemplate template, String data, int width, int height) {
        if (template == null || !template.checkValid()) {
            return null;
        }
        return new FreeBlockView(mContext, template, data);
    }

    public void asyncCreateView(FreeBlockTemplate template, String data, int width, int height, FreeBlockCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FreeBlockView view = createView(template, data, width, height);
            String name = template != null ? template.name : null;
            if (callback == null) {
                return;
            }
            if (view != null) {
                callback.onSuccess(name, view);
            } else {
                callback.onFailed(name, new FreeBlockException("invalid template " + name + " in module " + mModule));
            }
        });
    }

    @Override
    public String toString() {
        return "FreeBlockEngine{module=" + mModule + "}";
    }
}
