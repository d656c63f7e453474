package android.alibaba.member.subscription.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/** A spinner shown while the store loads a product before the purchase sheet opens. */
public class LoadingDialogFragment extends DialogFragment {

    public static final String TAG = "SubscriptionLoadingDialog";

    public static LoadingDialogFragment newInstance() {
        return new LoadingDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(new ProgressBar(requireContext()));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(false);
        return dialog;
    }

    /** Shows it unless the fragment manager has already saved its state. */
    public void showSafely(FragmentManager manager) {
        if (manager == null || manager.isStateSaved() || isAdded()) {
            return;
        }
        showNow(manager, TAG);
    }

    /** Dismisses it if it is showing, also after the state was saved. */
    public void dismissSafely() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
