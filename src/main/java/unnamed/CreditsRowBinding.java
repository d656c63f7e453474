/*
 * Gathers the views of one credits row once, by id, under a given root view. A caller gets the
 * row's root view, passes it to bind, and then fills the public fields directly instead of looking
 * views up again. The constructor is private, so bind is the only way to get a binding, and no
 * field is reassigned after construction.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.galnetra.android.app.R;

/** View binding for R.layout.layout_credits_row (one credits section of the usage sheet). */
public final class CreditsRowBinding implements ViewBinding {
    @NonNull
    public final View root;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView hint;
    @NonNull
    public final ImageView infoButton;
    @NonNull
    public final ProgressBar pbSectionProgress;
    @NonNull
    public final TextView usedValue;
    @NonNull
    public final TextView totalValue;
    @NonNull
    public final TextView percentText;
    @NonNull
    public final TextView remainingValue;
    @NonNull
    public final TextView leftLabel;

    private CreditsRowBinding(View root) {
        this.root = root;
        this.title = root.findViewById(R.id.credits_title);
        this.hint = root.findViewById(R.id.credits_hint);
        this.infoButton = root.findViewById(R.id.credits_info_button);
        this.pbSectionProgress = root.findViewById(R.id.pb_section_progress);
        this.usedValue = root.findViewById(R.id.credits_used_value);
        this.totalValue = root.findViewById(R.id.credits_total_value);
        this.percentText = root.findViewById(R.id.credits_percent_text);
        this.remainingValue = root.findViewById(R.id.credits_remaining_value);
        this.leftLabel = root.findViewById(R.id.credits_left_label);
    }

    @NonNull
    @Override
    public View getRoot() {
        // Returns the same view that was passed to bind, so the binding and its caller share one
        // view tree.
        return root;
    }

    @NonNull
    public static CreditsRowBinding bind(@NonNull View rootView) {
        // Neither inflates nor caches. Calling bind twice on the same view gives two bindings over
        // the same views.
        return new CreditsRowBinding(rootView);
    }
}
