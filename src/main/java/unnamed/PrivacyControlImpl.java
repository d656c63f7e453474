package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.alibaba.android.intl.privacy.interfaces.PrivacyControlInterface;
import com.galnetra.android.app.R;

/**
 * The app's privacy consent: kept under KEY_IS_AGREE_PRIVACY (also read by the SDKs that may only
 * start after consent), asked with a dialog that cannot be dismissed without an answer.
 */
public class PrivacyControlImpl implements PrivacyControlInterface {

    public static final String KEY_IS_AGREE_PRIVACY = "KEY_IS_AGREE_PRIVACY";

    @Override
    public boolean isPrivacyAgreed(Context context) {
        return PreferenceHelper.getBoolean2(context, KEY_IS_AGREE_PRIVACY, false);
    }

    @Override
    public void showPrivacyDialog(Activity activity, PrivacyCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_dialog_title)
                .setMessage(R.string.privacy_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_dialog_agree, (dialog, which) -> callback.onAgree())
                .setNegativeButton(R.string.privacy_dialog_disagree, (dialog, which) -> callback.onDisagree())
                .show();
    }

    @Override
    public void onPrivacyAgreed(Context context) {
        PreferenceHelper.putBoolean(context, KEY_IS_AGREE_PRIVACY, true);
    }
}
