// Stand-in for the UC geolocation permission types (com.uc.webview.export.GeolocationPermissions).
package com.uc.webview.export;

public class GeolocationPermissions {
    public interface Callback {
        void invoke(String origin, boolean allow, boolean retain);
    }
}
