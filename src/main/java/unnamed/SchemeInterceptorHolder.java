/*
 * Keeps one static scheme interceptor for the whole process; it stays null until setInterceptor is
 * called, and the getter returns whatever was set last.
 */
package unnamed;

import android.taobao.windvane.webview.WVSchemeIntercepterInterface;

public  class SchemeInterceptorHolder {

    public static WVSchemeIntercepterInterface interceptor = null;

    public static WVSchemeIntercepterInterface getInterceptor() {
        return interceptor;
    }

    public static void setInterceptor(WVSchemeIntercepterInterface interceptor) {
        SchemeInterceptorHolder.interceptor = interceptor;
    }

}
