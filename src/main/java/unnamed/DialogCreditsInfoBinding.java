/*
 * Binds the credits info dialog layout. inflate builds the view tree, and the constructor looks up
 * the title, body, total credits section and three buttons by id once. Callers then read the
 * public fields and getRoot.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galnetra.android.app.R;

/** View binding for R.layout.dialog_credits_info. */
public final class DialogCreditsInfoBinding implements ViewBinding {
    @NonNull
    public final View root;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final TextView tvBody;
    @NonNull
    public final View totalCreditsSection;
    @NonNull
    public final View btnClose;
    @NonNull
    public final View btnConfirm;
    @NonNull
    public final View btnLearnMore;

    private DialogCreditsInfoBinding(View root) {
        this.root = root;
        // findViewById returns null for an id the layout lacks, so the @NonNull fields hold only
        // while every one of these ids is in the layout.
        this.tvTitle = root.findViewById(R.id.credits_info_title);
        this.tvBody = root.findViewById(R.id.credits_info_body);
        this.totalCreditsSection = root.findViewById(R.id.credits_info_total_section);
        this.btnClose = root.findViewById(R.id.credits_info_close);
        this.btnConfirm = root.findViewById(R.id.credits_info_confirm);
        this.btnLearnMore = root.findViewById(R.id.credits_info_learn_more);
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    @NonNull
    public static DialogCreditsInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // Passing parent with false gives the root the parent's layout params but returns the
        // inflated view itself; it is added by hand below only when asked and a parent exists.
        View root = inflater.inflate(R.layout.dialog_credits_info, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new DialogCreditsInfoBinding(root);
    }
}
