/*
 * Callers use the object from IHybridWebViewBase.getHybridWebSettings, so settings code does not
 * depend on which web core draws the page.
 */
package com.alibaba.android.intl.hybrid.models;

/**
 * Settings of a hybrid web view, the same whichever web core draws the page.
 */
public interface IHybridWebSettings {

    /**
     * Callers choose a layout mode through this enum rather than a core's own type.
     */
    enum LayoutAlgorithm {
        NORMAL,
        SINGLE_COLUMN,
        NARROW_COLUMNS,
        TEXT_AUTOSIZING
    }

    String getUserAgentString();

    void setUserAgentString(String userAgent);

    void setJavaScriptEnabled(boolean enabled);

    void setSupportZoom(boolean support);

    void setBuiltInZoomControls(boolean enabled);

    void setUseWideViewPort(boolean use);

    void setLoadWithOverviewMode(boolean overview);

    void setLayoutAlgorithm(LayoutAlgorithm algorithm);

    /**
     * The cache and mixed-content modes are plain ints, and nothing here checks their range.
     */
    void setCacheMode(int mode);

    void setBlockNetworkImage(boolean block);

    void setBlockNetworkLoads(boolean block);

    void setAllowContentAccess(boolean allow);

    void setMixedContentMode(int mode);
}
