package android.alibaba.support.hybird.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.galnetra.android.app.R;

/**
 * What a hybrid page shows when its page could not be loaded.
 */
public class HybridErrorView extends TextView {
    public HybridErrorView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText(R.string.hybrid_page_load_failed);
    }
}
