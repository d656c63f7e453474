/*
 * Forwards log messages to TLog at debug, verbose, info, warn or error level, using the fixed tag
 * DPABTEST and the caller's tag or class name as the module, with each message capped by truncate.
 * Every method first checks TLogInitializer's init state, and only a nonzero state lets a call
 * reach TLog. While the state is still 0, the level flags are checked, but nothing is logged.
 * enableLogging can switch the flags on, and applyDebugMode passes debugEnabled to TLogInitializer
 * a single time once TLog is up.
 */
package unnamed;

import android.text.TextUtils;

import com.taobao.tao.log.TLog;
import com.taobao.tao.log.TLogInitializer;

public class AbLog {

  /**
   * Passed as the first TLog argument in every forwarding call, while the caller's tag or class
   * name goes in the second.
   */
  public static final String TAG = "DPABTEST";
  /**
   * Set once applyDebugMode has pushed debugEnabled to TLogInitializer, after which later flag
   * changes are no longer forwarded there.
   */
  public static boolean debugModeApplied;

  public static final String ERROR_TAG = "ABTEST_SDK_ERROR_TAG";

  public static final String COMMON_TAG = "ABTEST_SDK_COMMON_TAG";

  /**
   * The level flags are only consulted while TLog's init state is 0, and enableLogging can switch
   * them on but never off.
   */
  public static boolean debugEnabled = false;

  public static boolean warnEnabled = false;

  public static boolean infoEnabled = false;

  public static boolean errorEnabled = false;

  /**
   * Defaults to true and gates the uninitialized branch of the error methods and of
   * warnWithThrowable.
   */
  public static boolean commonEnabled = true;

  /**
   * Null or empty input gives an empty result, and longer text is cut to its first 3000
   * characters, so a 5000-character message keeps 3000 and a 3000-character one is returned whole.
   */
  public static String truncate(String str) {
    if (TextUtils.isEmpty(str)) return "";
    return str.length() > 3000 ? str.substring(0, 3000) : str;
  }

  public static void debugForClass(Class klass, String msg) {

    if (TLogInitializer.getInstance().getInitState() != 0) {
      // Uses the simple class name, e.g. "AbLog", whereas the error, info and warn class variants
      // pass getName, e.g. "unnamed.AbLog".
      TLog.logd(TAG, klass.getSimpleName(), truncate(msg));
    } else {
      if (debugEnabled) {
        klass.getSimpleName();
        truncate(msg);
        return;
      }
    }
  }

  public static void debug(String tag, String msg) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.logd(TAG, tag, truncate(msg));
    } else {
      if (debugEnabled) {
        truncate(msg);
        return;
      }
    }
  }

  public static void debugWithThrowable(String tag, String msg, Throwable t) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.logd(TAG, tag, truncate(msg));
    } else {
      if (debugEnabled) {
        truncate(msg);
        return;
      }
    }
  }

  /**
   * Logs at error level once TLog is initialized, and before that it consults commonEnabled rather
   * than errorEnabled.
   */
  public static void errorForClass(Class klass, String msg) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.loge(TAG, klass.getName(), truncate(msg));
    } else {
      if (commonEnabled) {
        klass.getSimpleName();
        truncate(msg);
        return;
      }
    }
  }

  public static void errorForClassWithThrowable(Class klass, String msg, Throwable t) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.loge(TAG, klass.getName(), truncate(msg));
    } else {
      if (commonEnabled) {
        klass.getSimpleName();
        truncate(msg);
        return;
      }
    }
  }

  public static void error(String tag, String msg) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.loge(TAG, tag, truncate(msg));
    } else {
      if (commonEnabled) {
        truncate(msg);
        return;
      }
    }
  }

  /**
   * Logs at warn level but is gated by commonEnabled before init, unlike warnWithThrowableGated,
   * which checks warnEnabled.
   */
  public static void warnWithThrowable(String tag, String msg, Throwable t) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.logw(TAG, tag, truncate(msg));
    } else {
      if (commonEnabled) {
        truncate(msg);
        return;
      }
    }
  }

  public static void infoForClass(Class klass, String msg) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.logi(TAG, klass.getName(), truncate(msg));
    } else {
      if (infoEnabled) {
        klass.getSimpleName();
        truncate(msg);
        return;
      }
    }
  }

  public static void info(String tag, String msg) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.logi(TAG, tag, truncate(msg));
    } else {
      if (infoEnabled) {
        truncate(msg);
        return;
      }
    }
  }

  /**
   * Each flag is ORed with its current value, so false leaves every flag unchanged and true turns
   * all four on, before debug mode is offered to TLog.
   */
  public static void enableLogging(boolean enableDebug) {
    debugEnabled = enableDebug || debugEnabled;
    warnEnabled = enableDebug || warnEnabled;
    infoEnabled = enableDebug || infoEnabled;
    errorEnabled = enableDebug || errorEnabled;
    applyDebugMode();
  }

  /**
   * Before TLog has initialized this does nothing and leaves debugModeApplied false, so a later
   * call can still apply the flag. For example, enableLogging(true) before init has no effect on
   * TLog until applyDebugMode runs after init.
   */
  public static void applyDebugMode() {
    if (!debugModeApplied && TLogInitializer.getInstance().getInitState() != 0) {
      TLogInitializer.getInstance().setDebugMode(debugEnabled);
      debugModeApplied = true;
    }
  }

  /**
   * Has no uninitialized branch, so before TLog init it simply returns.
   */
  public static void verbose(String tag, String msg) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.logv(TAG, tag, truncate(msg));
    }
  }

  public static void warnForClass(Class klass, String msg) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.logw(TAG, klass.getName(), truncate(msg));
    } else {
      if (warnEnabled) {
        klass.getSimpleName();
        truncate(msg);
        return;
      }
    }
  }

  public static void warn(String tag, String msg) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.logw(TAG, tag, truncate(msg));
    } else {
      if (warnEnabled) {
        truncate(msg);
        return;
      }
    }
  }

  public static void warnWithThrowableGated(String tag, String msg, Throwable t) {
    if (TLogInitializer.getInstance().getInitState() != 0) {
      TLog.logw(TAG, tag, truncate(msg));
    } else {
      if (warnEnabled) {
        truncate(msg);
        return;
      }
    }
  }
}
