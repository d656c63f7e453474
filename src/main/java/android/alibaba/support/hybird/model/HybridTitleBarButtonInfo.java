package android.alibaba.support.hybird.model;

import android.view.View;

/**
 * A title bar button: its text and icon, and what a tap does - call the page's JS callback, or
 * (for buttons the app adds itself) run buttonClickListener.
 */
public class HybridTitleBarButtonInfo {

    public String buttonText;
    public String buttonIcon;
    public String jsCallback;
    public transient View.OnClickListener buttonClickListener;
}
