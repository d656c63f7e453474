package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of an agreement check box row included in the SMS login layout
 * (CustomSmsLoginLayoutBinding); the row's own views are not looked up by any code.
 */
public final class PrivacyCheckboxBinding implements ViewBinding {
    @NonNull
    public final View rootView;

    private PrivacyCheckboxBinding(@NonNull View rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static PrivacyCheckboxBinding bind(@NonNull View rootView) {
        return new PrivacyCheckboxBinding(rootView);
    }
}
