/*
 * Adapts the UC WebSettings to IHybridWebSettings. Each override forwards its argument unchanged
 * to the wrapped settings, and the wrapper keeps no state of its own, so getUserAgentString always
 * reads the web view's current value.
 */
package unnamed;

import com.alibaba.android.intl.hybrid.models.IHybridWebSettings;
import com.uc.webview.export.WebSettings;

/**
 * The hybrid web view's settings as IHybridWebSettings, handing each call on to the view's settings.
 */
public class WebSettingsWrapper implements IHybridWebSettings {
    /**
     * Held by reference, so a change made through this wrapper or directly on the settings is
     * visible through both.
     */
    private final WebSettings settings;

    public WebSettingsWrapper(WebSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getUserAgentString() {
        return settings.getUserAgentString();
    }

    @Override
    public void setUserAgentString(String userAgent) {
        settings.setUserAgentString(userAgent);
    }

    @Override
    public void setJavaScriptEnabled(boolean enabled) {
        settings.setJavaScriptEnabled(enabled);
    }

    @Override
    public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
    }

    @Override
    public void setBuiltInZoomControls(boolean enabled) {
        settings.setBuiltInZoomControls(enabled);
    }

    @Override
    public void setUseWideViewPort(boolean use) {
        settings.setUseWideViewPort(use);
    }

    @Override
    public void setLoadWithOverviewMode(boolean overview) {
        settings.setLoadWithOverviewMode(overview);
    }

    /**
     * The enum crosses over by its constant name as a String: a constant named X is passed as "X".
     * A null algorithm is ignored and leaves the current setting in place.
     */
    @Override
    public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
        if (algorithm != null) {
            settings.setLayoutAlgorithm(algorithm.name());
        }
    }

    /**
     * The int mode is forwarded without a range check, as setMixedContentMode does as well; any
     * value is passed straight through.
     */
    @Override
    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }

    @Override
    public void setBlockNetworkImage(boolean block) {
        settings.setBlockNetworkImage(block);
    }

    @Override
    public void setBlockNetworkLoads(boolean block) {
        settings.setBlockNetworkLoads(block);
    }

    @Override
    public void setAllowContentAccess(boolean allow) {
        settings.setAllowContentAccess(allow);
    }

    @Override
    public void setMixedContentMode(int mode) {
        settings.setMixedContentMode(mode);
    }
}
