package unnamed;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

/**
 * Helpers of the modal popup (BaseModalPopupActivity): its options read from the opening link's query
 * or the intent's extras, and the dimmed backdrop behind it.
 */
public final class ModalPopupUtils {

    /** The backdrop's darkest shade: black at 60%. */
    private static final int MAX_BACKDROP_ALPHA = 0x99;

    private ModalPopupUtils() {
    }

    public static final class Constants {
        /** The value that switches an on/off option on (compared ignoring case). */
        public static final String ENABLE_VALUE = "true";

        private Constants() {
        }
    }

    /** The options callers open a popup with ("popupHeightType", "enablePopupSwipeClose"). */
    public static final class PopupOptions {
        /** "1" full height less the navigation bar, "2" 85%, "3" 60%, "4" the "height" given in px. */
        public static final String HEIGHT_TYPE_DEFAULT = "2";
        public static final String SWIPE_CLOSE_DEFAULT = Constants.ENABLE_VALUE;
        public static String heightType = HEIGHT_TYPE_DEFAULT;
        public static String enableSwipeClose = SWIPE_CLOSE_DEFAULT;

        private PopupOptions() {
        }
    }

    /** The backdrop colour at the given openness (0 clear .. 1 fully dimmed). */
    public static int getBackgroundColor(float fraction) {
        float f = Math.max(0f, Math.min(1f, fraction));
        return Color.argb(Math.round(MAX_BACKDROP_ALPHA * f), 0, 0, 0);
    }

    /** Fades the view's background between two openness values over the duration (ms). */
    public static void animateBackground(float from, float to, long duration, final View view) {
        if (view == null) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> view.setBackgroundColor(getBackgroundColor((Float) a.getAnimatedValue())));
        animator.start();
    }

    /** The query parameters of the link the popup was opened with; null when it has no link query. */
    public static HashMap<String, String> parseScheme(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.isOpaque() || uri.getQuery() == null) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    /** The intent's extras as text; null when it has none. */
    public static HashMap<String, String> parseExtras(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                params.put(key, String.valueOf(value));
            }
        }
        return params;
    }
}
