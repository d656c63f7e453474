package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Keeps the system autofill service away from a window's views.
 */
public class AutofillUtil {

    public static void disableAutofill(Window window) {
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }
}
