package unnamed;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.model.TrackMap;

/**
 * Tracking of the choices made on the account auth-binding dialog (the state after each tap).
 */
public final class AuthBindingEvents {

    private static final PageTrackInfo AUTH_BINDING_PAGE = new PageTrackInfo("Page_AuthBinding");

    private AuthBindingEvents() {
    }

    public static void onAgreementChecked(boolean checked) {
        EventTracker.sendEvent(AUTH_BINDING_PAGE, "agreement_check", new TrackMap("checked", String.valueOf(checked)));
    }

    public static void onSyncChecked(boolean checked) {
        EventTracker.sendEvent(AUTH_BINDING_PAGE, "sync_check", new TrackMap("checked", String.valueOf(checked)));
    }
}
