package android.alibaba.member.subscription.facade;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioDplDialog;

/**
 * The guidance sheets {@link SourceGate} opens instead of the paywall: a subscription bought through
 * the App Store is managed there, one bought on another channel on the PC, and a team (enterprise)
 * space's plan by its space. Without an Activity the guidance shows as a toast.
 */
public final class WorkEnvironmentSheet {

    private WorkEnvironmentSheet() {
    }

    /** The subscription came from the App Store: manage it there. */
    public static void openAppStoreManagement(Context context) {
        show(context, R.string.subscription_guide_app_store_title, R.string.subscription_guide_app_store_content);
    }

    /** The subscription came from another channel: manage it on the PC. */
    public static void openPcSubscription(Context context) {
        show(context, R.string.subscription_guide_pc_title, R.string.subscription_guide_pc_content);
    }

    /** The current space is a team space: its plan is the space's. */
    public static void openEnterpriseSpace(Context context) {
        show(context, R.string.subscription_guide_enterprise_title, R.string.subscription_guide_enterprise_content);
    }

    private static void show(Context context, int titleRes, int contentRes) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Toast.makeText(context.getApplicationContext(), contentRes, Toast.LENGTH_LONG).show();
            return;
        }
        new AccioDplDialog(context)
                .title(context.getString(titleRes))
                .content(context.getString(contentRes))
                .positiveText(context.getString(R.string.subscription_guide_ok))
                .show();
    }
}
