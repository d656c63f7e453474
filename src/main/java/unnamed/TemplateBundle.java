/*
 * Groups three lists that travel together: template items, pending template items and
 * TemplateExtra entries. The constructor stores the given references as they are.
 */
package unnamed;

import com.taobao.android.dinamicx.template.download.DXTemplateItem;

import java.util.List;

public class TemplateBundle {
    public List<DXTemplateItem> templateItems;
    public List<DXTemplateItem> pendingTemplateItems;
    public List<TemplateExtra> extraItems;

    public TemplateBundle(List<DXTemplateItem> templateItems, List<DXTemplateItem> pendingTemplateItems, List<TemplateExtra> extraItems) {
        this.templateItems = templateItems;
        this.pendingTemplateItems = pendingTemplateItems;
        this.extraItems = extraItems;
    }
}
