package android.alibaba.support.base.model;

import java.util.ArrayList;

/**
 * A row of an expandable selector: a title, whether it can be picked, and its child rows (shown
 * in its place when present).
 */
public class ItemExpandList {
    public String title;
    public boolean isChild;
    public boolean isAbleClick = true;
    public ArrayList<ItemExpandList> childs;
}
