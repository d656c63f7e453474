/*
 * View binding for the layout_sns_login_blank_transparent layout, whose root is a LinearLayout.
 * Both inflate overloads inflate the layout and pass the root view to bind, which wraps it.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galnetra.android.app.R;

public final class BlankTransparentLayoutBinding implements ViewBinding {

    @NonNull
    public final LinearLayout rootView;

    public BlankTransparentLayoutBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public static BlankTransparentLayoutBinding bind(@NonNull View rootView) {
        // Annotations are not enforced at runtime, so a null view is rejected here by name.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new BlankTransparentLayoutBinding((LinearLayout) rootView);
    }

    @NonNull
    public static BlankTransparentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BlankTransparentLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with attachToParent false, so the parent only supplies layout
        // params, and attaching is done just below. Passing true with a null parent throws.
        View root = inflater.inflate(R.layout.layout_sns_login_blank_transparent, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

}
