/*
 * A mutable bag of display options with no logic of its own: texts, button labels, URLs, a
 * listener with its callback, an optional Callable condition and layout flags. Fields start null,
 * false or zero, except cancelable, showCloseButton and autoDismiss, which start true, and
 * durationMillis, which starts at 4000.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.Callable;

public class RequestParams {
    public Callable<Boolean> condition;
    public String title;
    public String hint;
    public String tag;
    public String cancelButton;
    public String subtitle;
    public String message;
    public String positiveButton;
    public String negativeButton;
    public String neutralButton;
    public String iconUrl;
    public String linkUrl;
    public RequestListener listener;
    public RequestListener.Callback listenerCallback;
    public String[] items = null;
    public String subtitleFooter = null;
    public String footer = null;
    public boolean animated = false;
    public boolean cancelable = true;
    public boolean dismissOnTouchOutside = false;
    public boolean showCloseButton = true;
    public boolean showIcon = false;
    public boolean autoDismiss = true;
    public boolean showProgress = false;
    public boolean keepScreenOn = false;
    public boolean fullScreen = false;
    public int durationMillis = 4000;
    public int retryCount = 0;
    public boolean verticalLayout = false;
    public boolean horizontalLayout = false;
    public boolean hasCustomView = false;
    public List<String> selectedKeys = null;
}
