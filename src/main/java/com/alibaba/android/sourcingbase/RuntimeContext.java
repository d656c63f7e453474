/*
 * Answers questions about the running app from three sources: the app config read once in the
 * constructor, compile-time BuildConfig constants, and the Android runtime for process, RAM class,
 * locale, currency and time zone. The Mtop app key, the channel and the process name are the only
 * values held and changeable here. It also carries a one-shot boot signal: setBootFinish flips a
 * volatile flag, and observers are told either by the broadcast on the change to true or directly
 * when they register afterwards.
 */
package com.alibaba.android.sourcingbase;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.alibaba.intl.android.apps.poseidon.config.AppConfigFactory;
import com.alibaba.intl.android.apps.poseidon.config.IAppConfig;
import com.galnetra.android.app.BuildConfig;

import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * What the running app is: its type and keys (from the app config), its build values (from
 * BuildConfig), its process, its language and region, and whether the startup has finished.
 */
public class RuntimeContext {
    /**
     * Compared with the config's app type; isAccioApp covers both 2 and 3, so type 3 makes
     * isAccioApp and isAccioCnApp true but isAccioIntlApp false.
     */
    public static final int APP_TYPE_BUYER = 0;
    public static final int APP_TYPE_SELLER = 1;
    public static final int APP_TYPE_ACCIO = 2;
    public static final int APP_TYPE_ACCIO_CN = 3;
    public static final int APP_TYPE_TRADE_LINK = 4;

    /** Preference file and key under which the app stores the language the user picked. */
    private static final String KEY_APP_LANGUAGE = "_sp_key_app_language_setting";

    private final Application mApplication;
    private final IAppConfig mAppConfig;
    private String mMtopAppkey;
    private String mChannel;
    /**
     * Cached result of resolveProcessName; it stays null while resolution fails, so the lookup is
     * retried on the next call.
     */
    private String mCurrentProcessName;
    /**
     * Volatile so isBootFinish reads it without locking; writes happen under
     * mBootFinishObservable's monitor alongside observer registration.
     */
    private volatile boolean mBootFinish;
    private final BootFinishObservable mBootFinishObservable = new BootFinishObservable();

    /**
     * Package-private, so SourcingBase creates it, possibly with a null application when
     * getRuntimeContext runs first; each method touching mApplication falls back for null.
     */
    RuntimeContext(Application application) {
        mApplication = application;
        mAppConfig = AppConfigFactory.getConfig();
        mMtopAppkey = mAppConfig.getMtopAppkey();
        mChannel = BuildConfig.FLAVOR_channel;
    }

    public int getAppType() {
        return mAppConfig.getAppType();
    }

    public String getAppTag() {
        return mAppConfig.getAppTag();
    }

    public boolean isBuyerApp() {
        return getAppType() == APP_TYPE_BUYER;
    }

    public boolean isSellerApp() {
        return getAppType() == APP_TYPE_SELLER;
    }

    public boolean isTradeLinkApp() {
        return getAppType() == APP_TYPE_TRADE_LINK;
    }

    public boolean isAccioApp() {
        return getAppType() == APP_TYPE_ACCIO || getAppType() == APP_TYPE_ACCIO_CN;
    }

    public boolean isAccioCnApp() {
        return getAppType() == APP_TYPE_ACCIO_CN;
    }

    public boolean isAccioIntlApp() {
        return getAppType() == APP_TYPE_ACCIO;
    }

    public String getReleaseUCKey() {
        return mAppConfig.getReleaseUCKey();
    }

    public String getDebugUCKey() {
        return mAppConfig.getDebugUCKey();
    }

    public String getItraceId() {
        return mAppConfig.getItraceId();
    }

    public String getItraceSecret() {
        return mAppConfig.getItraceSecret();
    }

    public String getItraceBizId() {
        return mAppConfig.getItraceBizId();
    }

    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public boolean isHttpsHook() {
        return BuildConfig.HTTPS_HOOK_ENABLE;
    }

    public boolean isMonkeyEnable() {
        // Also true in any build while the system reports a monkey test run, making such a run a
        // testing app.
        return BuildConfig.MONKEY_ENABLE || ActivityManager.isUserAMonkey();
    }

    public boolean isDebugOrHook() {
        return isDebug() || isHttpsHook();
    }

    /**
     * Debug, HTTPS-hook and monkey runs are the testing runs.
     */
    public boolean isTestingApp() {
        return isDebug() || isHttpsHook() || isMonkeyEnable();
    }

    public boolean isAAB() {
        return BuildConfig.IS_AAB;
    }

    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public String getMtlBuildId() {
        return BuildConfig.MUPP_BUILD_ID;
    }

    public String getMtopAppkey() {
        return mMtopAppkey;
    }

    public void setMtopAppkey(String mtopAppkey) {
        mMtopAppkey = mtopAppkey;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public String getMetaChannel() {
        return BuildConfig.META_CHANNEL;
    }

    public String getPackageName() {
        // Without an application the compile-time application id is used, which keeps
        // getMainProcessName working early.
        return mApplication != null ? mApplication.getPackageName() : BuildConfig.APPLICATION_ID;
    }

    /**
     * The main process carries the package name.
     */
    public String getMainProcessName() {
        return getPackageName();
    }

    public String getCurrentProcessName() {
        if (mCurrentProcessName == null) {
            mCurrentProcessName = resolveProcessName();
        }
        return mCurrentProcessName;
    }

    public boolean isMainProcess() {
        String processName = getCurrentProcessName();
        // An unresolved process name counts as main, so main-process work still runs when lookup
        // fails.
        return processName == null || processName.equals(getMainProcessName());
    }

    private String resolveProcessName() {
        // API 28 and up ask the platform directly; older levels scan running processes for this
        // pid, which needs the application and gives null when none matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        if (mApplication == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public boolean isLowLevelDevice() {
        if (mApplication == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /**
     * Delaying the business async tasks is tied to a configured delay; none is configured, so
     * the delay is off.
     */
    public boolean isBusinessAsyncDelay() {
        // With the delay time fixed at 0 this is always false.
        return getBusinessAsyncDelayTime() > 0;
    }

    public int getBusinessAsyncDelayTime() {
        return 0;
    }

    /**
     * The language the user picked in the app, else the device language.
     */
    public String getCurrentLanguage() {
        if (mApplication != null) {
            // The preference file is named after the package; an unset or empty stored value falls
            // through to the device language.
            SharedPreferences prefs = mApplication.getSharedPreferences(mApplication.getPackageName(), Context.MODE_PRIVATE);
            String language = prefs.getString(KEY_APP_LANGUAGE, null);
            if (!TextUtils.isEmpty(language)) {
                return language;
            }
        }
        return getCurrentDeviceLanguage();
    }

    public String getCurrentCountry() {
        return getCurrentDeviceCountry();
    }

    public String getCurrentCurrency() {
        try {
            // Currency.getInstance rejects a default locale whose country is no ISO 3166 code,
            // such as a language-only locale, and that case gives USD.
            return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return "USD";
        }
    }

    public String getCurrentTimezone() {
        return TimeZone.getDefault().getID();
    }

    public String getCurrentDeviceCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getCurrentDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public boolean isBootFinish() {
        return mBootFinish;
    }

    /**
     * Observers hear once, when the boot first finishes.
     */
    public void setBootFinish(boolean bootFinish) {
        // Comparing old and new flag under the lock lets only a false-to-true change notify: true,
        // true notifies once; true, false, true notifies twice, the second time reaching only
        // observers added in between.
        boolean notify;
        synchronized (mBootFinishObservable) {
            boolean wasFinished = mBootFinish;
            mBootFinish = bootFinish;
            notify = bootFinish && !wasFinished;
        }
        if (notify) {
            mBootFinishObservable.notifyBootFinish();
        }
    }

    /**
     * An observer added after the boot finished is told at once.
     */
    public void addBootFinishObserver(Observer observer) {
        if (observer == null) {
            return;
        }
        boolean tellNow;
        // Testing the flag and adding under the monitor setBootFinish writes under means an
        // observer is either listed before the flag turns true or sees it true.
        synchronized (mBootFinishObservable) {
            tellNow = mBootFinish;
            if (!tellNow) {
                mBootFinishObservable.addObserver(observer);
            }
        }
        if (tellNow) {
            observer.update(mBootFinishObservable, Boolean.TRUE);
        }
    }

    /**
     * Subclassing is needed because setChanged is protected and notifyObservers sends nothing
     * without it; deleteObservers then drops every observer so none is called twice or kept.
     */
    private static final class BootFinishObservable extends Observable {
        void notifyBootFinish() {
            setChanged();
            notifyObservers(Boolean.TRUE);
            deleteObservers();
        }
    }
}
