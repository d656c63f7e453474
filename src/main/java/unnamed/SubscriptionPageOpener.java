package unnamed;

import android.alibaba.member.subscription.facade.SubscriptionEntryHelper;
import android.app.Activity;
import android.content.Context;

/** Opens the subscription page from a context; only an Activity can host it. */
public final class SubscriptionPageOpener {

    public static final String SOURCE = "openGoogleSubscription";

    private SubscriptionPageOpener() {
    }

    public static void open(Context context) {
        if (context instanceof Activity) {
            SubscriptionEntryHelper.show((Activity) context, SOURCE, "");
        } else {
            DplLogger.logError("SubscriptionPageOpener", "open: no Activity to host the subscription page");
        }
    }
}
