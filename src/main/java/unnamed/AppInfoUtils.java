/*
 * Static helpers report app and device facts such as process name, version, free memory, locale,
 * manifest meta-data and device ids. Most of them cache the first usable answer in a static field,
 * so later calls skip the lookup. These caches are plain static fields with no synchronization, so
 * concurrent first calls may each repeat the lookup. Many methods catch failures and return
 * fallbacks ("0", "en", -1, null or the empty string). setSecureWindow and handleException rethrow
 * only when the runtime context is in debug or https-hook mode, and the setters can seed the
 * process-name and version caches before any lookup runs.
 */
package unnamed;

import android.alibaba.track.base.BusinessTrackInterface;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.ut.device.UTDevice;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AppInfoUtils {

    public static final String DEFAULT_VALUE = "0";
    public static String utdid;
    /**
     * The value -1 marks the version code as not loaded yet; the getters and loadVersionInfo test
     * for it.
     */
    public static int versionCode = -1;
    public static String versionName;
    /**
     * Once non-null, getProcessName returns this without any lookup; setProcessName can seed it.
     */
    public static String processName;
    public static String cachedAppId;

    public AppInfoUtils() {
    }

    public static void setSecureWindow(Activity activity) {
        if (activity != null) {
            try {
                // 8192 == WindowManager.LayoutParams.FLAG_SECURE
                activity.getWindow().addFlags(8192);
            } catch (Throwable e) {
                // A failure to add the flag is dropped outside debug and https-hook mode, and
                // rethrown in either of those modes.
                RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
                if (runtimeContext.isDebug() || runtimeContext.isHttpsHook()) {
                    throw e;
                }
            }

        }
    }

    public static String getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager)((ActivityManager)SourcingBase.getInstance().getApplicationContext().getSystemService("activity"));
        am.getMemoryInfo(mi);
        // availMem is in bytes, and integer division by 1048576 (1024 * 1024) truncates to whole
        // megabytes, e.g. 1,610,612,999 bytes gives "1536MB".
        String availableMem = mi.availMem / 1048576L + "MB";
        return availableMem;
    }

    public static String getProcessName(Context context) {
        if (processName != null) {
            return processName;
        } else {
            // API 28 and above give the process name directly; an empty result falls through to
            // the other lookups.
            if (Build.VERSION.SDK_INT >= 28) {
                processName = Application.getProcessName();
                if (!TextUtils.isEmpty(processName)) {
                    return processName;
                }
            }

            // Next comes the reflective ActivityThread lookup, which yields null on any failure.
            processName = getCurrentProcessName();
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            } else {
                // The cache is seeded with the package name so every remaining exit returns at
                // least that. It is then replaced by the running-process entry whose pid matches
                // this process, if one is found.
                processName = context.getPackageName();
                int pid = android.os.Process.myPid();
                ActivityManager activityManager = (ActivityManager)((ActivityManager)context.getSystemService("activity"));
                if (activityManager == null) {
                    return processName;
                } else {
                    List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                    if (processes == null) {
                        return processName;
                    } else {
                        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();

                        while(iterator.hasNext()) {
                            ActivityManager.RunningAppProcessInfo info = iterator.next();
                            if (info.pid == pid) {
                                processName = info.processName;
                                break;
                            }
                        }

                        return processName;
                    }
                }
            }
        }
    }

    public static String getCurrentProcessName() {
        try {
            // Loads ActivityThread without initializing it and calls its static
            // currentProcessName, hence the null receiver; any reflection error or a non-String
            // result ends in null.
            Class threw = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader());
            Method declaredMethod = threw.getDeclaredMethod("currentProcessName");
            declaredMethod.setAccessible(true);
            Object invoke = declaredMethod.invoke((Object)null);
            if(invoke instanceof String) {
                return (String)invoke;
            }
        } catch (Throwable error) {
            ;
        }



        return null;
    }

    public static String getUtdid(Context context) {
        if (!TextUtils.isEmpty(utdid)) {
            return utdid;
        } else {
            // The application context is preferred, and the passed one is kept only when it has
            // none.
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                context = appContext;
            }

            String resUtdid = UTDevice.getUtdid(context);
            // A result equal to this fixed literal is returned but not cached, so the next call
            // asks UTDevice again.
            if ("ffffffffffffffffffffffff".equals(resUtdid)) {
                return resUtdid;
            } else {
                utdid = resUtdid;
                return resUtdid;
            }
        }
    }

    public static String getSystemCountry(Context context) {
        if (context == null) {
            return null;
        } else {
            Locale locale = LanguageInterface.getInstance().getSystemLocale();
            // Lowercasing with Locale.ENGLISH keeps the country code independent of the device's
            // default case rules; the context is only null-checked and otherwise unused.
            return locale != null ? locale.getCountry().toLowerCase(Locale.ENGLISH) : null;
        }
    }

    public static String getSystemLanguage2(Context context) {
        if (context == null) {
            return null;
        } else {
            try {
                // Any exception from the language lookup falls back to "en".
                return LanguageInterface.getInstance().getSystemLanguage();
            } catch (Exception e) {
                return "en";
            }
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // The cached code is reused unless it still holds -1; if the package lookup throws, -1
            // is returned.
            if (versionCode == -1) {
                loadVersionInfo(context);
            }

            return versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getVersionName(Context context) {
        try {
            // Reloads whenever the cached name is null or empty; on failure the fallback is "0".
            if (TextUtils.isEmpty(versionName)) {
                loadVersionInfo(context);
            }

            return versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    public static String getVersionCodeString(Context context) {
        try {
            if (versionCode == -1) {
                loadVersionInfo(context);
            }

            // Shares the cache with getVersionCode, but its failure fallback is "0" rather than
            // -1.
            return String.valueOf(versionCode);
        } catch (Exception e) {
            return "0";
        }
    }

    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        } else {
            String packageName = context.getPackageName();
            // Only an exact match with the package name counts as the main process; any other
            // process name gives false.
            return packageName == null ? false : packageName.equals(getProcessName(context));
        }
    }

    public static void handleException(RuntimeException e) {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        // Outside debug and https-hook mode the exception is dropped and the call returns
        // normally; in either mode it is rethrown to the caller.
        if(!runtimeContext.isDebug() && !runtimeContext.isHttpsHook()) {
            e.getClass();
        } else {
            throw e;
        }
    }

    public static void loadVersionInfo(Context context) throws PackageManager.NameNotFoundException {
        // Both fields are refreshed together when either is missing, so a version preset through
        // setVersionInfo with a non-empty name and a code other than -1 is never overwritten. Flag
        // 0 asks for no extra package details.
        if (TextUtils.isEmpty(versionName) || versionCode == -1) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }

    }

    public static String getMetaData(Context context, String mateKey) {
        if (TextUtils.isEmpty(mateKey)) {
            return null;
        } else {
            try {
                // Flag 128 is PackageManager.GET_META_DATA, which metaData needs to be filled. An
                // app without meta-data leaves metaData null, and the resulting exception, like
                // any other, ends in the null return below.
                ApplicationInfo e = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
                if (e.metaData.get(mateKey) != null) {
                    return e.metaData.get(mateKey).toString();
                }
            } catch (Exception ex) {
                ;
            }

            return null;
        }
    }

    public static void setProcessName(String processName) {
        AppInfoUtils.processName = processName;
    }

    /**
     * Seeds both version caches; loadVersionInfo still reloads later if the name is empty or the
     * code is -1.
     */
    public static void setVersionInfo(String name, int code) {
        versionName = name;
        versionCode = code;
    }

    public static String getAppId() {
        if (TextUtils.isEmpty(cachedAppId)) {
            // The result is cached only once DeviceUtils returns non-null; until then each call
            // repeats the lookup and may return null.
            String imeiImsi = DeviceUtils.getImeiImsi(SourcingBase.getInstance().getApplicationContext());
            if (imeiImsi != null) {
                cachedAppId = imeiImsi;
            }
        }
        return cachedAppId;
    }

    public static String getDeviceIdSafe() {
        // If getUtsid2 throws, "unknown" is returned; a null or empty id becomes the empty string.
        String deviceId = "unknown";
        try {
            deviceId = DeviceUtils.getUtsid2();
        } catch (Exception ignored) {
            // No operation
        }
        return TextUtils.isEmpty(deviceId) ? "" : deviceId;
    }

    public static String getTrackId() {
        // The current track step comes back as text, or as the empty string when no
        // BusinessTrackInterface instance exists.
        BusinessTrackInterface trackInterface = BusinessTrackInterface.getInstance();
        if (trackInterface != null) {
            return String.valueOf(trackInterface.getStep());
        }
        return "";
    }
}
