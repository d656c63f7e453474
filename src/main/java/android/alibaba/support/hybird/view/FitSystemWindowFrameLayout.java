/*
 * Keeps the frame's content clear of system bars. setFitSystemWindow toggles the framework's own
 * inset fitting, while the bottom flag, checked in onApplyWindowInsets, lets content run under the
 * navigation bar. Each setter asks for insets again so a change shows at once.
 */
package android.alibaba.support.hybird.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * The hybrid page's content frame: whether it keeps clear of the status bar (top) and of the
 * navigation bar (bottom).
 */
public class FitSystemWindowFrameLayout extends FrameLayout {
    private boolean fitSystemWindow = true;
    private boolean fitSystemWindowBottom = true;

    public FitSystemWindowFrameLayout(Context context) {
        super(context);
    }

    public FitSystemWindowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitSystemWindow(boolean fit) {
        fitSystemWindow = fit;
        setFitsSystemWindows(fit);
        requestApplyInsets();
    }

    public void setFitSystemWindowBottom(boolean fit) {
        fitSystemWindowBottom = fit;
        requestApplyInsets();
    }

    public boolean isFitSystemWindow() {
        return fitSystemWindow;
    }

    public boolean isFitSystemWindowBottom() {
        return fitSystemWindowBottom;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // With bottom fitting off, only the bottom inset is replaced by 0 and the rest pass
        // through, so insets (0, 72, 0, 126) become (0, 72, 0, 0) before the frame applies them.
        if (!fitSystemWindowBottom) {
            insets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0);
        }
        return super.onApplyWindowInsets(insets);
    }
}
