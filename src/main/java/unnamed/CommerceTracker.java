package unnamed;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.model.TrackMap;

/**
 * Tracking of the settings the user changes.
 */
public final class CommerceTracker {

    private static final PageTrackInfo SETTINGS_PAGE = new PageTrackInfo("Page_Settings");

    private CommerceTracker() {
    }

    public static void trackNetworkAcceleration(boolean enabled) {
        EventTracker.sendEvent(SETTINGS_PAGE, ":::accio_about.network_acceleration_clk",
                new TrackMap("enabled", String.valueOf(enabled)));
    }

    private static String sCurrency;
    private static String sDeliverTo;

    /** Records the account's currency; a change from the one known before is reported. */
    public static void updateCurrency(String currency) {
        if (sCurrency != null && currency != null && !currency.equals(sCurrency)) {
            EventTracker.sendEvent(SETTINGS_PAGE, ":::accio_settings.currency_update",
                    new TrackMap("from", sCurrency).addMap("to", currency));
        }
        sCurrency = currency;
    }

    /** Records the account's deliver-to country; a change from the one known before is reported. */
    public static void updateDeliverTo(String deliverTo) {
        if (sDeliverTo != null && deliverTo != null && !deliverTo.equals(sDeliverTo)) {
            EventTracker.sendEvent(SETTINGS_PAGE, ":::accio_settings.deliver_to_update",
                    new TrackMap("from", sDeliverTo).addMap("to", deliverTo));
        }
        sDeliverTo = deliverTo;
    }

    /** The appearance row is shown again: its current value is reported. */
    public static void beforeAppearanceUpdate() {
        EventTracker.sendEvent(SETTINGS_PAGE, ":::accio_settings.appearance_exp",
                new TrackMap("theme", ThemeUtils.currentTheme()));
    }

    /** The notification switch is shown again. */
    public static void beforeNotificationSwitchUpdate() {
        EventTracker.sendEvent(SETTINGS_PAGE, ":::accio_settings.notification_switch_exp", new TrackMap());
    }

    /** The notification tips are shown again: reported with whether system notifications are on. */
    public static void beforeNotificationTipsUpdate(android.content.Context context) {
        EventTracker.sendEvent(SETTINGS_PAGE, ":::accio_settings.notification_tips_exp",
                new TrackMap("enabled", String.valueOf(
                        com.alibaba.intl.android.notification.NotificationUtil.isSystemNotificationEnabled(context))));
    }
}
