/*
 * Records an activity's lifecycle events as string tags and later replays them, in recorded order,
 * into one registered Application.ActivityLifecycleCallbacks on the main thread. One shared
 * instance holds all the state. recordLifecycleState, recordCreateBundle and recordSaveBundle fill
 * a queue and two bundles, but only while enabled and not replaying. playBack drains the queue,
 * then clears the bundles and switches itself off. A separate startup callback stores the class
 * name of the first activity it sees pre-created, and isStartupActivity compares against it. Calls
 * need the order enable, record, setPlayBackCallbacks, then playBack; without enable nothing is
 * recorded and playBack only notifies its listener.
 */
package unnamed;

import android.alibaba.support.playback.ActivityLifecyclePlayBackListener;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ActivityPlayBackManager {

  private static final String TAG = "ActivityLifecyclePlayBackManager";

  private static volatile ActivityPlayBackManager instance = null;

  /**
   * Double-checked lazy creation: the volatile field lets the unlocked first check see a fully
   * built instance, and the lock makes two racing first callers create only one.
   */
  public static ActivityPlayBackManager getInstance() {
    if (instance == null) {
      synchronized (ActivityPlayBackManager.class) {
        if (instance == null) {
          instance = new ActivityPlayBackManager();
        }
      }
    }
    return instance;
  }

  /**
   * Full class name of the startup activity, written by the startup callbacks through
   * setActivityName; stays null until then.
   */
  private String activityName = null;

  /**
   * Gates recording and replay. enable sets it and disable clears it, and every playBack run that
   * finds it set clears it again, so each new recording round needs another enable.
   */
  private boolean enabled = false;
  /**
   * True only while the replay runnable is dispatching; the record methods check it, so anything
   * the replayed callbacks record is not queued back into the queue being drained.
   */
  private boolean playingBack = false;

  /**
   * Latest bundles passed to recordCreateBundle and recordSaveBundle; each later call overwrites
   * the earlier value, and both are nulled after a replay.
   */
  private Bundle createBundle = null;
  private Bundle saveBundle = null;

  /**
   * FIFO of state tags: recording appends at the tail and replay polls the head, so callbacks fire
   * in the order the states were recorded.
   */
  private Deque<String> eventQueue = new ConcurrentLinkedDeque<>();
  private Handler mainHandler;

  /**
   * Target of the replay, read once per run; if it is null when playBack runs, the queue keeps its
   * tags but the flags and bundles are still reset.
   */
  private Application.ActivityLifecycleCallbacks playBackCallbacks = null;

  public void setPlayBackCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
    this.playBackCallbacks = callbacks;
  }

  /**
   * Simple class name of the activity last passed to playBack, unlike activityName, which holds
   * the full class name; a null activity leaves the previous value.
   */
  private String currentActivityName = null;

  /**
   * Empty or null names are ignored, so a stored name can be replaced but never cleared.
   */
  public void setActivityName(String activityName) {
    if (TextUtils.isEmpty(activityName)) {
      return;
    }
    this.activityName = activityName;
  }

  @MainThread
  public void playBack(Activity activity, ActivityLifecyclePlayBackListener playBackListener) {
    if (activity != null) {
      currentActivityName = activity.getClass().getSimpleName();
    }

    // Computed on the calling thread before the runnable exists, to choose between running inline
    // and posting to the main looper.
    boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();

    Runnable runnable =
        new Runnable() {

          @Override
          public void run() {

            // When disabled, nothing is replayed or reset, but the listener below is still
            // notified.
            if (enabled) {
              // Set before any callback fires, so record calls made from inside the callbacks are
              // dropped.
              playingBack = true;
              Application.ActivityLifecycleCallbacks callbacks = playBackCallbacks;
              // With no callbacks or no activity the queue keeps its tags for a later playBack,
              // although enabled is still cleared below.
              if (callbacks != null && activity != null) {
                Logger.log(TAG, "play back starting");
                // Each tag is removed before it is dispatched; if a callback throws, the run ends
                // before the reset below, leaving playingBack true and the remaining tags queued.
                while (eventQueue.peekFirst() != null) {
                  String state = eventQueue.pollFirst();
                  if (TextUtils.isEmpty(state)) {
                    continue;
                  }
                  // Tags that match no case are consumed without any call. The pre- and post-
                  // cases below fire only on API 29 (Q) and above, where those callback methods
                  // exist, and otherwise drop their tag.
                  switch (state) {
                    case "ON_CREATED":
                      {
                        Logger.log(TAG, "play back onActivityCreated");
                        // The same recorded createBundle, possibly null, goes to the pre-created,
                        // created and post-created calls.
                        callbacks.onActivityCreated(activity, createBundle);
                        break;
                      }
                    case "ON_STARTED":
                      {
                        Logger.log(TAG, "play back onActivityStarted");
                        callbacks.onActivityStarted(activity);
                        break;
                      }
                    case "ON_RESUMED":
                      {
                        Logger.log(TAG, "play back onActivityResumed");
                        callbacks.onActivityResumed(activity);
                        break;
                      }
                    case "ON_PAUSE":
                      {
                        Logger.log(TAG, "play back onActivityPaused");
                        callbacks.onActivityPaused(activity);
                        break;
                      }
                    case "ON_STOP":
                      {
                        Logger.log(TAG, "play back onActivityStopped");
                        callbacks.onActivityStopped(activity);
                        break;
                      }
                    case "ON_SAVE_INSTANCED":
                      {
                        Logger.log(TAG, "play back onActivitySaveInstanceState");
                        // The callback takes a non-null bundle, so a fresh empty Bundle is passed
                        // when none was recorded; anything written into that fresh bundle is not
                        // kept.
                        Bundle bundle = saveBundle;
                        if (bundle == null) {
                          bundle = new Bundle();
                        }
                        callbacks.onActivitySaveInstanceState(activity, bundle);
                        break;
                      }
                    case "ON_DESTROYED":
                      {
                        Logger.log(TAG, "play back onActivityDestroyed");
                        callbacks.onActivityDestroyed(activity);
                        break;
                      }
                    case "ON_PRE_CREATED":
                      {
                        // Example on API 28: a queue of ON_PRE_CREATED, ON_CREATED, ON_STARTED
                        // delivers only onActivityCreated then onActivityStarted, because this tag
                        // is polled but not dispatched.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPreCreated");
                          callbacks.onActivityPreCreated(activity, createBundle);
                        }
                        break;
                      }
                    case "ON_POST_CREATED":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPostCreated");
                          callbacks.onActivityPostCreated(activity, createBundle);
                        }
                        break;
                      }
                    case "ON_PRE_STARTED":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPreStarted");
                          callbacks.onActivityPreStarted(activity);
                        }
                        break;
                      }
                    case "ON_POST_STARTED":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPostStarted");
                          callbacks.onActivityPostStarted(activity);
                        }
                        break;
                      }
                    case "ON_PRE_RESUMED":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPreResumed");
                          callbacks.onActivityPreResumed(activity);
                        }
                        break;
                      }
                    case "ON_POST_RESUMED":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPostResumed");
                          callbacks.onActivityPostResumed(activity);
                        }
                        break;
                      }
                    case "ON_PRE_PAUSE":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPrePaused");
                          callbacks.onActivityPrePaused(activity);
                        }
                        break;
                      }
                    case "ON_POST_PAUSE":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPostPaused");
                          callbacks.onActivityPostPaused(activity);
                        }
                        break;
                      }
                    case "ON_PRE_STOP":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPreStopped");
                          callbacks.onActivityPreStopped(activity);
                        }
                        break;
                      }
                    case "ON_POST_STOP":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPostStopped");
                          callbacks.onActivityPostStopped(activity);
                        }
                        break;
                      }
                    case "ON_PRE_SAVE_INSTANCED":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPreSaveInstanceState");
                          Bundle bundle = saveBundle;
                          if (bundle == null) {
                            bundle = new Bundle();
                          }
                          callbacks.onActivityPreSaveInstanceState(activity, bundle);
                        }
                        break;
                      }
                    case "ON_POST_SAVE_INSTANCED":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPostSaveInstanceState");
                          Bundle bundle = saveBundle;
                          if (bundle == null) {
                            bundle = new Bundle();
                          }
                          callbacks.onActivityPostSaveInstanceState(activity, bundle);
                        }
                        break;
                      }
                    case "ON_PRE_DESTROYED":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPreDestroyed");
                          callbacks.onActivityPreDestroyed(activity);
                        }
                        break;
                      }
                    case "ON_POST_DESTROYED":
                      {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          Logger.log(TAG, "play back onActivityPostDestroyed");
                          callbacks.onActivityPostDestroyed(activity);
                        }
                        break;
                      }
                  }
                }
                Logger.log(TAG, "play back ending");
              }
              // The reset runs whenever the run found enabled set, even if nothing was dispatched,
              // so a later playBack without a new enable does nothing but notify the listener.
              enabled = false;
              playingBack = false;
              createBundle = null;
              saveBundle = null;
            }
            // Called on every run that returns normally, after the reset, so the listener observes
            // the cleared state.
            if (playBackListener != null) {
              playBackListener.playBackFinished();
            }
          }
        };
    // On the main thread the replay finishes before playBack returns; from any other thread
    // playBack only queues the work and returns at once.
    if (isMainThread) {
      runnable.run();
    } else {
      getHandler().post(runnable);
    }
  }

  public void disable() {
    Logger.log(TAG, "play back is set to disabled");
    enabled = false;
  }

  public void enable() {
    Logger.log(TAG, "play back is set to enabled");
    enabled = true;
  }

  public String getCurrentActivityName() {
    return currentActivityName;
  }

  /**
   * Lazily creates the main-looper handler; only the off-main path of playBack uses it.
   */
  private Handler getHandler() {
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  public String getActivityName() {
    return activityName;
  }

  private Application.ActivityLifecycleCallbacks startupCallbacks;

  /**
   * The callback object is built only on the first call, but registration runs on every call; the
   * callback unregisters itself after the first pre-create it sees.
   */
  public void registerStartupCallbacks() {
    if (startupCallbacks == null) {
      startupCallbacks =
          new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(@NonNull Activity activity) {}

            @Override
            public void onActivityPreCreated(final Activity activity, Bundle savedInstanceState) {
              try {
                if (isDebugOrHttps()) {
                  Logger.log(TAG, "onActivityPreCreated, set startup activity cls name");
                  Logger.log(TAG, activity.getComponentName().getClassName());
                }
                // Records the full class name of the first activity pre-created after
                // registration; unregistering right after keeps later activities from overwriting
                // it.
                getInstance().setActivityName(activity.getComponentName().getClassName());
                // 已记录启动页，注销回调
                if (startupCallbacks != null) {
                  SourcingBase.getInstance()
                      .getApplicationContext()
                      .unregisterActivityLifecycleCallbacks(startupCallbacks);
                }
              } catch (Throwable t) {
                // Any failure, including one from the unregister call, is swallowed; the toString
                // result is discarded, so nothing is logged.
                t.toString();
              }
            }

            @Override
            public void onActivitySaveInstanceState(
                @NonNull Activity activity, @NonNull Bundle outState) {}

            @Override
            public void onActivityResumed(@NonNull Activity activity) {}

            @Override
            public void onActivityPreDestroyed(@NonNull Activity activity) {}

            @Override
            public void onActivityPaused(@NonNull Activity activity) {}

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {}

            @Override
            public void onActivityCreated(
                @NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(@NonNull Activity activity) {}
          };
    }
    SourcingBase.getInstance()
        .getApplicationContext()
        .registerActivityLifecycleCallbacks(startupCallbacks);
  }

  public boolean isBootFinished() {
    return SourcingBase.getInstance().getRuntimeContext().isBootFinish();
  }

  /**
   * True in a debug runtime or when the runtime reports its https hook flag; it only decides
   * whether startup logging happens.
   */
  private boolean isDebugOrHttps() {
    return SourcingBase.getInstance().getRuntimeContext().isDebug()
        || SourcingBase.getInstance().getRuntimeContext().isHttpsHook();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isPlayingBack() {
    return playingBack;
  }

  /**
   * Compares the activity's full component class name with the recorded startup name, and is false
   * while no name is recorded or for a null activity. getCurrentActivityName holds a simple name,
   * so the two are not interchangeable.
   */
  public boolean isStartupActivity(Activity activity) {
    return !TextUtils.isEmpty(activityName)
        && activity != null
        && activity.getComponentName().getClassName().equals(activityName);
  }

  @MainThread
  public void recordLifecycleState(String state) {
    // Recording needs both enable() and no replay in progress; a tag recorded while disabled is
    // lost, not deferred.
    if (!playingBack && enabled) {
      Logger.log(TAG, "record lifecycle state: " + state);
      eventQueue.addLast(state);
    }
  }

  /**
   * Same gate as recordLifecycleState; a null bundle passed while enabled overwrites the earlier
   * one.
   */
  public void recordCreateBundle(Bundle bundle) {
    if (!playingBack && enabled) {
      createBundle = bundle;
    }
  }

  public void recordSaveBundle(Bundle bundle) {
    if (!playingBack && enabled) {
      saveBundle = bundle;
    }
  }
}
