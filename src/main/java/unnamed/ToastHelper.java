/*
 * Every public method goes through one of two routes. String-resource calls go through
 * showResToast, which resolves the id with the given context and passes the text on. Text calls go
 * to showToastWithDuration, which shows the toast on the application context. The many names are
 * aliases for these two routes, either with a fixed short or long length or with a duration the
 * caller supplies.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages shown as toasts. Nothing is shown without a context or text.
 */
public class ToastHelper {

    public static void showToastRes(Context context, int messageId) {
        showResToast(context, messageId, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(Context context, String message, int duration) {
        // A null context, null text or empty text returns without showing anything, so callers
        // need not check first.
        if (context == null || message == null || message.length() == 0) {
            return;
        }
        // Building the toast on the application context keeps it from referencing the calling
        // activity. The duration goes straight to Toast.makeText, which documents LENGTH_SHORT and
        // LENGTH_LONG.
        Toast.makeText(context.getApplicationContext(), message, duration).show();
    }

    public static void showResToast(Context context, int messageId, int duration) {
        // The context must be checked here, before getString, because getString needs it.
        // showToastWithDuration's own null check comes too late to prevent that call.
        if (context == null) {
            return;
        }
        // A messageId that names no string makes getString throw Resources.NotFoundException. A
        // resource whose string is empty shows nothing, because the empty-text guard runs after
        // the resource is resolved.
        showToastWithDuration(context, context.getString(messageId), duration);
    }

    // The short forms callers use: a string resource or a text, shown short unless a duration is given.

    public static void showToastByResId(Context context, int messageId, int duration) {
        showResToast(context, messageId, duration);
    }

    public static void showToastText(Context context, String message) {
        showToastWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, int messageId) {
        showResToast(context, messageId, Toast.LENGTH_LONG);
    }

    public static void showTextToast(Context context, String message) {
        showToastWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToastById(Context context, int messageId) {
        showResToast(context, messageId, Toast.LENGTH_SHORT);
    }

    public static void showStringRes(Context context, int messageId) {
        showResToast(context, messageId, Toast.LENGTH_SHORT);
    }

    /** A toast for debug builds only. */
    public static void showDebugToast(Context context, String message) {
        // The debug check runs before any context or text guard, so nothing at all happens while
        // ImLog.debug() returns false.
        if (com.alibaba.openatm.util.ImLog.debug()) {
            showToastWithDuration(context, message, Toast.LENGTH_SHORT);
        }
    }

    public static void showToastText(Context context, String message, int duration) {
        showToastWithDuration(context, message, duration);
    }

    public static void showTextToast(Context context, String message, int duration) {
        showToastWithDuration(context, message, duration);
    }

    public static void showToast(Context context, int messageId) {
        showResToast(context, messageId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int messageId, int duration) {
        showResToast(context, messageId, duration);
    }

    public static void showToast(Context context, String message) {
        showToastWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String message, int duration) {
        showToastWithDuration(context, message, duration);
    }

    public static void show(Context context, int messageId) {
        showResToast(context, messageId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int messageId, int duration) {
        showResToast(context, messageId, duration);
    }

    public static void show(Context context, String message) {
        showToastWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    public static void showText(Context context, String message) {
        showToastWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    public static void showText(Context context, String message, int duration) {
        showToastWithDuration(context, message, duration);
    }

    public static void showTextRes(Context context, int messageId, int duration) {
        showResToast(context, messageId, duration);
    }

    /** An error message, shown a little longer than a plain one. */
    public static void showError(Context context, String message) {
        // Uses Toast.LENGTH_LONG, where the plain text forms use LENGTH_SHORT.
        showToastWithDuration(context, message, Toast.LENGTH_LONG);
    }
}
