/*
 * Records how the process was started by reading, through reflection, the messages already waiting
 * on the main thread's queue when init runs. init walks at most MAX_TRY_COUNT queued messages and
 * stops at the first whose payload's simple class name is one of five framework record types. The
 * matching handler sets the launch mode and copies the intent and, where found, a binder token out
 * of private fields. The getters expose what was captured, and isLaunchByIcon interprets it. init
 * only sees these records if it runs before the main looper has dispatched them.
 */
package com.alibaba.android.sourcingbase.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class AppStartMonitor {

    /**
     * Codes stored in mLaunchMode. It stays LAUNCH_BY_UNKNOWN, the field's default of 0, when no
     * message matches.
     */
    public static final int LAUNCH_BY_ACTIVITY = 1;
    public static final int LAUNCH_BY_BIND_SERVICE = 3;
    public static final int LAUNCH_BY_RECEIVER = 4;
    public static final int LAUNCH_BY_START_SERVICE = 2;
    public static final int LAUNCH_BY_UNKNOWN = 0;

    private static volatile AppStartMonitor sInstance = null;

    /**
     * Activity class name given to init. isLaunchByIcon compares it with the launch intent's
     * component.
     */
    private String mLaunchActivityName;
    /**
     * Taken with elapsedRealtime, so it counts from boot including deep sleep and does not jump
     * with wall-clock changes.
     */
    private long mLaunchElapsedRealtime;
    private Intent mLaunchIntent;
    private int mLaunchMode;
    private IBinder mToken;

    /**
     * Bounds the scan to the head of the queue; a matching record deeper than five messages is not
     * seen.
     */
    private static final int MAX_TRY_COUNT = 5;

    private AppStartMonitor() {

    }

    /**
     * Double-checked lazy singleton; volatile sInstance keeps other threads from seeing a
     * half-built object.
     */
    public static AppStartMonitor getInstance() {
        if (sInstance == null){
            synchronized (AppStartMonitor.class){
                if (sInstance == null){
                    sInstance = new AppStartMonitor();
                }
            }
        }
        return sInstance;
    }

    private void handleActivityClientRecord(Object obj) {
        try {
            // The mode is set before the field reads. If reflection fails, the mode still says
            // activity while intent and token keep their earlier values, null on first use.
            mLaunchMode = LAUNCH_BY_ACTIVITY;
            Field intentField = obj.getClass().getDeclaredField("intent");
            intentField.setAccessible(true);
            mLaunchIntent = (Intent) intentField.get(obj);
            Field tokenField = obj.getClass().getDeclaredField("token");
            tokenField.setAccessible(true);
            mToken = (IBinder) tokenField.get(obj);
        } catch (Throwable th) {
        }
    }

    private void handleBindServiceData(Object obj) {
        // Set outside the try, so a failed read still leaves the bind-service mode with stale or
        // null intent and token.
        mLaunchMode = LAUNCH_BY_BIND_SERVICE;

        try {
            Field intentField = obj.getClass().getDeclaredField("intent");
            intentField.setAccessible(true);
            mLaunchIntent = (Intent) intentField.get(obj);
            Field tokenField = obj.getClass().getDeclaredField("token");
            tokenField.setAccessible(true);
            mToken = (IBinder) tokenField.get(obj);
        } catch (Throwable th) {
        }
    }

    private void handleClientTransaction(Object obj) {
        try {
            // Here the activity launch is one item in the transaction's callback list. Only the
            // intent is taken, so mToken keeps whatever value it had.
            Field tokenField = obj.getClass().getDeclaredField("mActivityCallbacks");
            tokenField.setAccessible(true);
            List localObject = (List) tokenField.get(obj);
            if (localObject != null && !localObject.isEmpty()) {
                for (Object item : (List) localObject) {
                    if ("LaunchActivityItem".equals(item.getClass().getSimpleName())) {
                        // The first LaunchActivityItem wins. If none is found, the mode is
                        // unchanged, yet monitorByMessage still reports the message as handled.
                        mLaunchMode = LAUNCH_BY_ACTIVITY;
                        Field intentField = item.getClass().getDeclaredField("mIntent");
                        intentField.setAccessible(true);
                        mLaunchIntent = (Intent) intentField.get(item);
                        break;
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    private void handleReceiverData(Object obj) {
        try {
            // The token is declared in the superclass, so it is read through getSuperclass rather
            // than the record's own class.
            mLaunchMode = LAUNCH_BY_RECEIVER;
            Field field = obj.getClass().getDeclaredField("intent");
            field.setAccessible(true);
            mLaunchIntent = (Intent) field.get(obj);
            if (obj.getClass().getSuperclass() != null) {
                field = obj.getClass().getSuperclass().getDeclaredField("mToken");
                field.setAccessible(true);
                mToken = (IBinder) field.get(obj);
            }
        } catch (Throwable th) {
        }
    }

    private void handleServiceArgsData(Object obj) {
        mLaunchMode = LAUNCH_BY_START_SERVICE;

        try {
            // For a started service the intent sits in a field named args, not intent.
            Field intentField = obj.getClass().getDeclaredField("args");
            intentField.setAccessible(true);
            mLaunchIntent = (Intent) intentField.get(obj);
            Field tokenField = obj.getClass().getDeclaredField("token");
            tokenField.setAccessible(true);
            mToken = (IBinder) tokenField.get(obj);
        } catch (Throwable th) {
        }
    }

    private boolean monitorByMessage(Message msg) {
        boolean updated = false;

        if (msg!=null && msg.obj!=null) {
            // A true result stops the scan in init even when the handler's reflection failed.
            String startName = msg.obj.getClass().getSimpleName();

            if (startName.equals("ServiceArgsData")) {
                handleServiceArgsData(msg.obj);
                updated = true;
            } else if (startName.equals("ReceiverData")) {
                handleReceiverData(msg.obj);
                updated = true;
            } else if (startName.equals("ClientTransaction")) {
                handleClientTransaction(msg.obj);
                updated = true;
            } else if (startName.equals("ActivityClientRecord")) {
                handleActivityClientRecord(msg.obj);
                updated = true;
            } else if (startName.equals("BindServiceData")) {
                handleBindServiceData(msg.obj);
                updated = true;
            }
        }
        return updated;
    }


    public long getLaunchElapsedRealtime() {
        return mLaunchElapsedRealtime;
    }

    public Intent getLaunchIntent() {
        return mLaunchIntent;
    }

    public int getLaunchMode() {
        return mLaunchMode;
    }

    public IBinder getLaunchToken() {
        return mToken;
    }

    public void init(String launcherActivity) {
        mLaunchActivityName = launcherActivity;
        // The timestamp is taken before the queue scan, so reflection cost is not counted in it.
        mLaunchElapsedRealtime = SystemClock.elapsedRealtime();

        try {
            MessageQueue msgQueue = Looper.getMainLooper().getQueue();

            // mMessages is the head of the queue's linked list, and each message's next field
            // points to the one after it.
            Field mMessagesField = MessageQueue.class.getDeclaredField("mMessages");
            mMessagesField.setAccessible(true);

            Message msg = (Message) mMessagesField.get(msgQueue);

            for (int i =0; i < MAX_TRY_COUNT && msg!=null; i++) {
                if (monitorByMessage(msg)) {
                    break;
                }
                Field mNextField = Message.class.getDeclaredField("next");
                mNextField.setAccessible(true);
                msg = (Message) mNextField.get(msg);
            }

        } catch (Throwable th) {

        }
    }

    public boolean isLaunchByIcon() {
        // Counts as an icon launch when the activity launch intent has the LAUNCHER category, or
        // its explicit component names the activity passed to init.
        if (mLaunchMode == LAUNCH_BY_ACTIVITY && mLaunchIntent != null
                && (mLaunchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                || mLaunchIntent.getComponent() != null && TextUtils.equals(mLaunchIntent.getComponent().getClassName(), mLaunchActivityName))) {
            return true;
        }
        return false;
    }
}
