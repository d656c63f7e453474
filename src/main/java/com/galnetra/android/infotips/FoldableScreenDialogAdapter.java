/*
 * Watches a window's layout passes and, when the display width reported by the Context changes,
 * calls a caller-supplied DialogSizeUpdater on the main thread after a 100 ms delay. Callers set
 * the updater, register with the dialog's window, and unregister when done to cancel any queued
 * update and detach the listener. pendingUpdate and the updating flag are shared by the listener,
 * scheduleUpdate and performUpdate; together they collapse bursts of changes into one update and
 * stop re-entry.
 */
package com.galnetra.android.infotips;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import unnamed.Logger5;

/**
 * 折叠屏弹窗适配器
 * 用于在屏幕宽度变化时更新弹窗尺寸
 */
public class FoldableScreenDialogAdapter {

    public static final String TAG = "FoldableScreenDialogAdapter";

    /**
     * 弹窗尺寸更新器接口，由调用方实现具体的更新逻辑
     */
    public interface DialogSizeUpdater {
        void updateDialogSize();
    }

    public DialogSizeUpdater sizeUpdater;
    public final Context context;
    public final String tag;

    public FoldableScreenDialogAdapter(Context context, String tag) {
        this.context = context;
        this.tag = tag == null ? TAG : tag;
    }

    public FoldableScreenDialogAdapter(Context context) {
        this(context, TAG);
    }

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Bound to the main looper, so queued updates run on the UI thread whichever thread scheduled
     * them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable pendingUpdate;
    /**
     * True only while the updater runs; layout passes caused by the resize itself then schedule
     * nothing.
     */
    public boolean updating = false;

    /**
     * 设置弹窗尺寸更新器
     * @param sizeUpdater 更新器，由调用方实现具体的更新逻辑
     */
    public void setSizeUpdater(DialogSizeUpdater sizeUpdater) {
        this.sizeUpdater = sizeUpdater;
    }

    /**
     * 注册窗口布局监听器
     **/
    public void registerLayoutListener(Window window) {
        if (window == null) {
            Logger5.warn(tag, "registerLayoutListener: window is null");
            return;
        }
        View decorView = window.getDecorView();
        // Only the first call creates and adds a listener; later calls do nothing until
        // unregisterLayoutListener clears the field.
        if (this.layoutListener == null) {
            this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                // -1 means no width seen yet, so the first layout only records it; e.g. 1080 then
                // 2208 schedules one update, and a further 2208 schedules none.
                private int lastWidth = -1;

                @Override
                public void onGlobalLayout() {
                    // 检查 context 是否存活，避免访问 Activity 时崩溃
                    if (!isContextAlive()) {
                        return;
                    }

                    // Width comes from the Context's display metrics, not from the decor view's
                    // size.
                    int currentWidth = context.getResources().getDisplayMetrics().widthPixels;
                    if (lastWidth != -1 && lastWidth != currentWidth) {
                        if (!updating) {
                            scheduleUpdate();
                        }
                    }
                    lastWidth = currentWidth;
                }
            };

            ViewTreeObserver vto = decorView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(this.layoutListener);
                Logger5.info(tag, "registerLayoutListener: listener registered successfully");
            } else {
                Logger5.warn(tag, "registerLayoutListener: ViewTreeObserver is not alive");
            }
        }
    }

    /**
     * 安排更新 - 总是延迟执行
     */
    public final void scheduleUpdate() {
        // 取消之前的待执行任务
        if (pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
        }
        // 创建新的延迟任务
        this.pendingUpdate = () -> {
            // The activity may finish during the delay, so liveness is checked again when the
            // runnable runs.
            if (context != null && isContextAlive()) {
                performUpdate();
            }
            this.pendingUpdate = null;
        };
        // Each call cancels the runnable queued before it, so layouts 40 ms apart yield one update
        // 100 ms after the last change.
        handler.postDelayed(this.pendingUpdate, 100);
    }


    public Context getContext() {
        return context;
    }

    public String getTag() {
        return tag;
    }

    public boolean isUpdatingFlag() {
        return updating;
    }

    public boolean isContextAlive() {
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true; // 非 Activity 的 Context 视为存活
    }

    /**
     * 执行实际的更新
     */
    public void performUpdate() {
        // performUpdate is public; this guard drops a direct call that arrives while an update is
        // running or after the activity is gone.
        if (updating || !isContextAlive()) {
            return;
        }

        try {
            updating = true;

            // 调用传入的弹窗更新器
            if (sizeUpdater != null) {
                sizeUpdater.updateDialogSize();
            } else {
                Logger5.warn(tag, "updateDialogSize: DialogSizeUpdater is not set");
            }

        } catch (Throwable e) {
            // Any Throwable from the updater is logged instead of reaching the handler callback;
            // finally clears updating so later width changes can still update.
            Logger5.error(tag, "updateDialogSize error", e);
        } finally {
            this.updating = false;
        }
    }

    /**
     * 注销窗口布局监听器并取消待执行的更新
     */
    public void unregisterLayoutListener(Window window) {
        // Cancels any queued update first so none runs after teardown; layoutListener is cleared
        // on every path, errors included, so a later register creates a fresh listener whose
        // lastWidth starts at -1.
        try {
            // 取消待执行的任务
            if (this.pendingUpdate != null) {
                handler.removeCallbacks(this.pendingUpdate);
                this.pendingUpdate = null;
            }
            if (window != null && this.layoutListener != null) {
                ViewTreeObserver vto = window.getDecorView().getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.removeOnGlobalLayoutListener(this.layoutListener);
                }
                this.layoutListener = null;
                Logger5.info(tag, "unregisterLayoutListener: listener unregistered successfully");
            } else {
                this.layoutListener = null;
            }
        } catch (Throwable t) {
            Logger5.error(tag, "unregisterLayoutListener error", t);
            // 即使发生异常，也要确保listener引用被清除
            this.layoutListener = null;
        }
    }
}
