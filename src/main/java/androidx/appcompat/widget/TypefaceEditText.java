package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.intl.android.font.FontCompat;

/**
 * An edit text that shows its text in the app's configured font (see FontCompat).
 */
public class TypefaceEditText extends AppCompatEditText {

    public TypefaceEditText(Context context) {
        super(context);
        FontCompat.setTextViewTypeface(this);
    }

    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontCompat.setTextViewTypeface(this);
    }

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontCompat.setTextViewTypeface(this);
    }
}
