// Stand-in for DinamicX's rendering engine (a template renderer), plain: it keeps the global
// configuration the app starts it with, and an engine keeps its configuration, notification
// listeners and event handlers; it downloads and renders no templates, so none is ever available
// and no listener is notified. It sits in src/main/java because its signatures take the app's own
// unnamed types. The names are the ones the project's code calls.
package com.taobao.android.dinamicx;

import android.content.Context;

import com.taobao.android.dinamicx.notification.IDXNotificationListener;
import com.taobao.android.dinamicx.template.download.DXTemplateItem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.DXEventHandler;
import unnamed.DinamicXInitConfig;

public class DinamicXEngine {

    private static volatile Context sContext;
    private static volatile DinamicXInitConfig sConfig;

    private final DXEngineConfig config;
    private final List<IDXNotificationListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Long, DXEventHandler> eventHandlers = new ConcurrentHashMap<>();

    public DinamicXEngine(DXEngineConfig config) {
        this.config = config;
    }

    /** Listens to the engine's template notifications. */
    public void y0(IDXNotificationListener listener) {
        listeners.add(listener);
    }

    public void J0(IDXNotificationListener listener) {
        listeners.remove(listener);
    }

    /** Handles the templates' events of the given id. */
    public void v0(long eventId, DXEventHandler handler) {
        eventHandlers.put(eventId, handler);
    }

    /** The newest available version of a template; null: not available (none is, here). */
    public DXTemplateItem u(DXTemplateItem item) {
        return null;
    }

    /** Asks for templates to be downloaded; this build downloads none. */
    public void p(List<DXTemplateItem> items) {
    }

    /** Releases the engine: forgets its listeners and handlers. */
    public void W() {
        listeners.clear();
        eventHandlers.clear();
    }

    /** Starts DinamicX for the app with its global configuration (image, download, dark-mode hooks). */
    public static void R(Context context, DinamicXInitConfig config) {
        sContext = context.getApplicationContext();
        sConfig = config;
        DXDarkModeCenter.setDarkModeInterface(sContext, config.darkModeInterface);
    }

    /** Whether the engine runs in debug mode; never in this build. */
    public static boolean S() {
        return false;
    }
}
