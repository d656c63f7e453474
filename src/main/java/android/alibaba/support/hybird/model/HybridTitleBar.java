package android.alibaba.support.hybird.model;

import java.util.List;

/**
 * The title bar a page asks for (read from the page's JSON): title, background colour ("#rrggbb"),
 * status bar style (1 light, 2 dark), one right button and the buttons of the overflow menu.
 */
public class HybridTitleBar {

    public String titleText;
    public String backgroundColor;
    public int statusBarStyle;
    public HybridTitleBarButtonInfo rightButtonJson;
    public List<HybridTitleBarButtonInfo> menuButtonJsonArray;
}
