package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

/**
 * Shows a list row as the chosen or an unchosen option of a single-choice list.
 */
public final class RadioRowBinder {

    private RadioRowBinder() {
    }

    /** Marks the row selected and checks (or unchecks) every radio/check view inside it. */
    public static void bindRadioRowSelection(View row, boolean selected) {
        row.setSelected(selected);
        setChecked(row, selected);
    }

    private static void setChecked(View view, boolean checked) {
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setChecked(group.getChildAt(i), checked);
            }
        }
    }
}
