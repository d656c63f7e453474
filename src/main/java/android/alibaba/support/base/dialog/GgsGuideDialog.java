package android.alibaba.support.base.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.galnetra.android.app.R;

/**
 * Tells a buyer that this partner's messages are handled by the platform's guard (the chat shows
 * it when a guarded partner's page is touched); one dialog per scene at a time.
 */
public class GgsGuideDialog extends DialogFragment {

    private static final String KEY_CANCELABLE = "cancelable";

    public static void showDialog(@Nullable FragmentManager fragmentManager, boolean cancelable, String scene) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        String tag = "GgsGuideDialog_" + scene;
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }
        GgsGuideDialog dialog = new GgsGuideDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_CANCELABLE, cancelable);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        boolean cancelable = getArguments() == null || getArguments().getBoolean(KEY_CANCELABLE, true);
        setCancelable(cancelable);
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.ggs_guide_dialog_content)
                .setPositiveButton(R.string.common_ok, null)
                .create();
    }
}
