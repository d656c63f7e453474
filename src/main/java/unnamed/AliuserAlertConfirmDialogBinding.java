/*
 * Binds the confirm-dialog layout to typed fields: bind looks up the content, footer and title
 * text views under a root it treats as a RelativeLayout, and both inflate overloads create that
 * layout and pass it to bind. Callers then read the three text views and the root from the public
 * final fields.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

public final class AliuserAlertConfirmDialogBinding implements ViewBinding {

    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final TextView dialogContent;
    @NonNull
    public final TextView dialogFooter;
    @NonNull
    public final TextView dialogTitle;

    public AliuserAlertConfirmDialogBinding(@NonNull RelativeLayout rootView, @NonNull TextView dialogContent, @NonNull TextView dialogFooter, @NonNull TextView dialogTitle) {
        this.rootView = rootView;
        this.dialogContent = dialogContent;
        this.dialogFooter = dialogFooter;
        this.dialogTitle = dialogTitle;
    }

    @NonNull
    public static AliuserAlertConfirmDialogBinding bind(@NonNull View view) {
        // id holds the last looked-up view id, reported if that view is missing
        int id = R.id.dialog_content;
        // Lookups run in the order content, footer, title, and the first one that returns null
        // stops the chain, so its id is the one named in the exception.
        TextView dialogContent = (TextView) ViewBindings.findChildViewById(view, id);
        if (dialogContent != null) {
            id = R.id.dialog_footer;
            TextView dialogFooter = (TextView) ViewBindings.findChildViewById(view, id);
            if (dialogFooter != null) {
                id = R.id.dialog_title;
                TextView dialogTitle = (TextView) ViewBindings.findChildViewById(view, id);
                if (dialogTitle != null) {
                    // The root is cast without a check, so a view that is not a RelativeLayout
                    // fails here with a ClassCastException.
                    return new AliuserAlertConfirmDialogBinding((RelativeLayout) view, dialogContent, dialogFooter, dialogTitle);
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @NonNull
    public static AliuserAlertConfirmDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup viewGroup, boolean attachToViewGroup) {
        // Inflating with attach false and adding the view by hand means bind always receives the
        // layout's own root. Attaching during inflate would return the parent instead, and bind
        // would then search the wrong view.
        View view = inflater.inflate(R.layout.aliuser_alert_confirm_dialog, viewGroup, false);
        if (attachToViewGroup) {
            viewGroup.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static AliuserAlertConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater,null,false);
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

}
