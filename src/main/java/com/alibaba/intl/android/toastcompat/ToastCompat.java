/*
 * Creates and shows Toasts whose display errors are caught instead of thrown. On API 24/25, or
 * release "7.1.1"/"7.1.2", makeText builds an InternalToast from the platform's own notification
 * layout. Its show wraps TN's show runnable, or else the TN handler's callback, in catching
 * wrappers. On API 29 and above, hookToastHandler replaces TN's mHandler with a
 * SafelyHandlerWrapper. Creation falls back to plain Toast.makeText when the special path yields
 * nothing, and showToastMessage also checks the context before showing.
 */
package com.alibaba.intl.android.toastcompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ToastCompat {
    /**
     * 检测当前是否是Android 7.0或7.1的版本，对这些版本进行特殊的处理，其他版本正常使用
     *
     * @return 是否需要特殊处理
     */
    private static boolean checkIfNeedToHack() {
        // Any other device takes the stock Toast path in makeText.
        return Build.VERSION.SDK_INT == 24 //7.0
            || Build.VERSION.SDK_INT == 25 //7.1
            || "7.1.1".equals(Build.VERSION.RELEASE)
            || "7.1.2".equals(Build.VERSION.RELEASE);
    }

    private static void hookToastHandler(Toast toast) {
        if (toast != null) {
            try {

                // InternalToast does its own wrapping in show, so it is left untouched here.
                if(toast instanceof InternalToast) return;
                //API 28以上的版本，用安全的Handler包装替换TN的mHandler
                if (Build.VERSION.SDK_INT > 28) {
                    // Runs only when SDK_INT is 29 or higher; below that the method does nothing.
                    // A missing private field makes getDeclaredField throw, and the catch below
                    // ends the method silently.
                    Field field = Toast.class.getDeclaredField("mTN");
                    if (field == null) {
                        return;
                    }
                    field.setAccessible(true);
                    Object TN = field.get(toast);

                    // field.getType() is TN's declared class, so mHandler is looked up there; the
                    // same Field variable is reused.
                    field = field.getType().getDeclaredField("mHandler");
                    if (field == null) {
                        return;
                    }
                    field.setAccessible(true);
                    if (TN == null) {
                        return;
                    }
                    Handler handler = (Handler)field.get(TN);
                    if (handler == null) {
                        return;
                    }
                    // The existing handler stays inside the wrapper, which forwards every message
                    // to it.
                    field.set(TN, new SafelyHandlerWrapper(handler));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 兼容Android 7.0/7.1的吐司，对这些版本做了特殊处理，防止crash
     *
     * @param context  上下文
     * @param resId    文本资源id
     * @param duration 显示时长
     * @return 创建的Toast
     */
    public static Toast makeText(Context context, @StringRes int resId, int duration) {
        // Any Throwable while building is dropped and toast stays null, which the next step
        // handles.
        Toast toast = null;
        try {
            if (checkIfNeedToHack()) {
                toast = InternalToast.makeText(context, resId, duration);
            } else {
                toast = Toast.makeText(context, resId, duration);
            }
        } catch (Throwable e) {
        }

        // Second try with the stock factory; an exception here is not caught and reaches the
        // caller.
        if (toast == null) {
            toast = Toast.makeText(context, resId, duration);
        }

        // Hooking applies whichever branch built the toast.
        hookToastHandler(toast);
        return toast;
    }


    /**
     * 兼容Android 7.0/7.1的吐司，对这些版本做了特殊处理，防止crash
     *
     * @param context  上下文
     * @param text     文本
     * @param duration 显示时长
     * @return 创建的Toast
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = null;
        try {
            if (checkIfNeedToHack()) {
                toast = InternalToast.makeText(context, text, duration);
            } else {
                toast = Toast.makeText(context, text, duration);
            }
        } catch (Throwable e) {
        }

        // Same fallback as the resource variant: uncaught if this also fails.
        if (toast == null) {
            toast = Toast.makeText(context, text, duration);
        }
        hookToastHandler(toast);
        return toast;
    }

    /**
     * 更加安全的Wraper
     *
     * @param text     文本
     * @param duration 显示时长
     */
    public static void showToastMessage(Context context, String text, int duration) {
        // A null context or a finishing Activity gets no toast at all.
        if (validate(context)) {
            try {
                // Built from the application context, not the passed one.
                Toast toast = ToastCompat.makeText(context.getApplicationContext(), text, duration);
                toast.setText(text);
                // makeText already hooked this toast, so on API 29+ the existing wrapper gets
                // wrapped in another SafelyHandlerWrapper.
                hookToastHandler(toast);
                toast.show();
            } catch (RuntimeException e) {
                //do nothing
            }
        }
    }

    /**
     * 判断当前Context是否合法
     *
     * @param context 上下文
     * @return 是否合法
     */
    private static boolean validate(Context context) {
        if (null == context) {
            return false;
        }

        // An Activity passes only while it is not finishing; any other non-null context passes.
        if (context instanceof Activity) {
            return !((Activity)context).isFinishing();
        }

        return true;
    }


    /**
     * 更加安全的Wraper
     *
     * @param resId    文本资源id
     * @param duration 显示时长
     */
    public static void showToastMessage(Context context, int resId, int duration) {
        if (validate(context)) {
            try {
                Toast toast = ToastCompat.makeText(context.getApplicationContext(), resId, duration);
                // A RuntimeException from setText or show is caught and the toast is dropped.
                toast.setText(resId);
                hookToastHandler(toast);
                toast.show();
            } catch (RuntimeException e) {
                //do nothing
            }
        }
    }


    /**
     * 针对Android 7.0/7.1做特殊处理的特殊的Toast
     */
    public static class InternalToast extends Toast {

        public InternalToast(Context context) {
            super(context);
        }

        /**
         * Makes the field accessible, then reads it. Returns null both when the field is null and
         * when the read fails, so callers cannot tell a null value from a failure.
         */
        private static Object getFieldValue(Object target, Field field) {
            if (field != null) {
                try {
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                    }
                    return field.get(target);
                } catch (Exception e) {
                    //do nothing
                }
            }
            return null;
        }

        @SuppressWarnings("WeakerAccess")
        public static class InternalHandlerCallback implements Handler.Callback {
            private final Handler mHandler;

            public InternalHandlerCallback(Handler handler) {
                mHandler = handler;
            }

            @Override
            public boolean handleMessage(Message msg) {
                try {
                    mHandler.handleMessage(msg);
                } catch (WindowManager.BadTokenException e) {
                    //忽略窗口token失效导致的异常
                }
                return true;
            }
        }

        @SuppressWarnings("WeakerAccess")
        public static class InternalRunnable implements Runnable {
            private final Runnable mRunnable;

            public InternalRunnable(Runnable runnable) {
                mRunnable = runnable;
            }

            @Override
            public void run() {
                try {
                    mRunnable.run();
                } catch (Throwable e) {
                    //忽略执行中出现的异常
                }
            }
        }

        /**
         * 尝试做一些Hack行为来让Toast更加难以出现内部错误
         */
        private void tryToHack() {
            // First tries to replace TN's mShow with an InternalRunnable. If mShow is null, not a
            // Runnable, or cannot be written, it sets mCallback on TN's mHandler instead.
            try {

                Object tn = getFieldValue(this, "mTN");

                if (tn != null) {
                    //进行对Callback的安全性的包装，避免Callback出现异常
                    Object showRunnable = getFieldValue(tn, "mShow");
                    // The || chain short-circuits, so setFieldValue runs only when mShow is a
                    // non-null Runnable.
                    if (showRunnable == null || (!(showRunnable instanceof Runnable)) || (!setFieldValue(tn, "mShow", new InternalRunnable((Runnable)showRunnable)))) {
                        //mShow 替换失败时，改为包装 mHandler 的 Callback

                        Object mH = getFieldValue(tn, "mHandler");
                        if (mH != null) {
                            if (mH instanceof Handler) {
                                // Handler.dispatchMessage consults mCallback before handleMessage,
                                // so this callback sees every message to that handler.
                                setFieldValue(mH, "mCallback", new InternalHandlerCallback((Handler)mH));
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

        }

        @Override
        public void show() {
            // The wrapping runs on each show call, before the platform show.
            tryToHack();
            super.show();
        }

        public static Toast makeText(Context context, int textId, int duration) {
            // An unknown id throws here; ToastCompat.makeText catches it and falls back.
            return makeText(context, context.getResources().getText(textId), duration);
        }

        /**
         * 参照系统Toast.makeText的实现，使用系统布局手动创建Toast
         */
        @SuppressLint("InflateParams")
        public static Toast makeText(Context context, CharSequence text, int duration) {
            try {
                // Mirrors the stock factory: inflates the platform's transient_notification layout
                // and puts the text into its message TextView, both looked up by name in the
                // android package.
                Toast result = new InternalToast(context);

                LayoutInflater inflate = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Resources r = context.getResources();

                View v = inflate.inflate(r.getIdentifier("transient_notification", "layout",
                    "android"), null);

                TextView tv = (TextView)v.findViewById(r.getIdentifier("message", "id",
                    "android"));

                tv.setText(text);

                result.setView(v);
                result.setDuration(duration);

                return result;
            } catch (Throwable e) {
            }

            // Reached when any step above throws; the result is a plain Toast, so no InternalToast
            // wrapping applies to it.
            return Toast.makeText(context, text, duration);
        }



        /**
         * Finds the field anywhere in the object's class hierarchy.
         */
        private static Object getFieldValue(Object object, String fieldName) {
            return getFieldValue(object, getDeclaredField(object, fieldName));
        }


        /**
         * Returns true only when the write completes, and false when the field is not found or any
         * step throws.
         */
        private static boolean setFieldValue(Object object, String fieldName, Object neoValue) {
            Field field = getDeclaredField(object, fieldName);

            if (field != null) {
                try {
                    // For a final field, clears FINAL in the Field's private accessFlags before
                    // writing. This depends on the runtime's Field having that member; if it does
                    // not, the catch makes the method return false.
                    if (Modifier.isFinal(field.getModifiers())) {
                        Field modifierField = Field.class.getDeclaredField("accessFlags");
                        modifierField.setAccessible(true);
                        modifierField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                    }

                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                    }

                    field.set(object, neoValue);
                    return true;
                } catch (Exception e) {
                }
            }

            return false;
        }

        private static Field getDeclaredField(Object object, String fieldName) {
            Field field = null;

            // Walks from the runtime class up through its superclasses and returns the first
            // declared match. Object itself is never searched, and null means no class declares
            // the name.
            Class clazz = object.getClass();

            while (clazz != Object.class) {
                try {
                    field = clazz.getDeclaredField(fieldName);
                    return field;
                } catch (NoSuchFieldException ignored) {
                }
                clazz = clazz.getSuperclass();
            }

            return null;
        }
    }

    /**
     * Handler that forwards dispatch to the original handler and drops any Exception; an Error
     * still propagates.
     */
    public static class SafelyHandlerWrapper extends Handler {

        private Handler mOriginalHandler;

        /**
         * The implicit no-argument Handler constructor binds to the calling thread's Looper and
         * throws if there is none. In hookToastHandler that exception is caught, and the original
         * handler stays in place.
         */
        public SafelyHandlerWrapper(Handler originalHandler) {
            this.mOriginalHandler = originalHandler;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // The original handler runs its own callback or handleMessage here; only
                // Exceptions are caught.
                mOriginalHandler.dispatchMessage(msg);
            } catch (Exception e) {
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Direct calls go straight to the original handler, without the catch.
            mOriginalHandler.handleMessage(msg);
        }
    }
}
