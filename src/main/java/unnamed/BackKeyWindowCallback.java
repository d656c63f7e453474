/*
 * Lets registered listeners consume back-key presses before the window's previous callback sees
 * them. The constructor puts this object on the activity's window and keeps the callback it
 * replaces. attachWindow moves it onto another window and gives the activity its callback back;
 * detachWindow reverses that move. Every other callback method forwards to the saved callback.
 * Listeners sit in a copy-on-write list, newest first, and the first one that returns true ends
 * back-key dispatch.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.taobao.mediaplay.common.IMediaBackKeyEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public class BackKeyWindowCallback implements Window.Callback {

    /**
     * Non-null only while this object sits on a window other than the activity's; while it is set,
     * attachWindow does nothing.
     */
    public Window               hostWindow;
    public Activity             activity;
    /**
     * The callback that was installed before this one on whichever window this object currently
     * sits on; all forwarded calls go to it.
     */
    public Window.Callback      originalCallback;
    /**
     * An empty array used only as the lock for attachWindow and detachWindow, so the swapping of
     * callbacks is not interleaved.
     */
    public final Object[]       backKeyListeners = new Object[0];
    /**
     * Copy-on-write, so a listener may add or remove listeners while a dispatch loop iterates
     * without causing a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<IMediaBackKeyEvent> listeners;

    public BackKeyWindowCallback(Activity activity) {
        // The list is created before the null check, so adding and removing listeners still works
        // when no activity is given.
        listeners = new CopyOnWriteArrayList<>();

        if (activity == null) {
            return;
        }

        this.activity = activity;

        // Saved before being replaced, so the forwarding methods can still reach the activity's
        // own handling.
        originalCallback = activity.getWindow().getCallback();

        activity.getWindow().setCallback(this);
    }

    public void attachWindow(Window win) {
        synchronized (backKeyListeners) {
            if (win == null) {
                return;
            }

            if (activity == null) {
                return;
            }

            if (hostWindow != null) {
                return;
            }

            // Skipping a window that already uses this object keeps it from saving itself as
            // originalCallback, which would make every forwarded call loop back into this object.
            if (win.getCallback() == this) {
                return;
            }

            hostWindow = win;

            // The activity's callback must be restored while originalCallback still holds it;
            // reading the new window's callback first would overwrite it and lose it.
            activity.getWindow().setCallback(originalCallback);

            originalCallback = win.getCallback();

            win.setCallback(this);
        }
    }

    public void clearBackKeyListeners() {
        listeners.clear();
    }

    /**
     * Builds a synthetic back-down event and gives it to every listener, ignoring their return
     * values, unlike dispatchKeyEvent.
     */
    public void notifyBackKeyDown() {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        for (IMediaBackKeyEvent listener : listeners) {
            listener.onBackKeyDown(event);
        }
    }

    /**
     * A listener that is already present is ignored; new ones go to index 0, so the most recently
     * added listener is asked first.
     */
    public void addBackKeyListener(IMediaBackKeyEvent listen) {
        if (listeners != null && listeners.contains(listen)) {
            return;
        }

        listeners.add(0, listen);
    }

    /**
     * Exceptions from the forwarded call are swallowed and reported as not handled (false); the
     * other dispatch methods below do the same.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        try {
            return originalCallback.dispatchGenericMotionEvent(event);
        } catch (Throwable e) {
            e.toString();
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Only back ACTION_DOWN events are offered to listeners; the matching ACTION_UP and
            // all other keys always go on to the original callback.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                for (IMediaBackKeyEvent listener : listeners) {
                    if (listener.onBackKeyDown(event)) {
                        return true;
                    }
                }
            }

            return originalCallback.dispatchKeyEvent(event);
        } catch (Throwable e) {
            e.toString();
            return false;
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        try {
            return originalCallback.dispatchKeyShortcutEvent(event);
        } catch (Throwable e) {
            e.toString();
            return false;
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        try {
            return originalCallback.dispatchPopulateAccessibilityEvent(event);
        } catch (Throwable e) {
            e.toString();
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            return originalCallback.dispatchTouchEvent(event);
        } catch (Throwable e) {
            e.toString();
            return false;
        }
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        try {
            return originalCallback.dispatchTrackballEvent(event);
        } catch (Throwable e) {
            e.toString();
            return false;
        }
    }

    /**
     * Moves this object back onto the activity's window. It does nothing when not attached, when
     * there is no activity or window, or when the activity's window already uses this object, so
     * it never saves itself as originalCallback.
     */
    public void detachWindow() {
        synchronized (backKeyListeners) {
            if (hostWindow == null) {
                return;
            }

            if (activity == null) {
                return;
            }

            if (activity.getWindow() == null) {
                return;
            }

            if (activity.getWindow().getCallback() == this) {
                return;
            }

            // The host window gets its saved callback back before originalCallback is overwritten
            // with the activity's current one at the next steps.
            hostWindow.setCallback(originalCallback);
            hostWindow = null;

            originalCallback = activity.getWindow().getCallback();
            activity.getWindow().setCallback(this);
        }
    }

    /**
     * Removing a listener that is not registered has no effect.
     */
    public void removeBackKeyListener(IMediaBackKeyEvent listen) {
        if (listeners != null) {
            listeners.remove(listen);
        }
    }

    /**
     * These forwarding methods have no try/catch, so exceptions from the original callback
     * propagate to the caller.
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        originalCallback.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        originalCallback.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
        originalCallback.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        originalCallback.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return originalCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return originalCallback.onCreatePanelView(featureId);
    }

    @Override
    public void onDetachedFromWindow() {
        originalCallback.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return originalCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return originalCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        originalCallback.onPanelClosed(featureId, menu);

    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return originalCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return originalCallback.onSearchRequested();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        originalCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        originalCallback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return originalCallback.onWindowStartingActionMode(callback);
    }

    /**
     * Only platforms at API level M or higher call these two overloads.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return originalCallback.onSearchRequested(searchEvent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return originalCallback.onWindowStartingActionMode(callback, type);
    }
}
