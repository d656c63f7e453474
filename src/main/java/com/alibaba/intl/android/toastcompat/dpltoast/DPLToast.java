package com.alibaba.intl.android.toastcompat.dpltoast;

import static android.widget.Toast.LENGTH_LONG;
import static android.widget.Toast.LENGTH_SHORT;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.view.Gravity;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.toastcompat.dpltoast.config.IToast;
import com.alibaba.intl.android.toastcompat.dpltoast.config.IToastStrategy;
import com.alibaba.intl.android.toastcompat.dpltoast.config.ToastParams;
import com.alibaba.intl.android.toastcompat.dpltoast.impl.CustomToast;
import com.alibaba.intl.android.toastcompat.dpltoast.impl.ToastStrategy;
import com.alibaba.intl.android.toastcompat.dpltoast.lifecycle.ForegroundActivityManager;
import com.alibaba.intl.android.toastcompat.dpltoast.style.DPLToastStyle;
import com.alibaba.intl.android.toastcompat.dpltoast.style.IToastStyle;
import com.alibaba.intl.android.toastcompat.dpltoast.util.DPLToastUtil;

/**
 * <p>
 * Static entry point for showing toasts through a configurable {@link IToastStrategy} and {@link IToastStyle}.
 * </p>
 * <p>
 * To configure the default {@link IToastStrategy} and {@link IToastStyle} while initializing the framework, call
 * {@link #initWithApplication(Application, IToastStrategy, IToastStyle)} or one of the {@code init} overloads.
 * </p>
 * <p>
 * The strategy can be replaced with {@link #setStrategy(IToastStrategy)} and read with {@link #getStrategy()}; the
 * style can be replaced with {@link #setStyle(IToastStyle)}.
 * </p>
 */
public final class DPLToast {

    /**
     * Assigned only while still null, so the first init call fixes it and later calls never
     * replace it.
     */
    private static Application sApplication;

    /**
     * {@link IToastStrategy}
     */
    private static IToastStrategy sToastStrategy;

    /**
     * The current {@link IToastStyle}.
     */
    private static IToastStyle<?> sToastStyle;

    /**
     * Utility class
     */
    private DPLToast() {
    }

    /**
     * Cancels the toast through the current {@link IToastStrategy}. Whether anything happens depends on the
     * strategy's implementation of the cancel method.
     */
    public static void cancel() {
        // Before a strategy is set there is nothing to cancel.
        if (sToastStrategy == null) {
            return;
        }
        sToastStrategy.cancelToast();
    }

    /**
     * @throws IllegalStateException Throws an exception when calling this method before initialization.
     */
    private static void checkInitStatus() {
        if (sApplication == null) {
            throw new IllegalStateException("DPLToast has not been initialized");
        }
    }

    /**
     * This method is called to set whether the toast is displayed in the center of the screen.
     *
     * @param show the flag indicating whether the toast is displayed in the center of the screen.
     */
    public static void configShowAtScreenCenter(boolean show) {
        // Changes the shared style, so the position persists for every later toast until it is set
        // again.
        if (show) {
            sToastStyle.setGravity(Gravity.CENTER);
            sToastStyle.setYOffset(0);
        } else {
            sToastStyle.setGravity(Gravity.BOTTOM);
            // Bottom placement is lifted 120 dp above the edge, converted to pixels for the
            // current display.
            sToastStyle.setYOffset(DPLToastUtil.dp2px(120));
        }
    }

    /**
     * Get the current toast strategy
     *
     * @return {@link #sToastStrategy}
     */
    public static IToastStrategy getStrategy() {
        return sToastStrategy;
    }

    private static boolean showAtScreenCenter = false;

    /**
     * DPLToast initialization with the application and the current style.
     *
     * @param application global application
     */
    public static void init(Application application) {
        // Passes the current style. The first call gets a new DPLToastStyle, while a re-init keeps
        // the existing style but gets a new ToastStrategy.
        init(application, sToastStyle);
    }

    private static void initDPLToastIfNot(Context context) {
        try {
            // An Activity initializes directly; any other Context, such as a Service, initializes
            // through its Application. isInit needs the application,
            // strategy and style all set, so a partial setup is initialized again here.
            if (!isInit()) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // This strategy attaches the DPLToast animation style to CustomToast
                    // instances; other toast types are returned unchanged.
                    init(activity, new ToastStrategy() {
                        @Override
                        public IToast createToast(IToastStyle<?> style) {
                            IToast toast = super.createToast(style);
                            if (toast instanceof CustomToast) {
                                CustomToast customToast = (CustomToast) toast;
                                customToast.setAnimationsId(R.style.DPLToast);
                            }
                            return toast;
                        }
                    });
                } else if (context instanceof Application
                        || (context != null && context.getApplicationContext() instanceof Application)) {
                    Application application = context instanceof Application
                            ? (Application) context : (Application) context.getApplicationContext();
                    init(application, new ToastStrategy() {
                        @Override
                        public IToast createToast(IToastStyle<?> style) {
                            IToast toast = super.createToast(style);
                            if (toast instanceof CustomToast) {
                                CustomToast customToast = (CustomToast) toast;
                                customToast.setAnimationsId(R.style.DPLToast);
                            }
                            return toast;
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Outside debug mode a failed initialization is ignored. The icon variants then show
            // nothing because sToastStyle stays null.
            if (sDebugMode) {
                throw e;
            }
        }


    }

    /**
     * Initializes DPLToast.
     *
     * @param application {@link Application} necessary; only stored if no application has been set yet
     * @param strategy    optional, a new {@link ToastStrategy} is used when null
     * @param style       optional, a new {@link DPLToastStyle} is used when null
     */
    public static void initWithApplication(Application application, IToastStrategy strategy, IToastStyle<?> style) {
        // The first application stored wins; later init calls keep it even when given a different
        // one.
        if (sApplication == null) {
            sApplication = application;
        }
        if (strategy == null) {
            strategy = new ToastStrategy();
        }
        sToastStrategy = strategy;
        // let the strategy hook into the application
        setStrategy(sToastStrategy);

        if (style == null) {
            style = new DPLToastStyle();
        }
        sToastStyle = style;
        setStyle(sToastStyle);
    }

    /**
     * Starts as FALSE, so the catch blocks can unbox it before any setDebugMode call.
     */
    private static Boolean sDebugMode = Boolean.FALSE;

    /**
     * Get the debug mode
     *
     * @return True if the debug mode is applied, and False otherwise.
     * @throws IllegalStateException Throws an exception when calling this method before initialization.
     */
    public static boolean isDebugMode() {
        if (sDebugMode == null) {
            checkInitStatus();
            sDebugMode = (sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return sDebugMode;
    }

    /**
     * Determine whether the framework is initialized.
     *
     * @return true if initialized, false otherwise
     */
    public static boolean isInit() {
        // All three fields must be set, whereas checkInitStatus tests only sApplication.
        return !(sApplication == null || sToastStrategy == null || sToastStyle == null);
    }

    private static CharSequence objectToCharSequence(Object object) {
        if (object != null) {
            return object.toString();
        }
        // The text "null" is not empty, so a null object still produces a visible toast. A null
        // CharSequence, by contrast, is skipped by show(ToastParams).
        return "null";
    }

    /**
     * Turn on debug mode. In debug mode, exceptions caught by the show helpers are rethrown.
     *
     * @param debug the flag that indicates whether the debug mode is turned on.
     */
    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    /**
     * Set the icon to be displayed on the toast.
     *
     * @param id the drawable icon id to be displayed on the toast.
     */
    public static void setIcon(@DrawableRes int id) {
        // Replaces the current style with a new DPLToastStyle that copies only gravity, offsets
        // and margins. Any other IToastStyle implementation or setting is dropped, and the new
        // icon stays in effect for later toasts.
        setStyle(new DPLToastStyle(sToastStyle.getGravity(), sToastStyle.getXOffset(), sToastStyle.getYOffset(), sToastStyle.getHorizontalMargin(), sToastStyle.getVerticalMargin(), id));
    }

    /**
     * Set the toast strategy and, if an application is set, initialize its foreground activity tracking.
     *
     * @param strategy {@link ToastStrategy}
     */
    public static void setStrategy(IToastStrategy strategy) {
        sToastStrategy = strategy;
        // Before an application is known, foreground tracking is not started. The init methods
        // call this again once sApplication is set.
        if (sApplication != null) {
            sToastStrategy.initForegroundActivityManager(sApplication);
        }
    }

    /**
     * Set the display style of the toast.
     *
     * @param style the new {@link IToastStyle}
     */
    public static void setStyle(IToastStyle<?> style) {
        if (sToastStyle != style) {
            sToastStyle = style;
        }
    }

    /**
     * Set the view to be displayed on the toast
     *
     * @param id the layout id to be displayed on the toast
     */
    public static void setView(@LayoutRes int id) {
        // The layout id comes first here, while setIcon passes the icon id last. The argument
        // order selects a different DPLToastStyle constructor.
        setStyle(new DPLToastStyle(id, sToastStyle.getGravity(), sToastStyle.getXOffset(), sToastStyle.getYOffset(), sToastStyle.getHorizontalMargin(), sToastStyle.getVerticalMargin()));
    }

    /**
     * Show a toast for a string resource id. If the resource cannot be found, the id number itself is shown.
     *
     * @param id the resource id. It is directly converted to a string when not found.
     */
    public static void show(@StringRes int id) {
        show(stringIdToCharSequence(id));
    }

    /**
     * Display a long toast for a string resource id.
     *
     * @param id the message resource id.
     */
    public static void showLong(@StringRes int id) {
        showLong(stringIdToCharSequence(id));
    }

    /**
     * Display a short toast for a string resource id.
     *
     * @param id the message resource id.
     */
    public static void showShort(@StringRes int id) {
        showShort(stringIdToCharSequence(id));
    }

    /**
     * Display the message with icon.
     *
     * @param context the app context.
     * @param content the message content.
     * @param iconId  the message icon id.
     */
    public static void showToastIconAndMessage(Context context, String content, int iconId) {
        showToastIconAndMessage(context, content, iconId, false);
    }

    /**
     * Display the long message with icon.
     *
     * @param context the app context.
     * @param content the message content.
     * @param iconId  the message icon id.
     */
    public static void showToastIconAndMessageLong(Context context, String content, int iconId) {
        showToastIconAndMessageLong(context, content, iconId, false);
    }

    /**
     * Display the message.
     *
     * @param context the app context.
     * @param content the message content.
     */
    public static void showToastMessage(Context context, String content) {
        showToastMessage(context, content, false);
    }

    /**
     * Display the long message.
     *
     * @param context the app context.
     * @param content the message content.
     */
    public static void showToastMessageLong(Context context, String content) {
        showToastMessageLong(context, content, false);
    }

    /**
     * Display the message with success icon.
     *
     * @param context the app context.
     * @param content the message content.
     */
    public static void showToastSuccessIconAndMessage(Context context, String content) {
        showToastSuccessIconAndMessage(context, content, false);
    }

    /**
     * Display the long message with success icon.
     *
     * @param context the app context.
     * @param content the message content.
     */
    public static void showToastSuccessIconAndMessageLong(Context context, String content) {
        showToastSuccessIconAndMessageLong(context, content, false);
    }

    /**
     * Convert the resource id to a character sequence, and directly use the passed number as the string if
     * resolution fails.
     *
     * @param id the resource id
     * @return what the id indicates
     */
    private static CharSequence stringIdToCharSequence(@StringRes int id) {
        // Throws IllegalStateException before initialization, because resources are read from the
        // stored application.
        checkInitStatus();
        try {
            return sApplication.getResources().getText(id);
        } catch (Resources.NotFoundException e) {
            // A missing resource shows its decimal id, e.g. id 2131755123 appears as the text
            // "2131755123".
            return String.valueOf(id);
        }
    }

    /**
     * DPLToast initialization with the given strategy and the default style.
     *
     * @param application global application
     * @param strategy    policy
     */
    public static void init(Application application, IToastStrategy strategy) {
        initWithApplication(application, strategy, null);
    }

    /**
     * Show a toast for any object, converted with {@code toString()}; {@code null} is shown as "null".
     *
     * @param object the object to show.
     */
    public static void show(@Nullable Object object) {
        // A String or other CharSequence argument binds to show(CharSequence) instead, as the more
        // specific overload; this one takes everything else.
        show(objectToCharSequence(object));
    }

    /**
     * Display a long toast for any object.
     *
     * @param object the object to show.
     */
    public static void showLong(@Nullable Object object) {
        showLong(objectToCharSequence(object));
    }

    /**
     * Display a short toast for any object.
     *
     * @param object the object to show.
     */
    public static void showShort(@Nullable Object object) {
        showShort(objectToCharSequence(object));
    }

    /**
     * Display the message with icon.
     *
     * @param context    the app context.
     * @param content    the message content.
     * @param iconId     the message icon id.
     * @param showCenter false: display toast on bottom, true: display toast at center.
     */
    public static void showToastIconAndMessage(Context context, String content, int iconId, boolean showCenter) {
        try {
            initDPLToastIfNot(context);
            if (sToastStyle != null) {
                // setIcon builds a fresh style, so the gravity and offset set next land on that
                // new style.
                setIcon(iconId);
                configShowAtScreenCenter(showCenter);
                DPLToast.show(content);
            }
        } catch (Exception e) {
            // Exceptions are rethrown only in debug mode; otherwise the toast is dropped silently.
            // Rethrowing e compiles because the try body throws only unchecked exceptions.
            if (sDebugMode) {
                throw e;
            }
        }
    }

    /**
     * Display the long message with icon.
     *
     * @param context    the app context.
     * @param content    the message content.
     * @param iconId     the message icon id.
     * @param showCenter false: display toast on bottom, true: display toast at center.
     */
    public static void showToastIconAndMessageLong(Context context, String content, int iconId, boolean showCenter) {
        try {
            initDPLToastIfNot(context);
            if (sToastStyle != null) {
                setIcon(iconId);
                configShowAtScreenCenter(showCenter);
                DPLToast.showLong(content);
            }
        } catch (Exception e) {
            if (sDebugMode) {
                throw e;
            }
        }

    }

    /**
     * Display the message without icon.
     *
     * @param context    the app context.
     * @param content    the message content.
     * @param showCenter false: display toast on bottom, true: display toast at center.
     */
    public static void showToastMessage(Context context, String content, boolean showCenter) {
        try {
            initDPLToastIfNot(context);
            // Unlike the icon variants, there is no null check on sToastStyle here. If
            // initDPLToastIfNot could not initialize, setIcon throws a NullPointerException, which
            // the catch below swallows outside debug mode.
            setIcon(-1);
            configShowAtScreenCenter(showCenter);
            DPLToast.show(content);
        } catch (Exception e) {
            if (sDebugMode) {
                throw e;
            }
        }
    }

    /**
     * Display the long message without icon.
     *
     * @param context    the app context.
     * @param content    the message content.
     * @param showCenter false: display toast on bottom, true: display toast at center.
     */
    public static void showToastMessageLong(Context context, String content, boolean showCenter) {
        try {
            initDPLToastIfNot(context);
            setIcon(-1);
            configShowAtScreenCenter(showCenter);
            DPLToast.showLong(content);
        } catch (Exception e) {
            if (sDebugMode) {
                throw e;
            }
        }
    }

    /**
     * Display the message with success icon.
     *
     * @param context    the app context.
     * @param content    the message content.
     * @param showCenter false: display toast on bottom, true: display toast at center.
     */
    public static void showToastSuccessIconAndMessage(Context context, String content, boolean showCenter) {
        try {
            initDPLToastIfNot(context);
            if (sToastStyle != null) {
                setIcon(R.drawable.ic_success);
                configShowAtScreenCenter(showCenter);
                DPLToast.show(content);
            }
        } catch (Exception e) {
            if (sDebugMode) {
                throw e;
            }

        }
    }

    /**
     * Display the long message with success icon.
     *
     * @param context    the app context.
     * @param content    the message content.
     * @param showCenter false: display toast on bottom, true: display toast at center.
     */
    public static void showToastSuccessIconAndMessageLong(Context context, String content, boolean showCenter) {
        try {
            initDPLToastIfNot(context);
            if (sToastStyle != null) {
                configShowAtScreenCenter(showCenter);
                // The order is reversed here, but the position set above survives because setIcon
                // copies gravity and offsets into the new style.
                setIcon(R.drawable.ic_success);
                DPLToast.showLong(content);
            }
        } catch (Exception e) {
            if (sDebugMode) {
                throw e;
            }
        }

    }

    /**
     * DPLToast initialization with the given style and the default strategy.
     *
     * @param application global application
     * @param style       specifies the toast style
     */
    public static void init(Application application, IToastStyle<?> style) {
        initWithApplication(application, null, style);
    }

    /**
     * Show a toast with the given text and the current style.
     *
     * @param text character sequence
     */
    public static void show(@Nullable CharSequence text) {
        ToastParams params = new ToastParams();
        params.text = text;
        // The style would be filled in by show(ToastParams) anyway; showLong and showShort rely on
        // that.
        if (sToastStyle != null) {
            params.style = sToastStyle;
        }
        DPLToast.show(params);
    }

    /**
     * Display a long toast with the given text.
     *
     * @param text character sequence
     */
    public static void showLong(@Nullable CharSequence text) {
        ToastParams params = new ToastParams();
        params.text = text;
        params.duration = LENGTH_LONG;
        DPLToast.show(params);
    }

    /**
     * Display a short toast with the given text.
     *
     * @param text character sequence
     */
    public static void showShort(@Nullable CharSequence text) {
        ToastParams params = new ToastParams();
        params.text = text;
        params.duration = LENGTH_SHORT;
        DPLToast.show(params);
    }

    /**
     * DPLToast initialization from an activity with the default strategy and the current style.
     *
     * @param activity the activity used for initialization
     * @see #init(Activity, IToastStrategy, IToastStyle)
     */
    public static void init(Activity activity) {
        // Same as the Application variant: the current style is kept, and a new ToastStrategy
        // replaces any earlier one.
        init(activity, sToastStyle);
    }

    /**
     * DPLToast initialization from an activity with the given strategy and the default style.
     *
     * @param activity the activity used for initialization
     * @param strategy policy
     * @see #init(Activity, IToastStrategy, IToastStyle)
     */
    public static void init(Activity activity, IToastStrategy strategy) {
        init(activity, strategy, null);
    }

    /**
     * DPLToast initialization from an activity with the given style and the default strategy.
     *
     * @param activity the activity used for initialization
     * @param style    specifies the toast style
     * @see #init(Activity, IToastStrategy, IToastStyle)
     */
    public static void init(Activity activity, IToastStyle<?> style) {
        init(activity, null, style);
    }

    /**
     * DPLToast initialization from an activity. The activity is also registered as the foreground activity if none
     * is known yet.
     *
     * @param activity the activity used for initialization
     * @param strategy toast strategy, may be null; a new {@link ToastStrategy} is used by default
     * @param style    toast style, may be null; a new {@link DPLToastStyle} is used by default
     */
    public static void init(Activity activity, IToastStrategy strategy, IToastStyle<?> style) {
        if (sApplication == null) {
            sApplication = activity.getApplication();
        }
        if (strategy == null) {
            strategy = new ToastStrategy();
        }
        sToastStrategy = strategy;
        setStrategy(sToastStrategy);

        ForegroundActivityManager foregroundActivityManager = ForegroundActivityManager.getInstance();

        // An already tracked foreground activity is not overwritten by the activity used for
        // initialization.
        if (foregroundActivityManager.getForegroundActivity() == null) {
            foregroundActivityManager.setForegroundActivity(activity);
        }

        if (style == null) {
            style = new DPLToastStyle();
        }
        sToastStyle = style;
        setStyle(sToastStyle);
    }

    /**
     * Show a toast with the given text and duration.
     *
     * @param text     character sequence
     * @param duration the display duration
     */
    public static void show(@Nullable CharSequence text, int duration) {
        ToastParams params = new ToastParams();
        params.text = text;
        // Android's LENGTH_SHORT is 0 and LENGTH_LONG is 1; other values are passed to the
        // strategy unchanged.
        params.duration = duration;
        DPLToast.show(params);
    }

    public static void showToastMessage(Context context, String content, int duration) {
        showToastMessage(context, content, duration, false);
    }

    public static void showToastIconAndMessage(Context context, String content, int iconId, int duration) {
        showToastIconAndMessage(context, content, iconId, duration, false);
    }

    /**
     * Display the message without icon for the given duration.
     *
     * @param context    the app context.
     * @param content    the message content.
     * @param duration   the message duration, 0: short duration, 1: long duration.
     * @param showCenter false: display toast on bottom, true: display toast at center.
     */
    public static void showToastMessage(Context context, String content, int duration, boolean showCenter) {
        try {
            initDPLToastIfNot(context);
            setIcon(-1);
            configShowAtScreenCenter(showCenter);
            DPLToast.show(content, duration);
        } catch (Exception e) {
            if (sDebugMode) {
                throw e;
            }
        }
    }

    public static void showToastSuccessIconAndMessage(Context context, String content, int duration) {
        showToastSuccessIconAndMessage(context, content, duration, false);
    }

    /**
     * Display the message with icon for the given duration.
     *
     * @param context    the app context.
     * @param content    the message content.
     * @param iconId     the message icon id.
     * @param duration   the message duration, 0: short duration, 1: long duration.
     * @param showCenter false: display toast on bottom, true: display toast at center.
     */
    public static void showToastIconAndMessage(Context context, String content, int iconId, int duration, boolean showCenter) {
        try {
            initDPLToastIfNot(context);
            if (sToastStyle != null) {
                setIcon(iconId);
                configShowAtScreenCenter(showCenter);
                DPLToast.show(content, duration);
            }
        } catch (Exception e) {
            if (sDebugMode) {
                throw e;
            }
        }
    }

    /**
     * Display the message with success icon for the given duration.
     *
     * @param context    the app context.
     * @param content    the message content.
     * @param duration   the message duration, 0: short duration, 1: long duration
     * @param showCenter false: display toast on bottom, true: display toast at center
     */
    public static void showToastSuccessIconAndMessage(Context context, String content, int duration, boolean showCenter) {
        try {
            initDPLToastIfNot(context);
            if (sToastStyle != null) {
                setIcon(R.drawable.ic_success);
                configShowAtScreenCenter(showCenter);
                DPLToast.show(content, duration);
            }

        } catch (Exception e) {
            if (sDebugMode) {
                throw e;
            }

        }

    }

    /**
     * Show a toast described by the given parameters: text, style, strategy and duration.
     *
     * @param params a {@link ToastParams} parameter used to show the toast.
     */
    public static void show(ToastParams params) {
        // Checked before the empty-text test, so an uninitialized call throws
        // IllegalStateException even when the text is empty.
        checkInitStatus();
        // Nothing is shown for empty text
        if (params.text == null || params.text.length() == 0) {
            return;
        }

        // Fill in defaults for unset properties
        if (params.strategy == null) {
            // Defaults are written into the caller's ToastParams object itself, so a reused params
            // object keeps the strategy, style and duration filled in here.
            params.strategy = sToastStrategy;
        }
        if (params.style == null) {
            params.style = sToastStyle;
        }
        // -1 marks an unset duration and becomes LENGTH_SHORT.
        if (params.duration == -1) {
            params.duration = LENGTH_SHORT;
        }
        params.strategy.showToast(params);
    }
}
