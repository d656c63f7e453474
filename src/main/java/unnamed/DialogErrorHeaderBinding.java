/*
 * View binding for the dialog_error_header layout, whose root is a LinearLayout and which binds no
 * child views. Both inflate overloads build the view and pass it to bind, which casts the root and
 * wraps it, and getRoot returns that same LinearLayout.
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

public final class DialogErrorHeaderBinding implements ViewBinding
{
    @NonNull
    public final LinearLayout rootView;

    public DialogErrorHeaderBinding(@NonNull LinearLayout rootView)
    {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot()
    {
        return this.rootView;
    }

    @NonNull
    public static DialogErrorHeaderBinding bind(@NonNull View rootView)
    {
        if (rootView == null)
        {
            throw new NullPointerException("rootView");
        }

        // The cast throws ClassCastException if the given root is not a LinearLayout.
        return new DialogErrorHeaderBinding((LinearLayout)rootView);
    }

    @NonNull
    public static DialogErrorHeaderBinding inflate(@NonNull LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogErrorHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent)
    {
        // Inflating with attachToParent false means the parent only supplies layout params.
        // Attaching is done below, so a true flag needs a non-null parent.
        View rootView = inflater.inflate(R.layout.dialog_error_header, parent, false);
        if (attachToParent)
        {
            parent.addView(rootView);
        }
        return bind(rootView);
    }
}
