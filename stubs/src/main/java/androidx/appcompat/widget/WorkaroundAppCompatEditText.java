// Stand-in for the edit text the login bindings name in the appcompat package (not in the served
// AppCompat): a plain AppCompatEditText.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class WorkaroundAppCompatEditText extends AppCompatEditText {
    public WorkaroundAppCompatEditText(Context context) {
        super(context);
    }

    public WorkaroundAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
