/*
 * Mutable holder pairing one DXTemplateItem with an availability flag; both start as null and
 * false and change only through the public fields or setters.
 */
package unnamed;

import com.taobao.android.dinamicx.template.download.DXTemplateItem;

public class TemplateItemHolder {

    public DXTemplateItem templateItem;
    public boolean available;

    public DXTemplateItem getTemplateItem() {
        return templateItem;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setTemplateItem(DXTemplateItem templateItem) {
        this.templateItem = templateItem;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
