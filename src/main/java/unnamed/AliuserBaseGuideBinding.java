/*
 * Binds the views of the aliuser_fragment_base_guide layout to typed fields so callers reach them
 * without repeated ID lookups. inflateWithParent inflates the layout unattached, optionally adds
 * it to the given parent, and passes the view to bind. bind looks up six children by ID and casts
 * the root to LinearLayout. It fails with an exception naming the first ID not found. inflate is
 * the shortcut with no parent and no attaching, and getRoot hands back the root layout.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.taobao.android.sns4android.widget.SNSButton;
import com.taobao.android.sns4android.widget.SNSWidget;

public final class AliuserBaseGuideBinding implements ViewBinding {
    @NonNull
    public final TextView joinForFreeTipText;
    @NonNull
    public final LinearLayout orderLayout;
    @NonNull
    public final SNSButton placeholderButton;
    @NonNull
    public final LinearLayout rootLayout;
    @NonNull
    public final ImageView sloganImage;
    @NonNull
    public final TextView signinText;
    @NonNull
    public final SNSWidget snsWidget;

    /**
     * The arguments are ordered differently from the field declarations: root, slogan image, join
     * tip text, sign-in text, placeholder button, SNS widget, order layout.
     */
    public AliuserBaseGuideBinding(@NonNull LinearLayout rootLayout, @NonNull ImageView imageView, @NonNull TextView textView, @NonNull TextView textView2, @NonNull SNSButton snsButton, @NonNull SNSWidget sNSWidget, @NonNull LinearLayout orderLayout) {
        this.rootLayout = rootLayout;
        this.sloganImage = imageView;
        this.joinForFreeTipText = textView;
        this.signinText = textView2;
        this.placeholderButton = snsButton;
        this.snsWidget = sNSWidget;
        this.orderLayout = orderLayout;
    }

    @NonNull
    public static AliuserBaseGuideBinding bind(@NonNull View view) {
        // i always holds the ID currently being looked up, so the final throw can name the exact
        // child that was missing.
        int i = R.id.aliuser_guide_fragment_id_slogan;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, i);
        if (imageView != null) {
            i = R.id.aliuser_guide_id_join_for_free_tip_tv;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView != null) {
                i = R.id.aliuser_guide_id_signin_btn;
                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                if (textView2 != null) {
                    i = R.id.aliuser_guide_placeholder_big1;
                    SNSButton snsButton = (SNSButton) ViewBindings.findChildViewById(view, i);
                    if (snsButton != null) {
                        i = R.id.aliuser_sns_widget;
                        SNSWidget sNSWidget = (SNSWidget) ViewBindings.findChildViewById(view, i);
                        if (sNSWidget != null) {
                            i = R.id.ll_order;
                            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, i);
                            if (linearLayout != null) {
                                // The root itself must be a LinearLayout; any other root type
                                // fails this cast with a ClassCastException instead of the
                                // missing-view error.
                                return new AliuserBaseGuideBinding((LinearLayout) view, imageView, textView, textView2, snsButton, sNSWidget, linearLayout);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns the numeric ID into
        // its readable resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    @NonNull
    public static AliuserBaseGuideBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflateWithParent(layoutInflater, null, false);
    }

    @NonNull
    public static AliuserBaseGuideBinding inflateWithParent(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // attachToRoot is always false, so a given parent only supplies layout parameters;
        // attaching happens separately below.
        View inflate = layoutInflater.inflate(R.layout.aliuser_fragment_base_guide, viewGroup, false);
        if (z) {
            // When z is true the parent must be non-null, otherwise this call throws a
            // NullPointerException.
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return this.rootLayout;
    }
}
