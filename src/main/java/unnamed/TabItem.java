/*
 * Plain mutable holder for one tab's fragment class, weight, selected flag, icon view and label
 * view; its accessors read and write the fields with no checks or side effects.
 */
package unnamed;

import android.view.View;

public class TabItem {

    public float weight;
    public boolean selected;
    public View labelView, iconView;

    /**
     * Raw Class, so any class can be stored; nothing here checks its type.
     */
    public Class fragmentClass;

    /**
     * The argument order puts iconView before labelView, the reverse of the field declaration.
     */
    public TabItem(Class fragmentClass, float weight, boolean selected, View iconView, View labelView) {
        this.fragmentClass = fragmentClass;
        this.weight = weight;
        this.selected = selected;
        this.iconView = iconView;
        this.labelView = labelView;
    }

    public Class getFragmentClass() {
        return fragmentClass;
    }

    public View getLabelView() {
        return labelView;
    }

    public View getIconView() {
        return iconView;
    }

    public float getWeight() {
        return weight;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setFragmentClass(Class fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public void setLabelView(View labelView) {
        this.labelView = labelView;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIconView(View iconView) {
        this.iconView = iconView;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
