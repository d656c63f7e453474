/*
 * Builds and applies the Mtop networking runtime at startup and lets debug runs redirect ACCS,
 * AMDC and Mtop to other environments. initMtopSdk first calls initConfig, which loads persisted
 * TLog, horse-race and AMDC v7 flags from preference files and registers Orange listeners on
 * networkConfigs to refresh them. It then fills an MtopRuntime, hands it to NetworkConfiguration,
 * and finally lets configRuntimeEnv switch environment from the mock_shared_pref values. The
 * static flags carry state between these steps, so initConfig must run before the runtime is
 * filled. When the debug flag is false, the environment readers return 0 or null and the
 * environment setters return without changes.
 */
package com.alibaba.intl.android.apps.poseidon.app.net;

import android.alibaba.member.MemberManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import anet.channel.entity.ENV;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.app.net.config.AppRequestExtraProvider;
import com.alibaba.intl.android.apps.poseidon.app.net.config.NetworkI18NConfig;
import com.alibaba.intl.android.configuration.network.NetworkConfiguration;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.alibaba.intl.android.mtop.i18n.I18NManager;
import com.alibaba.intl.android.orange.OrangePlatform;
import com.alibaba.openatm.util.ImLog;
import com.taobao.orange.OrangeConfig;

import java.util.Map;

import mtopsdk.mtop.intf.MtopSetting;

import unnamed.AccsEnvConfig;
import unnamed.AccsPreparer;
import unnamed.AmdcDomains;
import unnamed.AppInfoUtils;
import unnamed.PreferenceHelper;
import unnamed.StringResolver;

public class ApplicationRuntimeConfig {

    /**
     * Static flags filled by initConfig from persisted values. enableHorseRace and enableTlog feed
     * initMtopSdk, while sAmdcV7Enable is exposed through getAmdcV7Enable and stays true when
     * nothing was ever stored.
     */
    private static boolean enableHorseRace = false;
    private static boolean sAmdcV7Enable = true;
    private static boolean enableTlog = false;

    private static final String SP_KEY_AMDC_V7_ENABLE = "networkAmdcV7Enable";
    private static final String SP_FILE_NAME = "networkRuntimeConfig";

    private static final String KEY_AMDC_ENV = "KEY_AMDC_ENV";
    private static final String KEY_MTOP_ENV = "KEY_MTOP_ENV";
    private static final String KEY_MTOP_ENV_HOST = "KEY_MTOP_ENV_HOST";

    /**
     * Debug only: copies the integer stored under KEY_ACCS_ENV in mock_shared_pref into env.env. A
     * missing key gives 0, a non-numeric value is swallowed and also leaves 0, and non-debug calls
     * leave env untouched.
     */
    public static void configAccsEnvironment(AccsEnvConfig env, boolean isDebug) {
        if (!isDebug) {
            return;
        }
        Context context = SourcingBase.getInstance().getApplicationContext();
        int envMode = 0;
        SharedPreferences sp =
            context.getSharedPreferences("mock_shared_pref", Context.MODE_PRIVATE);
        try {
            String modeStr = sp.getString("KEY_ACCS_ENV", "0");
            envMode = Integer.parseInt(modeStr);
        } catch (Throwable throwable){
        }

        env.env = envMode;
    }

    public static void configRuntimeEnv(MtopRuntime runtime, boolean isDebug) {
        if (!isDebug) {
            return;
        }
        // The Mtop environment is derived from the stored host string, not from KEY_MTOP_ENV, so
        // this overwrites the envMode that initMtopSdk set earlier.
        String envHost = getMtopHostValueFromPref(isDebug);
        int envMode = MtopRuntime.getEnvByHost(envHost);
        runtime.envMode = envMode;
        SourcingBase.getInstance().getRuntimeContext()
            .setMtopAppkey("YOUR_MTOP_APP_KEY");
        // Mode 1 stores the host as the pre domain and mode 2 as the daily domain. Any other mode
        // accepts only one of the four listed online hosts, so an unknown host leaves onlineDomain
        // unchanged.
        if (envMode == 1) {
            runtime.preDomain = envHost;
        } else if (envMode == 2) {
            runtime.dailyDomain = envHost;
        } else {
            if ("cn-acs.m.service.example".equals(envHost) || "use-acs.m.service.example".equals(envHost) ||
                "sg-acs.m.service.example".equals(envHost) ||
                "gray-sg-acs.m.service.example".equals(envHost)) {
                runtime.onlineDomain = envHost;
            }

        }

        // The Mtop client, member SDK and MtopSetting are switched to the same mode; MtopSetting
        // receives only the pre and daily domains, with null for the first two arguments.
        MtopClient.switchEnvMode(envMode);
        MemberManager.setEnvMode(envMode);
        MtopSetting.setMtopDomain(null, null, runtime.preDomain, runtime.dailyDomain);

        // AMDC is chosen independently of the Mtop host: a stored 0 keeps ACCS on ENV.ONLINE, and
        // any other value, e.g. 2, selects ENV.PREPARE.
        int amdcEnv = getAMDCEnvValueFromPref(isDebug);
        AccsPreparer.setEnvironment(amdcEnv == 0 ? ENV.ONLINE : ENV.PREPARE);
   }

    /**
     * Reads KEY_AMDC_ENV as an integer string. A value like "abc" makes parseInt throw, the catch
     * swallows it, and 0 is returned.
     */
    public static int getAMDCEnvValueFromPref(boolean isDebug) {
        if (!isDebug) {
            return 0;
        }

        Context context = SourcingBase.getInstance().getApplicationContext();
        int envMode = 0;
        SharedPreferences sp =
            context.getSharedPreferences("mock_shared_pref", Context.MODE_PRIVATE);
        try {
            String modeStr = sp.getString(KEY_AMDC_ENV, "0");
            envMode = Integer.parseInt(modeStr);
        } catch (Throwable throwable) {
        }
        return envMode;
    }

    /**
     * Same parsing as the AMDC reader but for KEY_MTOP_ENV; initMtopSdk uses the result as the
     * initial runtime.envMode.
     */
    public static int getMtopEnvValueFromPref(boolean isDebug) {
        if (!isDebug) {
            return 0;
        }

        Context context = SourcingBase.getInstance().getApplicationContext();
        int envMode = 0;
        SharedPreferences sp =
            context.getSharedPreferences("mock_shared_pref", Context.MODE_PRIVATE);
        try {
            String modeStr = sp.getString(KEY_MTOP_ENV, "0");
            envMode = Integer.parseInt(modeStr);
        } catch (Throwable throwable) {
        }
        return envMode;
    }

    public static boolean getAmdcV7Enable() {
        return sAmdcV7Enable;
    }

    /**
     * Runs only in the main process. Each of the three blocks has its own catch, so a failure in
     * one flag does not stop the others. All three register a listener on the same networkConfigs
     * namespace, and each listener re-reads the whole config map when it fires.
     */
    private static void initConfig(final RuntimeContext runtimeContext) {
        if (runtimeContext.isMainProcess()) {
            try {
                // TLog is on only when the stored string is exactly "1". The listener persists the
                // raw enableTlog value and updates the field, while a null config map persists "0"
                // without changing the in-memory flag.
                enableTlog = "1".equals(PreferenceHelper.getStringFromFile(
                    SourcingBase.getInstance().getApplicationContext(), "imAb",
                    "anetTlogEnable"));
                OrangePlatform.registerListener("networkConfigs",
                    (configName, isFromImmediate) -> {
                        Map<String, String> configs = OrangeConfig.getInstance()
                            .getConfigs("networkConfigs");
                        if (configs != null) {
                            PreferenceHelper.putStringInFile(
                                SourcingBase.getInstance().getApplicationContext(),
                                "imAb", "anetTlogEnable", configs.get("enableTlog"));
                            enableTlog = "1".equals(configs.get("enableTlog"));
                        } else {
                            PreferenceHelper.putStringInFile(
                                SourcingBase.getInstance().getApplicationContext(),
                                "imAb", "anetTlogEnable", "0");
                        }
                        if (ImLog.debug()) {
                            ImLog.e(ApplicationRuntimeConfig.class.getSimpleName(),
                                "enableTlog b " + enableTlog);
                        }
                    });
                if (ImLog.debug()) {
                    ImLog.e(ApplicationRuntimeConfig.class.getSimpleName(),
                        "enableTlog a " + enableTlog);
                }
            } catch (Throwable e) {
            }

            try {
                // Only the persisted boolean is loaded into the field here. The listener below
                // recomputes and stores the value but does not assign enableHorseRace, so a remote
                // change reaches the field at the next initConfig.
                enableHorseRace =
                    PreferenceHelper.getBooleanFromFile(SourcingBase.getInstance()
                            .getApplicationContext(), "imAb", "amdcHorseRaceEnable",
                        false);
                OrangePlatform.registerListener("networkConfigs",
                    (configName, isFromImmediate) -> {
                        Map<String, String> configs = OrangeConfig.getInstance()
                            .getConfigs("networkConfigs");
                        String deviceId = AppInfoUtils.getUtdid(
                            SourcingBase.getInstance().getApplicationContext());
                        boolean enable = false;
                        int rate = -1;
                        if (configs != null) {
                            try {
                                // A missing or non-numeric amdcHorseRaceEnable leaves rate at -1,
                                // which no bucket is below, so the device is stored as disabled.
                                rate = Integer.parseInt(configs.get("amdcHorseRaceEnable"));
                            } catch (NumberFormatException e) {
                                rate = -1;
                            }
                            // the device takes part when its id bucket (0-9) falls below the configured rate
                            if (!TextUtils.isEmpty(deviceId)) {
                                // Example: rate 3 enables buckets 0, 1 and 2, roughly three tenths
                                // of devices. A hashCode of -17 gives remainder -7, which is
                                // bucket 7, so that device stays off.
                                if (rate > Math.abs(deviceId.hashCode() % 10)) {
                                    enable = true;
                                }
                            }
                        }
                        // Written on every callback, so a null config map or an empty device id
                        // resets the stored flag to false.
                        PreferenceHelper.putBooleanInFile(SourcingBase.getInstance()
                            .getApplicationContext(), "imAb", "amdcHorseRaceEnable", enable);
                        if (ImLog.debug()) {
                            ImLog.e(ApplicationRuntimeConfig.class.getSimpleName(),
                                "enableHorseRace b = " + rate + ",deviceId = " + deviceId);
                        }
                    });
                if (ImLog.debug()) {
                    ImLog.e(ApplicationRuntimeConfig.class.getSimpleName(),
                        "enableHorseRace a enable = " + enableHorseRace);
                }
            } catch (Throwable e) {
            }

            try {
                // Defaults to true when nothing is stored. The listener sets the flag from
                // networkAmdcV7Enable: only "1" gives true, but an empty or absent value also
                // restores true, and a null config map leaves both field and file unchanged.
                sAmdcV7Enable = PreferenceHelper.getBooleanFromFile(SourcingBase.getInstance()
                    .getApplicationContext(), SP_FILE_NAME, SP_KEY_AMDC_V7_ENABLE, true);
                OrangePlatform.registerListener("networkConfigs",
                    (configName, isFromImmediate) -> {
                        Map<String, String> configs = OrangeConfig.getInstance()
                            .getConfigs("networkConfigs");
                        if (configs != null) {
                            String amdcV7EnableValue =
                                configs.get(SP_KEY_AMDC_V7_ENABLE);
                            if (!TextUtils.isEmpty(amdcV7EnableValue)) {
                                sAmdcV7Enable = "1".equals(amdcV7EnableValue);
                            } else {
                                sAmdcV7Enable = true;
                            }
                            PreferenceHelper.putBooleanInFile(SourcingBase.getInstance()
                                .getApplicationContext(), SP_FILE_NAME,
                                SP_KEY_AMDC_V7_ENABLE, sAmdcV7Enable);
                        }
                    });
            } catch (Throwable e) {
            }
        }
    }
    
    
    /**
     * Replaces the AMDC host list and its fixed address groups. The host list has three slots, and
     * the second and third slots hold the same pre host. The address groups hold four entries,
     * then one entry, and null in the third slot.
     */
    public static void switchAmdcEnvToAIDC() {
        String[] hosts = new String[3];
        hosts[0] = "amdc.service.example";
        hosts[1] = "pre-amdc.service.example";
        hosts[2] = "pre-amdc.service.example";
        AmdcDomains.setHosts(hosts);

        String[][] ips = new String[3][];
        ips[0] = new String[4];
        ips[0][0] = StringResolver.resolve(804684551L);
        ips[0][1] = StringResolver.resolve(804686243L);
        ips[0][2] = StringResolver.resolve(804669650L);
        ips[0][3] = StringResolver.resolve(804669596L);
        ips[1] = new String[1];
        ips[1][0] = StringResolver.resolve(804695641L);
        ips[2] = null;

        AmdcDomains.setHostGroups(ips);
    }
    
    /**
     * In debug mode an absent KEY_MTOP_ENV_HOST yields an empty string rather than null; only
     * non-debug calls return null.
     */
    public static String getMtopHostValueFromPref(boolean isDebug) {
        if (!isDebug) {
            return null;
        }
        Context context = SourcingBase.getInstance().getApplicationContext();
        String envHost = null;
        SharedPreferences sp =
            context.getSharedPreferences("mock_shared_pref", Context.MODE_PRIVATE);
        try {
            String host = sp.getString(KEY_MTOP_ENV_HOST, "");
            envHost = host;
        } catch (Throwable throwable) {
        }
        return envHost;
    }

    /**
     * initConfig must come first because enableHorseRace and enableTlog are read a few lines
     * later. isDebug here is the HTTPS-hook flag, not ctx.isDebug, and it gates log printing, the
     * environment preferences and configRuntimeEnv.
     */
    public static void initMtopSdk(Application application, RuntimeContext ctx) {
        initConfig(ctx);

        boolean isDebug = ctx.isHttpsHook();
        MtopRuntime runtime = new MtopRuntime();
        try {
            runtime.enablePrintLog = isDebug;
        } catch (Throwable e) {
            runtime.enablePrintLog = false;
        }

        // Debug runtime contexts always enable horse racing and never enable TLog; otherwise both
        // follow the flags loaded by initConfig.
        runtime.enableHorseRace = ctx.isDebug() || enableHorseRace;
        runtime.enableTLog = !ctx.isDebug() && enableTlog;
        runtime.enableUploadStats = true;
        runtime.appVersion = ctx.getVersionName();
        runtime.envMode = getMtopEnvValueFromPref(isDebug);
        String channel = ctx.getChannel();

        // ttid has the form "<channel>@icbu_android_<appVersion>". An empty channel, one over 10
        // characters, "mobile" or any channel starting with "play" is replaced by 212200, e.g.
        // channel "play_store" yields "212200@icbu_android_" plus the version.
        runtime.ttid = String.format("%s@icbu_android_%s",
            (TextUtils.isEmpty(channel) || channel.length() > 10 || TextUtils.equals(channel,
                "mobile") || channel.startsWith("play")) ? "212200" : channel,
            runtime.appVersion);
        runtime.currentProcessName = ctx.getCurrentProcessName();
        runtime.enableTrafficHeader = true;

        // The runtime is applied before configRuntimeEnv, whose envMode and domain changes are
        // pushed through MtopClient, MemberManager and MtopSetting.
        NetworkConfiguration.executeMtopConfig(application,
            AppRequestExtraProvider.getInstance(), runtime, isDebug);

        // I18N setup and the environment switch share one catch, so an exception in setI18NConfig
        // also skips configRuntimeEnv.
        try {
            I18NManager.getInstance().setI18NConfig(NetworkI18NConfig.getInstance());
            configRuntimeEnv(runtime, isDebug);
        } catch (Throwable e) {
        }
    }
}
