/*
 * Helpers for toasts: applying a style, converting units, reading screen size, choosing a
 * duration, and deciding whether the newer platform toast behavior applies. isNewToastEnabled asks
 * isChangeEnabled about one compat change id, and the two show methods hand off to ToastHelper.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.galnetra.android.toast.config.IToast;
import com.galnetra.android.toast.style.IToastStyle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ToastUtils {

    public static void applyStyle(IToast toast, IToastStyle<?> style, Application application) {
        // The style supplies the view, the gravity with its x and y offsets, and the horizontal
        // and vertical margins.
        toast.setView(style.createView(application));
        toast.setGravity(style.getGravity(), style.getXOffset(), style.getYOffset());
        toast.setMargin(style.getHorizontalMargin(), style.getVerticalMargin());
    }

    public static int dp2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 gives 28
        // px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getDuration(ToastConfig config) {
        int duration = 0;
        // A durationType of 0 gives 1000 ms and 1 gives 1500 ms; any other value gives 0.
        switch (config.durationType) {
            case 0:
                duration = 1000;
                break;
            case 1:
                duration = 1500;
                break;
        }
        return duration;
    }

    public static int getScreenHeight() {
        // Reads the system Resources rather than an activity's, so no context is needed.
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth() {
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    private static final long ANDROID_R_TOAST = 147798919;

    /**
     * 判断一个 compat changeId 是否被启用
     */
    @SuppressLint("PrivateApi")
    public static boolean isChangeEnabled(long changeId) {
        // Below Android R every change counts as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true;
        }

        try {
            Class<?> compatChanges = Class.forName("android.app.compat.CompatChanges");
            Method method = compatChanges.getMethod("isChangeEnabled", long.class);
            method.setAccessible(true);
            // Calls the static CompatChanges.isChangeEnabled reflectively and parses the result
            // from its string form. The four reflection exceptions return false, while other
            // exceptions propagate.
            Object invoke = method.invoke(null, changeId);
            return Boolean.parseBoolean(String.valueOf(invoke));
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            return false;
        }
    }

    public static boolean isNewToastEnabled() {
        return isChangeEnabled(ANDROID_R_TOAST);
    }

    /**
     * 是否使用兼容的 Toast
     *
     * @param toast       吐司对象
     * @param application Application 对象
     */
    public static boolean isCompatToast(IToast toast, Application application) {
        // True when the toast is a ActivityToast, the device is below R, or the app targets below
        // R.
        return toast instanceof ActivityToast ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                application.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R;
    }

    public static void showToast(android.content.Context context, int messageId, int duration) {
        ToastHelper.showToast(context, messageId, duration);
    }

    public static void showTextToast(android.content.Context context, String message, int duration) {
        ToastHelper.showToastText(context, message, duration);
    }
}
