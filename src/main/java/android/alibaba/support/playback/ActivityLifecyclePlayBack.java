/*
 * Wraps an Application.ActivityLifecycleCallbacks and decides, event by event, whether to forward
 * each lifecycle callback to the wrapped instance. Every override passes a state name to
 * isNeedExecuted, which consults the ActivityPlayBackManager singleton and a seven-bit lifecycle
 * flag, and the matching wrapped method runs only when it returns true. While playback is enabled,
 * events are held back until boot finishes, events from non-startup activities pass straight
 * through, and startup-activity events are admitted only during playback and only in a valid order
 * (created, started, resumed, paused, stopped). The flag is one int on this wrapper, shared by
 * every activity it sees.
 */
package android.alibaba.support.playback;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.HashMap;
import java.util.Map;

import unnamed.ActivityPlayBackManager;
import unnamed.Logger5;

public class ActivityLifecyclePlayBack implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ActivityLifecyclePlayBack.Life";

    // Masks that clear a single lifecycle flag out of all seven
    public static final int ON_RESET_STOPED_FLAG = 111;
    /**
     * Each mask is 127 with one bit taken out: 119 = 127 - 8 drops paused, 123 drops resumed (4),
     * 125 drops started (2), 111 above drops stopped (16), and 127 drops nothing.
     */
    public static final int ON_RESET_PAUSE_FLAG = 119;
    public static final int ON_RESET_RESUMED_FLAG = 123;
    public static final int ON_RESET_STARTED_FLAG = 125;
    public static final int ON_RESET_DEFAULT_FLAG = 127;

    /**
     * One bit per stage; lifeCycleStateFlag is the OR of the bits for stages admitted and not yet
     * cleared by a later stage's reset mask.
     */
    public static final int ON_CREATED_FLAG = 1;
    public static final int ON_STARTED_FLAG = 2;
    public static final int ON_RESUMED_FLAG = 4;
    public static final int ON_PAUSED_FLAG = 8;
    public static final int ON_STOPED_FLAG = 16;
    public static final int ON_DESTROYED_FLAG = 32;
    public static final int ON_SAVE_INSTANCED_FLAG = 64;

    private Map<String, Integer> lifeCycleStates = new HashMap<String, Integer>();
    /**
     * Starts at 0 and is read and written only in isNeedExecuted; it is not keyed by activity, so
     * every startup activity reaching the bit checks shares this one history.
     */
    private int lifeCycleStateFlag = 0;

    /**
     * Receives every event that isNeedExecuted admits; the constructor stores whatever it is given
     * and the overrides call it with no null check.
     */
    private Application.ActivityLifecycleCallbacks mOriginalLifecycleCallback;

    public ActivityLifecyclePlayBack(Application.ActivityLifecycleCallbacks callback) {
        super();
        mOriginalLifecycleCallback = callback;
    }

    /**
     * The manager checks run in a fixed order: disabled playback forwards everything, an
     * unfinished boot drops everything, a non-startup activity forwards, and a startup activity
     * outside playback is dropped. Only a startup activity during playback reaches the bit checks,
     * and an admitted event there also updates lifeCycleStateFlag, so each such call changes
     * state.
     */
    private boolean isNeedExecuted(String state, Activity activity) {

        ActivityPlayBackManager playBackManager = ActivityPlayBackManager.getInstance();
        if (!playBackManager.isEnabled()) {
            return true;
        }

        if (!playBackManager.isBootFinished()) {
            return false;
        }

        if (!playBackManager.isStartupActivity(activity)) {
            return true;
        }

        if (!playBackManager.isPlayingBack()) {
            return false;
        }

        // A state string matching no case keeps these defaults: bit 0 passes both checks, leaves
        // the flag unchanged and returns true.
        int currentFlag = 0;
        int checkOrder = 0;
        int resetFlag = ON_RESET_DEFAULT_FLAG;
        // Pre, plain and post variants of a stage share one bit, so whichever arrives first sets
        // it and the others of that stage are refused as duplicates until a later stage clears the
        // bit.
        switch (state) {
            case "ON_PRE_CREATED": //onActivityPreCreated
            case "ON_POST_CREATED": //onActivityPostCreated
            case "ON_CREATED": //onActivityCreated
                currentFlag = ON_CREATED_FLAG;
                break;
            case "ON_PRE_STARTED": //onActivityPreStarted
            case "ON_POST_STARTED": //onActivityPostStarted
            case "ON_STARTED": //onActivityStarted
                // Starting needs created, and its mask clears stopped so a stop after this restart
                // is accepted again.
                currentFlag = ON_STARTED_FLAG;
                checkOrder = ON_CREATED_FLAG;
                resetFlag = ON_RESET_STOPED_FLAG;
                break;
            case "ON_PRE_RESUMED": //onActivityPreResumed
            case "ON_POST_RESUMED": //onActivityPostResumed
            case "ON_RESUMED": //onActivityResumed
                currentFlag = ON_RESUMED_FLAG;
                checkOrder = ON_CREATED_FLAG | ON_STARTED_FLAG;
                resetFlag = ON_RESET_PAUSE_FLAG;
                break;
            case "ON_PRE_PAUSE": //onActivityPrePaused
            case "ON_POST_PAUSE": //onActivityPostPaused
            case "ON_PAUSE": //onActivityPaused
                currentFlag = ON_PAUSED_FLAG;
                // Pausing needs both started and resumed; clearing resumed lets a later resume
                // pass.
                checkOrder = ON_STARTED_FLAG | ON_RESUMED_FLAG;
                resetFlag = ON_RESET_RESUMED_FLAG;
                break;
            case "ON_PRE_STOP": //onActivityPreStopped
            case "ON_POST_STOP": //onActivityPostStopped
            case "ON_STOP": //onActivityStopped
                currentFlag = ON_STOPED_FLAG;
                // Stopping needs only paused and clears started, so a following start is not seen
                // as a duplicate.
                checkOrder = ON_PAUSED_FLAG;
                resetFlag = ON_RESET_STARTED_FLAG;
                break;
            case "ON_PRE_DESTROYED": //onActivityPreDestroyed
            case "ON_POST_DESTROYED": //onActivityPostDestroyed
            case "ON_DESTROYED": //onActivityDestroyed
                // Destroy and save-state have no order requirement and keep the default mask, so,
                // like created, their bits are never cleared and every later event of that stage
                // is refused.
                currentFlag = ON_DESTROYED_FLAG;
                break;
            case "ON_PRE_SAVE_INSTANCED": //onActivityPreSaveInstanceState
            case "ON_POST_SAVE_INSTANCED": //onActivityPostSaveInstanceState
            case "ON_SAVE_INSTANCED": //onActivitySaveInstanceState
                currentFlag = ON_SAVE_INSTANCED_FLAG;
                break;
        }

        // Refuses a stage whose bit is still set, that is, a repeat with no clearing stage in
        // between.
        if ((lifeCycleStateFlag & currentFlag) != 0) {
            return false;
        }

        // All checkOrder bits must be set, not just one: with flag 3 (created, started) a pause
        // gives 3 & 6 = 2, not 6, so it is logged and dropped.
        if (checkOrder != 0 && (lifeCycleStateFlag & checkOrder) != checkOrder) {
            Logger5.log(TAG, "current state is " + state + ",checkOrder wrong, current lifecycle state flag is "
                    + Integer.toBinaryString(lifeCycleStateFlag));
            return false;
        }

        // Sets the bit, then applies the reset mask. Traced from 0: created 1, started 3, resumed
        // 7, pause 15 & 123 = 11, stop 27 & 125 = 25, restart 27 & 111 = 11, which clears stopped
        // again so the next stop passes.
        lifeCycleStateFlag = lifeCycleStateFlag | currentFlag;
        lifeCycleStateFlag = lifeCycleStateFlag & resetFlag;
        Logger5.log(TAG, "current state is " + state + ", current lifecycle state flag is "
                + Integer.toBinaryString(lifeCycleStateFlag));

        return true;

    }

    public Application.ActivityLifecycleCallbacks getOriginalLifecycleCallback() {
        return mOriginalLifecycleCallback;
    }

    //====================Implement MY Lifecycle methods====================

    @Override
    public void onActivityCreated(@NonNull Activity activity,
                                  @Nullable Bundle savedInstanceState) {

        // The state string selects the switch case in isNeedExecuted, and the wrapped method gets
        // the same arguments only if the gate returns true; every override below follows this
        // pattern.
        if (isNeedExecuted("ON_CREATED", activity)) {
            mOriginalLifecycleCallback.onActivityCreated(activity, savedInstanceState);
        }

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (isNeedExecuted("ON_STARTED", activity)) {
            mOriginalLifecycleCallback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (isNeedExecuted("ON_RESUMED", activity)) {
            mOriginalLifecycleCallback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (isNeedExecuted("ON_PAUSE", activity)) {
            mOriginalLifecycleCallback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (isNeedExecuted("ON_STOP", activity)) {
            mOriginalLifecycleCallback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity,
                                            @NonNull Bundle outState) {
        if (isNeedExecuted("ON_SAVE_INSTANCED", activity)) {
            mOriginalLifecycleCallback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (isNeedExecuted("ON_DESTROYED", activity)) {
            mOriginalLifecycleCallback.onActivityDestroyed(activity);
        }
    }

    /**
     * The Q-level pre and post callbacks go through the same gate under their own names; because
     * they share bits with the plain callbacks, during playback an admitted pre callback makes the
     * plain and post callbacks of that stage duplicates.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPreCreated(@NonNull Activity activity,
                                     @Nullable Bundle savedInstanceState) {
        if (isNeedExecuted("ON_PRE_CREATED", activity)) {
            mOriginalLifecycleCallback.onActivityPreCreated(activity, savedInstanceState);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPreStarted(@NonNull Activity activity) {
        if (isNeedExecuted("ON_PRE_STARTED", activity)) {
            mOriginalLifecycleCallback.onActivityPreStarted(activity);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPreResumed(@NonNull Activity activity) {
        if (isNeedExecuted("ON_PRE_RESUMED", activity)) {
            mOriginalLifecycleCallback.onActivityPreResumed(activity);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPrePaused(@NonNull Activity activity) {
        if (isNeedExecuted("ON_PRE_PAUSE", activity)) {
            mOriginalLifecycleCallback.onActivityPrePaused(activity);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPreStopped(@NonNull Activity activity) {
        if (isNeedExecuted("ON_PRE_STOP", activity)) {
            mOriginalLifecycleCallback.onActivityPreStopped(activity);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPreSaveInstanceState(@NonNull Activity activity,
                                               @NonNull Bundle outState) {
        if (isNeedExecuted("ON_PRE_SAVE_INSTANCED", activity)) {
            mOriginalLifecycleCallback.onActivityPreSaveInstanceState(activity, outState);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPreDestroyed(@NonNull Activity activity) {
        if (isNeedExecuted("ON_PRE_DESTROYED", activity)) {
            mOriginalLifecycleCallback.onActivityPreDestroyed(activity);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPostCreated(@NonNull Activity activity,
                                      @Nullable Bundle savedInstanceState) {
        if (isNeedExecuted("ON_POST_CREATED", activity)) {
            mOriginalLifecycleCallback.onActivityPostCreated(activity, savedInstanceState);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPostStarted(@NonNull Activity activity) {
        if (isNeedExecuted("ON_POST_STARTED", activity)) {
            mOriginalLifecycleCallback.onActivityPostStarted(activity);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPostResumed(@NonNull Activity activity) {
        if (isNeedExecuted("ON_POST_RESUMED", activity)) {
            mOriginalLifecycleCallback.onActivityPostResumed(activity);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPostPaused(@NonNull Activity activity) {
        if (isNeedExecuted("ON_POST_PAUSE", activity)) {
            mOriginalLifecycleCallback.onActivityPostPaused(activity);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPostStopped(@NonNull Activity activity) {
        if (isNeedExecuted("ON_POST_STOP", activity)) {
            mOriginalLifecycleCallback.onActivityPostStopped(activity);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPostSaveInstanceState(@NonNull Activity activity,
                                                @NonNull Bundle outState) {
        if (isNeedExecuted("ON_POST_SAVE_INSTANCED", activity)) {
            mOriginalLifecycleCallback.onActivityPostSaveInstanceState(activity, outState);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onActivityPostDestroyed(@NonNull Activity activity) {
        if (isNeedExecuted("ON_POST_DESTROYED", activity)) {
            mOriginalLifecycleCallback.onActivityPostDestroyed(activity);
        }
    }
}
