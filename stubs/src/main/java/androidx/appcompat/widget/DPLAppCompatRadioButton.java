// Stand-in for the design-system radio button the maker ships in the appcompat package: a plain
// AppCompatRadioButton.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class DPLAppCompatRadioButton extends AppCompatRadioButton {
    public DPLAppCompatRadioButton(Context context) {
        super(context);
    }

    public DPLAppCompatRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
