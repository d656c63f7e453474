// Stand-in for the ability kit's key hook: while installed (b) a window's key events go first to a
// listener, which may consume them; c puts the window's own callback back. The names are the ones
// the project's code calls.
package com.taobao.android.abilitykit.utils;

import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class KeyHooker {

    public interface IKeyListener {
        /** True when the listener consumed the event. */
        boolean dispatchKeyEvent(KeyEvent event);
    }

    private final Window window;
    private final IKeyListener listener;
    private Window.Callback original;

    public KeyHooker(Window window, IKeyListener listener) {
        this.window = window;
        this.listener = listener;
    }

    /** Installs the hook. */
    public void b() {
        if (window == null || original != null) {
            return;
        }
        final Window.Callback callback = window.getCallback();
        original = callback;
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if ("dispatchKeyEvent".equals(method.getName()) && listener.dispatchKeyEvent((KeyEvent) args[0])) {
                        return true;
                    }
                    try {
                        return method.invoke(callback, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    /** Removes the hook. */
    public void c() {
        if (window != null && original != null) {
            window.setCallback(original);
            original = null;
        }
    }
}
