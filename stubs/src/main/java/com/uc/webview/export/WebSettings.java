// Stand-in for the UC web settings (com.uc.webview.export.WebSettings), handing on to Android's.
package com.uc.webview.export;

public class WebSettings {
    public static final int LOAD_DEFAULT = android.webkit.WebSettings.LOAD_DEFAULT;
    public static final int LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE;
    public static final int MIXED_CONTENT_COMPATIBILITY_MODE = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;

    private final android.webkit.WebSettings settings;

    public WebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public String getUserAgentString() {
        return settings.getUserAgentString();
    }

    public void setUserAgentString(String ua) {
        settings.setUserAgentString(ua);
    }

    public void setJavaScriptEnabled(boolean enabled) {
        settings.setJavaScriptEnabled(enabled);
    }

    public void setDomStorageEnabled(boolean enabled) {
        settings.setDomStorageEnabled(enabled);
    }

    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }

    public void setMixedContentMode(int mode) {
        settings.setMixedContentMode(mode);
    }

    public void setTextZoom(int zoom) {
        settings.setTextZoom(zoom);
    }

    /** The system core keeps no application cache: nothing to switch. */
    public void setAppCacheEnabled(boolean enabled) {
    }

    /** Crash-report business id of the UC core: the system core has none. */
    public void setLowPriWpkBid(String bid) {
    }

    public void setSupportZoom(boolean value) {
        settings.setSupportZoom(value);
    }

    public void setBuiltInZoomControls(boolean value) {
        settings.setBuiltInZoomControls(value);
    }

    public void setUseWideViewPort(boolean value) {
        settings.setUseWideViewPort(value);
    }

    public void setLoadWithOverviewMode(boolean value) {
        settings.setLoadWithOverviewMode(value);
    }

    public void setBlockNetworkImage(boolean value) {
        settings.setBlockNetworkImage(value);
    }

    public void setBlockNetworkLoads(boolean value) {
        settings.setBlockNetworkLoads(value);
    }

    public void setAllowContentAccess(boolean value) {
        settings.setAllowContentAccess(value);
    }

    /** Layout algorithm by name (NORMAL, SINGLE_COLUMN, NARROW_COLUMNS, TEXT_AUTOSIZING). */
    public void setLayoutAlgorithm(String algorithm) {
        // Names must match Android's constants exactly; any other name leaves the algorithm
        // unchanged, while a null name still throws NullPointerException from valueOf.
        try {
            settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.valueOf(algorithm));
        } catch (IllegalArgumentException ignored) {
        }
    }
}
