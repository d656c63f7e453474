/*
 * Holds two lists of DXTemplateItem; the constructor copies each non-null list into a new
 * ArrayList, so later changes to the caller's lists are not seen, while a null list stays null.
 */
package unnamed;

import com.taobao.android.dinamicx.template.download.DXTemplateItem;

import java.util.ArrayList;
import java.util.List;

/**
 *  一组templateItem
 */

public class TemplateItemPair {
    public List<DXTemplateItem> firstItems;
    public List<DXTemplateItem> secondItems;

    public TemplateItemPair(List<DXTemplateItem> firstItems, List<DXTemplateItem> secondItems) {
        if (firstItems != null) {
            this.firstItems = new ArrayList<>(firstItems);
        }
        if (secondItems != null) {
            this.secondItems = new ArrayList<>(secondItems);
        }
    }

    public List<DXTemplateItem> getSecondItems() {
        return secondItems;
    }

    public List<DXTemplateItem> getFirstItems() {
        return firstItems;
    }

    /**
     * Setters store the given list itself without copying, and the getters return the stored list.
     */
    public void setSecondItems(List<DXTemplateItem> secondItems) {
        this.secondItems = secondItems;
    }

    public void setFirstItems(List<DXTemplateItem> firstItems) {
        this.firstItems = firstItems;
    }
}
