/*
 * View binding for the auto sign-in layout, holding its RelativeLayout root, cancel and confirm
 * buttons and a text view. Both inflate variants inflate the layout unattached, optionally add it
 * to the parent, and hand the root to bind. bind looks up each child by id and either builds the
 * binding or throws with the resource name of the first id it could not find.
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
import com.alibaba.intl.android.nirvanacoredpl.control.ButtonDPL;

public final class AutoSignInBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final ButtonDPL cancelButton;

    @NonNull
    public final ButtonDPL confirmButton;

    @NonNull
    public final TextView textView;

    public AutoSignInBinding(@NonNull RelativeLayout rootView, @NonNull ButtonDPL cancelButton,
            @NonNull ButtonDPL confirmButton, @NonNull TextView textView) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.textView = textView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AutoSignInBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and does not attach.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AutoSignInBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated unattached and added afterwards, so the returned binding's root
        // is always the inflated view, never the parent; parent must be non-null when
        // attachToParent is true or addView throws.
        View root = inflater.inflate(R.layout.activity_auto_member_sign_in, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AutoSignInBinding bind(@NonNull View rootView) {
        // id is set before each lookup so that, after a break out of the labeled block, it names
        // the missing view; lookups run cancel, confirm, then text, so only the first missing one
        // is reported.
        int id;
        missingId: {
            id = R.id.auto_sign_in_cancel;
            ButtonDPL cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.auto_sign_in_confirm;
            ButtonDPL confirmButton = ViewBindings.findChildViewById(rootView, id);
            if (confirmButton == null) {
                break missingId;
            }

            id = R.id.auto_sign_in_text;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            // Assumes the layout root is a RelativeLayout; any other root type throws
            // ClassCastException here.
            return new AutoSignInBinding((RelativeLayout) rootView, cancelButton, confirmButton,
                    textView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
