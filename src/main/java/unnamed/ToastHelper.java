package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages shown as toasts. Nothing is shown without a context or text.
 */
public class ToastHelper {

    public static void showToastWithDuration(Context context, String message, int duration) {
        if (context == null || message == null || message.length() == 0) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), message, duration).show();
    }

    public static void showResToast(Context context, int messageId, int duration) {
        if (context == null) {
            return;
        }
        showToastWithDuration(context, context.getString(messageId), duration);
    }
}
