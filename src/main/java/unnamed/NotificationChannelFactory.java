package unnamed;

import android.app.NotificationChannel;

/** Makes a notification channel with the given id, user-visible name and importance (API 26+). */
public final class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
