/*
 * Starts device scoring, the DataPhant experiment SDK and the AB test interface at startup. run
 * records a start time in elapsed-realtime milliseconds. initDataPhant then registers a listener
 * that logs load durations against that time, builds a DataPhantConfig whose callback supplies
 * account, language and country on demand, and calls init. After that, default boost-screen AB
 * info is injected into DataPhant and ABTestInterface is initialized. The static isInitialize flag
 * keeps DataPhant setup to one pass per process, even if run is called again.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.alibaba.ab.interfaces.ABTestInterface;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.app.Application;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.intl.device.evaluator.AidcDeviceInitializer;
import com.alibaba.android.intl.dp.DataPhant;
import com.alibaba.android.intl.dp.bean.DataPhantConfig;
import com.alibaba.android.intl.dp.listner.DPInitListener;
import com.alibaba.android.intl.dp.track.EventTrack;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.intl.android.apps.poseidon.app.util.DataPhantHelpUtil;
import com.alibaba.intl.android.i18n.base.LanguageInterface;

import unnamed.AppInfoUtils;
import unnamed.Logger5;
import unnamed.PreferenceHelper;

@StartupTask(
        name = "DPInitTask",
        taskFlow = StartupTaskFlowEnum.BUSINESS,
        processMode = 15,
        priority = 1)
public class DPInitTask extends Task {
    private long start;
    /**
     * Captured once when the class loads, so SourcingBase must already hold the application
     * context by the time DPInitTask is first touched.
     */
    public static final Application mContext = SourcingBase.getInstance().getApplicationContext();
    private static final String ORANGE_CONFIG_ENABLE = "open";
    private static final String ORANGE_CONFIG = "abtest_dataphant_open";
    private static final String SP_ORANGE_CONFIG_ENABLE = "sp_abtest_dataphant_open";

    private void clearOrangeConfig() {
        PreferenceHelper.removeKey(mContext, SP_ORANGE_CONFIG_ENABLE);
    }

    private void saveOrangeConfig(String value) {
        PreferenceHelper.putString(mContext, SP_ORANGE_CONFIG_ENABLE, value);
    }

    private String getOrangeConfig() {
        String enable = PreferenceHelper.getString(mContext, SP_ORANGE_CONFIG_ENABLE);
        return enable;
    }

    private boolean isCnApp() {
        return true;
    }

    /**
     * Returns true for null or empty strings and for exactly "1". Any other value, such as "0" or
     * "true", yields false.
     */
    private boolean isEnable(String value) {
        //值为空时默认开启
        return TextUtils.isEmpty(value) || TextUtils.equals("1", value);
    }

    /**
     * Static, so it outlives a single task instance. It is set to true before the listener and
     * config are built, so a second call returns at once even if the first setup threw partway.
     */
    private static boolean isInitialize = false;

    private void initDataPhant() {
        if (isInitialize) {
            return;
        }
        EventTrack.sendLog("resume");
        isInitialize = true;
        DPInitListener dpInitListener = new DPInitListener() {
            @Override
            public void onInitialized() {
                EventTrack.sendLog("加载耗时", String.valueOf(SystemClock.elapsedRealtime() - start));
            }

            @Override
            public void onLocalInitialized() {
                EventTrack.sendLog("本地加载耗时", String.valueOf(SystemClock.elapsedRealtime() - start));

            }
        };
        DataPhant.get().registerInitListener(dpInitListener);
        DataPhantConfig dataPhantConfig = new DataPhantConfig()
                .setVersion(AppInfoUtils.getVersionName(SourcingBase.getInstance().getApplicationContext()))
                .setAppId(isCnApp() ? "YOUR_APP_ID_CN" : "YOUR_APP_ID")
                .setConfigName("abtest_dataphant_config")
                .setWhiteListConfigName("abtest_dataphant_whitelist")
                .setLaunchConfigName("abtest_dataphant_launch_config")
                .setConfigCallback(new DataPhantConfig.ConfigCallback() {
                    @Override
                    public String getAliId() {
                        // getAliId and getAccountId both return an empty string, not null, when
                        // MemberInterface has no account info.
                        AccountInfo accountInfo = MemberInterface.getInstance().getAccountInfo();
                        if (accountInfo != null) {
                            return accountInfo.aliId;
                        }
                        return "";
                    }

                    @Override
                    public String getAccountId() {
                        AccountInfo accountInfo = MemberInterface.getInstance().getAccountInfo();
                        if (accountInfo != null) {
                            return accountInfo.loginId;
                        }
                        return "";
                    }

                    @Override
                    public String getLanguage() {
                        return LanguageInterface.getInstance().getAppLanguageSetting().getLanguage();
                    }

                    @Override
                    public String getCountry() {
                        String countryCode = LanguageInterface.getInstance().getSelectedCountryCode(SourcingBase.getInstance().getApplicationContext());
                        return countryCode;
                    }
                });
        DataPhant.get().init(dataPhantConfig);
    }

    @Override
    public void run() {
        // Device scoring is started first, with a handler bound to the main looper, before any
        // DataPhant work.
        new AidcDeviceInitializer().setAppContext(mContext).setHandler(new Handler(Looper.getMainLooper())).loadDeviceScore();

        Logger5.info("DataPhantAndroid", DPInitTask.class.getSimpleName());
        // start is set right before initDataPhant, and both listener callbacks subtract it from
        // the current elapsed time. For example, start at 1000 and a callback at 1450 logs 450.
        start = SystemClock.elapsedRealtime();
        initDataPhant();
        DataPhantHelpUtil.injectBoostScreenShowABTestDefaultInfo2DP();
        ABTestInterface.getInstance().initialize(mContext);
    }
}
