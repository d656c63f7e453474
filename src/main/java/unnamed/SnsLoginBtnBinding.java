/*
 * View binding for a layout whose root is itself an SNSButton. Both inflate variants inflate the
 * layout unattached, optionally add it to the parent, and pass the root to bind. bind casts the
 * root and uses that one view as both the root and primaryButton, so the two fields always hold
 * the same object.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galnetra.android.app.R;
import com.taobao.android.sns4android.widget.SNSButton;

public final class SnsLoginBtnBinding implements ViewBinding {
    @NonNull
    public final SNSButton rootView;

    @NonNull
    public final SNSButton primaryButton;

    public SnsLoginBtnBinding(@NonNull SNSButton rootView, @NonNull SNSButton primaryButton) {
        this.rootView = rootView;
        this.primaryButton = primaryButton;
    }

    @Override
    @NonNull
    public SNSButton getRoot() {
        return rootView;
    }

    @NonNull
    public static SnsLoginBtnBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SnsLoginBtnBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added afterwards, so the root is the button itself; parent must
        // be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.layout_sns_login_btn_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SnsLoginBtnBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // No child lookup: the root must be an SNSButton or the cast throws ClassCastException.
        SNSButton primaryButton = (SNSButton) rootView;

        return new SnsLoginBtnBinding(primaryButton, primaryButton);
    }
}
