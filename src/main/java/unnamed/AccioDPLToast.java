/*
 * A static toast facade: every call shares one application, strategy and style held in static
 * fields. The context-taking entry points first call initIfNeeded, then replace the shared style
 * through setIconRes and reposition it through applyPosition. They then build a ToastConfig and
 * pass it to show, which fills in any unset strategy, style and duration before handing the config
 * to the strategy. Icon and position stay on the shared style after each call, so every toast sets
 * both again before showing. Exceptions in the wrapped entry points are swallowed unless
 * rethrows() reports debug mode.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.view.Gravity;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;

import com.galnetra.android.app.R;
import com.galnetra.android.toast.config.IToast;
import com.galnetra.android.toast.config.IToastStrategy;
import com.galnetra.android.toast.impl.DefaultToastStrategy;
import com.galnetra.android.toast.lifecycle.ForegroundActivityManager;
import com.galnetra.android.toast.style.IToastStyle;

public final class AccioDPLToast {

    /**
     * A Boolean rather than a boolean so that null can mean "not yet read", which makes isDebug
     * read the manifest flag. Starting at false, isDebug returns false until setDebug or an
     * assignment changes it.
     */
    public static Boolean debuggable = false;
    public static boolean initialized = false;
    /**
     * Only the first initActivity or initApplication call sets this, and no shown code replaces it
     * afterwards; checkInitialized tests only this field.
     */
    public static Application application;
    /**
     * The style every toast falls back to. setIconRes swaps in a new CustomToastStyle and
     * applyPosition mutates it in place, so the icon and position carry over to later toasts.
     */
    public static IToastStyle<?> style;
    public static IToastStrategy strategy;

    /**
     * Resource lookups need the application. Before any init these throw IllegalStateException
     * from checkInitialized, and they have no try block to catch it.
     */
    public static void showLongResId(int id) {
        showLong(getResourceText(id));
    }

    /**
     * A null object is shown as the text "null" rather than skipped, because toText never returns
     * empty text for it.
     */
    public static void showLongObject(Object object) {
        showLong(toText(object));
    }

    public static void showShortResId(int id) {
        showShort(getResourceText(id));
    }

    public static void showShortObject(Object object) {
        showShort(toText(object));
    }

    public static void showTextResId(int id) {
        showText(getResourceText(id));
    }

    public static void showObject(Object object) {
        showText(toText(object));
    }

    public static void showWithIcon(Context context, String msg, @DrawableRes int iconId) {
        showWithIconPosition(context, msg, iconId, false);
    }

    public static void showWithIconDuration(Context context, String msg, @DrawableRes int iconId, int duration) {
        showWithIconDurationPosition(context, msg, iconId, duration, false);
    }

    /**
     * The order of steps matters. Init runs first so that a style exists. setIconRes comes next
     * because it replaces the style object, applyPosition then changes that new object, and the
     * toast is shown last.
     */
    public static void showWithIconDurationPosition(Context context, String msg, @DrawableRes int iconId, int duration, boolean centered) {
        try {
            initIfNeeded(context);
            // Style stays null when the context has no Application and nothing was set up
            // earlier. Returning here keeps setIconRes from dereferencing it.
            if (style == null) {
                return;
            }
            setIconRes(iconId);
            applyPosition(centered);
            showTextWithDuration(msg, duration);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showWithIconPosition(Context context, String msg, @DrawableRes int iconId, boolean centered) {
        try {
            initIfNeeded(context);
            if (style == null) {
                return;
            }
            setIconRes(iconId);
            applyPosition(centered);
            showText(msg);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showLongWithIcon(Context context, String msg, @DrawableRes int iconId) {
        showLongWithIconPosition(context, msg, iconId, false);
    }

    public static void showLongWithIconPosition(Context context, String msg, @DrawableRes int iconId, boolean centered) {
        try {
            initIfNeeded(context);
            if (style == null) {
                return;
            }
            setIconRes(iconId);
            applyPosition(centered);
            showLong(msg);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showText(Context context, String msg) {
        showTextWithPosition(context, msg, false);
    }

    public static void showWithDuration(Context context, String msg, int duration) {
        showWithDurationPosition(context, msg, duration, false);
    }

    public static void showWithDurationPosition(Context context, String msg, int duration, boolean centered) {
        try {
            initIfNeeded(context);
            // The plain-text variants pass -1 as the icon id, where the success and warning
            // variants pass drawable resources.
            setIconRes(-1);
            applyPosition(centered);
            showTextWithDuration(msg, duration);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showTextWithPosition(Context context, String msg, boolean centered) {
        try {
            initIfNeeded(context);
            setIconRes(-1);
            applyPosition(centered);
            showText(msg);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showLongText(Context context, String msg) {
        showLongTextWithPosition(context, msg, false);
    }

    public static void showLongTextWithPosition(Context context, String msg, boolean centered) {
        try {
            initIfNeeded(context);
            setIconRes(-1);
            applyPosition(centered);
            showLong(msg);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showSuccess(Context context, String msg) {
        showSuccessWithPosition(context, msg, false);
    }

    public static void showSuccessWithDuration(Context context, String msg, int duration) {
        showSuccessWithDurationPosition(context, msg, duration, false);
    }

    public static void showSuccessWithDurationPosition(Context context, String msg, int duration, boolean centered) {
        try {
            initIfNeeded(context);
            if (style == null) {
                return;
            }
            setIconRes(R.drawable.ic_toast_success);
            applyPosition(centered);
            showTextWithDuration(msg, duration);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showSuccessWithPosition(Context context, String msg, boolean centered) {
        try {
            initIfNeeded(context);
            if (style == null) {
                return;
            }
            setIconRes(R.drawable.ic_toast_success);
            applyPosition(centered);
            showText(msg);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showSuccessText(Context context, String msg) {
        showSuccessTextWithPosition(context, msg, false);
    }

    public static void showSuccessTextWithPosition(Context context, String msg, boolean centered) {
        try {
            initIfNeeded(context);
            if (style == null) {
                return;
            }
            // Here the position is set before the icon. setIconRes copies gravity and offsets from
            // the current style, so the result matches the other order.
            applyPosition(centered);
            setIconRes(R.drawable.ic_toast_success);
            showText(msg);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showWarning(Context context, String msg) {
        showWarningTextWithPosition(context, msg, false);
    }

    public static void showWarningWithDuration(Context context, String msg, int duration) {
        showWarningWithDurationPosition(context, msg, duration, false);
    }

    public static void showWarningWithDurationPosition(Context context, String msg, int duration, boolean centered) {
        try {
            initIfNeeded(context);
            if (style == null) {
                return;
            }
            setIconRes(R.drawable.accio_ic_inquiry_status_warning);
            applyPosition(centered);
            showTextWithDuration(msg, duration);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showWarningTextWithPosition(Context context, String msg, boolean centered) {
        try {
            initIfNeeded(context);
            if (style == null) {
                return;
            }
            setIconRes(R.drawable.accio_ic_inquiry_status_warning);
            applyPosition(centered);
            showText(msg);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    public static void showError(Context context, String msg) {
        showErrorWithPosition(context, msg, false);
    }

    /**
     * Errors reuse the warning drawable and always show with the long duration through showLong.
     */
    public static void showErrorWithPosition(Context context, String msg, boolean centered) {
        try {
            initIfNeeded(context);
            if (style == null) {
                return;
            }
            applyPosition(centered);
            setIconRes(R.drawable.accio_ic_inquiry_status_warning);
            showLong(msg);
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    /**
     * Builds a fresh ToastConfig on each call. Its style and strategy are left for show to fill
     * from the shared fields.
     */
    public static void showTextWithDuration(CharSequence text, int duration) {
        ToastConfig config = new ToastConfig();
        config.text = text;
        config.duration = duration;
        show(config);
    }

    public static void showLong(CharSequence text) {
        ToastConfig config = new ToastConfig();
        config.text = text;
        // Duration is 1 here and 0 in showShort; show passes these values to the strategy
        // unchanged.
        config.duration = 1;
        show(config);
    }

    public static void showShort(CharSequence text) {
        ToastConfig config = new ToastConfig();
        config.text = text;
        config.duration = 0;
        show(config);
    }

    public static void showText(CharSequence text) {
        ToastConfig config = new ToastConfig();
        config.text = text;
        if (style != null) {
            config.style = style;
        }
        show(config);
    }

    /**
     * Passing the current style keeps any style set earlier. If none exists yet, initActivity
     * creates a CustomToastStyle.
     */
    public static void initWithActivity(Activity activity) {
        initWithActivityStyle(activity, style);
    }

    /**
     * A null style is passed, so initActivity always replaces the shared style with a new
     * CustomToastStyle.
     */
    public static void initWithActivityStrategy(Activity activity, IToastStrategy strategy) {
        initActivity(activity, strategy, null);
    }

    public static void initWithActivityStyle(Activity activity, IToastStyle<?> style) {
        initActivity(activity, null, style);
    }

    public static void initWithApplication(Application application) {
        initWithApplicationStyle(application, style);
    }

    public static void initWithApplicationStrategy(Application application, IToastStrategy strategy) {
        initApplication(application, strategy, null);
    }

    public static void initWithApplicationStyle(Application application, IToastStyle<?> style) {
        initApplication(application, null, style);
    }

    public static IToastStrategy getStrategy() {
        return strategy;
    }

    /**
     * checkInitialized runs before the text check, so an uninitialized call throws even for empty
     * text. Null or empty text then returns silently, and each unset config field is filled from
     * the shared state.
     */
    public static void show(ToastConfig config) {
        checkInitialized();
        if (config.text == null || config.text.length() == 0) {
            return;
        }
        if (config.strategy == null) {
            config.strategy = strategy;
        }
        // 如果配置对象的样式为空，则使用默认样式
        if (config.style == null) {
            config.style = style;
        }
        // an unset duration (-1) falls back to the short one
        if (config.duration == -1) {
            config.duration = 0;
        }
        // Needs a non-null strategy, which checkInitialized does not test; the init methods always
        // set one.
        config.strategy.showToast(config);
    }

    public static void checkInitialized() {
        if (application == null) {
            throw new IllegalStateException("AccioDPLToast has not been initialized");
        }
    }

    /**
     * Stricter than checkInitialized because application, strategy and style must all be set.
     * initIfNeeded therefore runs init again until each of them exists.
     */
    public static boolean isInitialized() {
        return application != null && strategy != null && style != null;
    }

    /**
     * An Activity initializes directly; any other context, such as a Service, initializes through
     * its Application. Both strategies apply the AccioDPLToast style resource to ActivityToast
     * toasts.
     */
    public static void initIfNeeded(Context context) {
        try {
            if (!isInitialized()) {
                // A null context, or one whose application context is not an Application, leaves
                // everything unset. The show that follows then fails checkInitialized.
                if (context instanceof Activity) {
                    initWithActivityStrategy((Activity) context, new DefaultToastStrategy() {
                        @Override
                        public IToast createToast(IToastStyle<?> style) {
                            IToast toast = super.createToast(style);
                            if (toast instanceof ActivityToast) {
                                ((ActivityToast) toast).setStyleRes(R.style.AccioDPLToast);
                            }
                            return toast;
                        }
                    });
                } else if (context != null && context.getApplicationContext() instanceof Application) {
                    initWithApplicationStrategy((Application) context.getApplicationContext(), new DefaultToastStrategy() {
                        @Override
                        public IToast createToast(IToastStyle<?> style) {
                            IToast toast = super.createToast(style);
                            if (toast instanceof ActivityToast) {
                                ((ActivityToast) toast).setStyleRes(R.style.AccioDPLToast);
                            }
                            return toast;
                        }
                    });
                }
            }
        } catch (Exception e) {
            if (rethrows()) throw e;
        }
    }

    /**
     * The first application is kept, but later calls still replace the strategy and the style.
     * application is assigned before setStrategy so that setStrategy can set up the strategy's
     * foreground activity manager with it.
     */
    public static void initActivity(Activity activity, IToastStrategy strategy, IToastStyle<?> style) {
        if (application == null) {
            application = activity.getApplication();
        }
        if (strategy == null) {
            strategy = new DefaultToastStrategy();
        }
        AccioDPLToast.strategy = strategy;
        setStrategy(strategy);
        // Seeds the foreground activity only when the manager has none, so a later init leaves the
        // activity it already tracks in place.
        if (ForegroundActivityManager.getInstance().getForegroundActivity() == null) {
            ForegroundActivityManager.getInstance().setForegroundActivity(activity);
        }
        if (style == null) {
            style = new CustomToastStyle();
        }
        AccioDPLToast.style = style;
        setStyle(style);
    }

    /**
     * Works like initActivity without the foreground activity seeding, which needs an Activity.
     */
    public static void initApplication(Application application, IToastStrategy strategy, IToastStyle<?> style) {
        if (AccioDPLToast.application == null) {
            AccioDPLToast.application = application;
        }
        if (strategy == null) {
            strategy = new DefaultToastStrategy();
        }
        AccioDPLToast.strategy = strategy;
        setStrategy(strategy);
        if (style == null) {
            style = new CustomToastStyle();
        }
        AccioDPLToast.style = style;
        setStyle(style);
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application info only while debuggable is null, and caches
     * the result. If it has to read and no application is set, it throws IllegalStateException.
     */
    public static boolean isDebug() {
        if (debuggable == null) {
            checkInitialized();
            boolean debug = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            debuggable = debug;
        }
        return debuggable;
    }

    /**
     * Decides whether the catch blocks rethrow. Example: debuggable false gives false, and
     * debuggable null with an application set gives the manifest's debuggable flag.
     */
    private static boolean rethrows() {
        // Without an application the manifest flag cannot be read.
        if (debuggable == null && application == null) {
            return false;
        }
        return isDebug();
    }

    public static void setDebug(boolean debug) {
        debuggable = debug;
    }

    public static void setIconRes(@DrawableRes int id) {
        // Builds a new style object that copies gravity, offsets and margins from the current one
        // and adds the new icon id. The current style must therefore be non-null.
        setStyle(new CustomToastStyle(style.getGravity(), style.getXOffset(), style.getYOffset(), style.getHorizontalMargin(), style.getVerticalMargin(), id));
    }

    public static void setLayoutRes(@LayoutRes int id) {
        // Same copy as setIconRes, except that the layout id is passed as the first constructor
        // argument.
        setStyle(new CustomToastStyle(id, style.getGravity(), style.getXOffset(), style.getYOffset(),
                style.getHorizontalMargin(), style.getVerticalMargin()));
    }

    public static void setStrategy(IToastStrategy strategy) {
        AccioDPLToast.strategy = strategy;
        if (application != null) {
            // With no application set, the strategy's foreground activity manager is not
            // initialized here.
            strategy.initForegroundActivityManager(application);
        }
    }

    public static void setStyle(IToastStyle<?> style) {
        if (AccioDPLToast.style != style) {
            AccioDPLToast.style = style;
        }
    }

    /**
     * Changes the shared style itself, so the position lasts for later toasts until it is set
     * again. Centered uses no offset; bottom placement sits 120 dp up, converted by
     * ToastUtils.dp2px.
     */
    public static void applyPosition(boolean centered) {
        if (centered) {
            style.setGravity(Gravity.CENTER);
            style.setYOffset(0);
        } else {
            style.setGravity(Gravity.BOTTOM);
            style.setYOffset(ToastUtils.dp2px(120.0F));
        }
    }

    public static CharSequence getResourceText(int id) {
        checkInitialized();
        try {
            return application.getResources().getText(id);
        } catch (Resources.NotFoundException e) {
            // An unknown id falls back to its number as text; for example, id 42 shows "42".
            return String.valueOf(id);
        }
    }

    public static CharSequence toText(Object object) {
        return object != null ? object.toString() : "null";
    }

    public static void cancelAll() {
        // Clears the icon on the shared style first, then cancels through the strategy, which must
        // already be set.
        if(style instanceof CustomToastStyle) {
            ((CustomToastStyle) style).clearIcon();
        }
        strategy.cancelToast();
    }
}
