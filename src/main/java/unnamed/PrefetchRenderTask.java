/*
 * A render task that, after the base task's run, renders the runtime context on the current thread
 * with a renderer cached per thread and rebuilt when the engine config's c value differs. It sets
 * the inherited rendered flag on completion or failed on any Throwable. It reports the outcome to
 * the optional renderCallback by posting a Runnable through CallbackDispatcher rather than calling
 * it directly.
 */
package unnamed;

import com.taobao.android.dinamicx.DXEngineConfig;
import com.taobao.android.dinamicx.DXRenderOptions;
import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.DinamicXEngine;
import com.taobao.android.dinamicx.asyncrender.DXAsyncRenderCallback;

import java.lang.ref.WeakReference;

public class PrefetchRenderTask extends BaseRenderTask {

    public final DXAsyncRenderCallback<Void> renderCallback;

    public PrefetchRenderTask(DXRuntimeContext dxRuntimeContext,
                              DXRenderOptions renderOptions,
                              com.taobao.android.dinamicx.m expandWidgetContext,
                              com.taobao.android.dinamicx.f bindingX,
                              com.taobao.android.dinamicx.b DXWidgetNode,
                              RenderResultListener DXResultCallback) {
        // Delegates with a null callback, so no success or failure notification is posted.
        this(dxRuntimeContext, renderOptions, expandWidgetContext, bindingX, DXWidgetNode, DXResultCallback, null);
    }

    public PrefetchRenderTask(DXRuntimeContext dxRuntimeContext, DXRenderOptions renderOptions, com.taobao.android.dinamicx.m expandWidgetContext, com.taobao.android.dinamicx.f bindingX, com.taobao.android.dinamicx.b DXWidgetNode, RenderResultListener DXResultCallback, DXAsyncRenderCallback<Void> renderCallback) {
        super(dxRuntimeContext, renderOptions, expandWidgetContext, bindingX, DXWidgetNode, DXResultCallback);
        this.renderCallback = renderCallback;
    }

    @Override
    public void run() {
        // The base class runs first, before the thread-local renderer is fetched or rebuilt.
        super.run();
        try {
            com.taobao.android.dinamicx.i threadLocalCat = threadRenderer.get();
            com.taobao.android.dinamicx.b treeNow = getEngineContext();
            DXEngineConfig dxEngineConfig = getEngineConfig();
            // Rebuild the per-thread renderer when the engine config changed
            if (threadLocalCat == null || dxEngineConfig.c != threadLocalCat.b().c) {
                threadLocalCat = new com.taobao.android.dinamicx.i(treeNow,
                        new com.taobao.android.dinamicx.m(treeNow, DinamicXEngine.w()));
                // Storing the new renderer lets later tasks on the same thread reuse it until the
                // config changes again.
                threadRenderer.set(threadLocalCat);
            }

            DinamicXEngine.S();
            runtimeContext.X(new WeakReference<>(threadLocalCat));
            threadLocalCat.r(null, null, null, runtimeContext, renderOptions);

            // rendered is set once the render call returns without throwing, before any callback
            // is posted.
            rendered = true;
            // The image loader is attached only when the engine context and its d() value exist
            // and d().p() is true; a null loader is skipped.
            if (treeNow != null &&
                    treeNow.d() != null &&
                    treeNow.d().p()) {
                ImageLoaderAdapter mImageLoader = treeNow.g().y();
                if (mImageLoader != null && runtimeContext != null) {
                    mImageLoader.attachRuntimeContext(runtimeContext);
                }
            }
            // Trace output is produced only when DinamicXEngine.S() returns true.
            if (DinamicXEngine.S()) {
                PerfLog.trace("prefetchTemplate desc : \n", runtimeContext.l().toString());
                if (runtimeContext != null && runtimeContext.o() != null) {
                    PerfLog.trace("prefetchTemplate end ", runtimeContext.o().a, runtimeContext.o().b + "\n ");
                }
            }

            if (renderCallback != null) {
                // When runtimeContext.Q() is true the failure callback is posted with a null
                // throwable instead of the success callback.
                if (runtimeContext.Q()) {
                    CallbackDispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            renderCallback.onRenderFailed(runtimeContext, null);
                        }
                    });
                } else {
                    CallbackDispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            renderCallback.onRenderSuccess(null);
                        }
                    });
                }
            }

        } catch (final Throwable throwable) {
            // Any Throwable, including errors, is recorded and sets failed. The callback receives
            // that same throwable, captured by the final catch parameter.
            ErrorTracker.record(throwable);
            failed = true;
            if (renderCallback != null) {
                CallbackDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        renderCallback.onRenderFailed(runtimeContext, throwable);
                    }
                });
            }
        }
    }
}
