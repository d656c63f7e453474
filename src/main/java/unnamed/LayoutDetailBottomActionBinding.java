/*
 * Binds the two button TextViews of the layout_detail_bottom_action_view layout. bind looks each
 * one up by id under a root view and throws NullPointerException naming the first id not found.
 * inflate adds the layout's views to a parent and then binds that parent.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

public final class LayoutDetailBottomActionBinding implements ViewBinding {
    @NonNull
    public final View rootView;

    @NonNull
    public final TextView btnChatNow;

    @NonNull
    public final TextView btnVisitSite;

    public LayoutDetailBottomActionBinding(@NonNull View rootView, @NonNull TextView btnChatNow,
        @NonNull TextView btnVisitSite) {
        this.rootView = rootView;
        this.btnChatNow = btnChatNow;
        this.btnVisitSite = btnVisitSite;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutDetailBottomActionBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of the labeled block with id still holding that view's id.
        // The code after the block turns the id into its resource name for the message.
        missingId: {
            id = R.id.btn_chat_now;
            TextView btnChatNow = ViewBindings.findChildViewById(rootView, id);
            if (btnChatNow == null) {
                break missingId;
            }

            id = R.id.btn_visit_site;
            TextView btnVisitSite = ViewBindings.findChildViewById(rootView, id);
            if (btnVisitSite == null) {
                break missingId;
            }

            return new LayoutDetailBottomActionBinding(rootView, btnChatNow, btnVisitSite);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static LayoutDetailBottomActionBinding inflate(@NonNull LayoutInflater inflater,
        @NonNull ViewGroup parent) {
        // Checked at runtime because @NonNull is not enforced.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // Inflating with a parent attaches the views to it, so the parent itself is bound as the
        // root.
        inflater.inflate(R.layout.layout_detail_bottom_action_view, parent);
        return bind(parent);
    }
}
