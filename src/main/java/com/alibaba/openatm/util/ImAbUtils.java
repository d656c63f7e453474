/*
 * Answers IM feature switches and tuning values from three sources, each read at most once per
 * process and then kept in a static field: remote Orange config groups, A/B test buckets, and the
 * "imAb" SharedPreferences file. Percentage rollouts map a device to a bucket from 0 to 99 by
 * hashing its utdid, alone or prefixed with the group and key, and enable the feature when the
 * bucket is below the configured percent. Listeners registered by initImSDKInitConfigs and
 * preInitImSDK copy Orange values into the preferences file. The preference-backed getters read
 * that file, so a pushed value is seen only by getters not yet called in this process, or after a
 * restart.
 */
package com.alibaba.openatm.util;

import android.alibaba.ab.interfaces.ABTestInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.orange.OrangePlatform;
import com.alibaba.intl.android.picture.ImageLoaderRuntime;
import com.alibaba.intl.android.picture.loader.ImageLoaderType;
import com.alibaba.openatm.model.PrefAbModel;
import com.taobao.orange.OrangeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.AppInfoUtils;
import unnamed.PreferenceHelper;

public class ImAbUtils {
    /**
     * Preferences file name shared by every preference-backed getter and by the two Orange
     * listeners that write into it.
     */
    public static final String SP_FILE_NAME = "imAb";

    private static final String TAG = "ImAbUtils";
    /**
     * Lazy caches: null means not yet computed. Once a getter stores a value, it is returned for
     * the rest of the process, since nothing here clears these fields.
     */
    private static Boolean mFilterTwoYearAgoConvs;
    private static Boolean mSendAssetByForwardOss;

    private static Boolean sFixDingPaasMsgMergeError;
    private static Boolean sFixDingPaasNewMsgReadPointError;
    private static Boolean sBindAgooWhenImLogin;
    private static Boolean sEnableStaticIp;
    private static Boolean sRefreshTokenNoNeedLogin;
    private static Boolean sEnableSyncWhenImDisconnected;
    private static Integer sSyncImDataInterval;
    private static Boolean sTranslateNewApi;
    private static Boolean sDefenseImageOdsAttack;
    private static Boolean sImageFormatAvif;
    private static Boolean sCardRefactorEnable;
    private static Boolean sShowCreateTribe;
    private static Boolean sVideoCompressOpt;
    private static Boolean sGetIMServiceAfterDPSCreated;
    private static Boolean sShouldRecoverAllAccount;
    private static Boolean userProfileNotes;
    private static Boolean sVideoPrecacheEnable;
    private static Boolean sIsInGrayScaleVideoMeeting;
    private static Boolean sUseDefaultThreadPool;
    private static Boolean sShowLoginDialogWhenUserLoginFailed;
    private static Boolean sShowTipsDialogWhenKickOut;
    private static Boolean sShowUtdidConflictTipsDialog;
    private static Boolean sVideoCompressModeAsyncParallel;
    private static Boolean sGetUrlCardTypeOpt;
    private static String unReadNumDemotionBucket;
    private static String unRateSupplierCardBucket;
    private static Boolean sVideoCompressComputeTargetNew;
    private static Boolean sTribeIdOpt;
    private static Boolean sLoginGetCIdAfterTm;
    private static Boolean sShouldContactsStartVersionReset;
    private static Boolean sRequestTmBeforeChat;
    private static Boolean sRequestTmBeforeChatInvalid1;
    private static Boolean sRequestTmBeforeChatInvalid2;
    private static Integer sUploadDividerConfig;
    private static List<String> sSupplyChatTokenCardActionUrlList;
    private static Boolean sTranslateInfoAddAppLangCode;
    private static Boolean sTranslateWrapperOpt;
    private static Boolean sAtTranslateWrapperOpt;
    private static Boolean sChatChainExeBeforeOnCreate;
    private static String sChatChainExeBeforeFromList;
    private static Integer sPreInitImSDK;
    private static Integer sTranslateDelay;
    private static Boolean sChatLoadLocalWhenFirst;
    private static Boolean sChatLoadWhiteV2;

    /**
     * Returns the AB bucket for the unread-number demotion test. The result is cached only when it
     * is non-null, so a null bucket is fetched again on the next call.
     */
    public static String getUnreadNumDemotionBucket() {
        if (unReadNumDemotionBucket != null) {
            return unReadNumDemotionBucket;
        }
        unReadNumDemotionBucket = ABTestInterface.getInstance().getBucket("im_conversation_unread_num_demotion");
        return unReadNumDemotionBucket;
    }

    /**
     * get rate supplier card abTest
     */
    public static String getRateSupplierCard() {
        // Same lazy pattern as the unread bucket: a non-null bucket is cached, and a null one is
        // re-fetched on the next call.
        if (unRateSupplierCardBucket != null) {
            return unRateSupplierCardBucket;
        }
        unRateSupplierCardBucket = ABTestInterface.getInstance().getBucket("im_rate_supplier_card");
        return unRateSupplierCardBucket;
    }

    @Deprecated
    public static boolean enableByOrangeConfig(String groupName, String key, boolean defaultValue) {
        // Empty group or key skips Orange entirely and returns the caller's default unchanged.
        if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        Map<String, String> defaultConfigs;
        defaultConfigs = OrangeConfig.getInstance().getConfigs(groupName);
        if (defaultConfigs != null) {
            String value = defaultConfigs.get(key);
            // A missing, empty or non-numeric value falls back to the default. A digit string
            // larger than Integer.MAX_VALUE would make parseInt throw NumberFormatException, which
            // is not caught here.
            if (ImUtils.isDigitsOnly(value)) {
                return enableByPercent(Integer.parseInt(value));
            }
        }
        return defaultValue;
    }

    /**
     * Like enableByOrangeConfig, but the rollout bucket is seeded with the group and key as well
     * as the utdid, so each switch samples its own slice of devices.
     */
    public static boolean enableByOrangeConfigUnrelated(String groupName, String key, boolean defaultValue) {
        if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        Map<String, String> defaultConfigs;
        defaultConfigs = OrangeConfig.getInstance().getConfigs(groupName);
        if (defaultConfigs != null) {
            String value = defaultConfigs.get(key);
            if (ImUtils.isDigitsOnly(value)) {
                return enablePercentUnrelated(groupName, key, Integer.parseInt(value));
            }
        }
        return defaultValue;
    }

    @Deprecated
    public static boolean enableByPercent(int percent) {
        // 0 disables and 100 or more enables without touching the utdid. Percent values from the
        // Orange path are digit-only, so they are never negative.
        if (percent == 0) {
            return false;
        } else if (percent >= 100) {
            return true;
        }
        String utdid = AppInfoUtils.getUtdid(SourcingBase.getInstance().getApplicationContext());
        // A device with no utdid is always left out of a partial rollout.
        if (TextUtils.isEmpty(utdid)) {
            return false;
        }
        // Java's % keeps the sign of the dividend, so the remainder lies in -99..99 and abs folds
        // it into 0..99.
        int code = Math.abs(utdid.hashCode() % 100);
        return code < percent;
    }

    /**
     * Percent rollout keyed by groupName + key + utdid. For example, "chatConfig" + "tribeIdOpt" +
     * utdid is hashed and then reduced to 0..99 as in enableByPercent, so a device in for one
     * switch may be out for another at the same percent.
     */
    public static boolean enablePercentUnrelated(String groupName, String key, int percent) {
        if (percent == 0) {
            return false;
        } else if (percent >= 100) {
            return true;
        }
        String utdid = groupName + key + AppInfoUtils.getUtdid(SourcingBase.getInstance().getApplicationContext());
        // With a non-empty group or key the concatenation is never empty, so an empty utdid still
        // produces a bucket from the group and key alone.
        if (TextUtils.isEmpty(utdid)) {
            return false;
        }
        int code = Math.abs(utdid.hashCode() % 100);
        return code < percent;
    }

    @Deprecated
    public static boolean cardRefactorEnable() {
        if (sCardRefactorEnable != null) return sCardRefactorEnable;
        if (ImLog.debug()) {
            sCardRefactorEnable = ImDebugUtils.isDebugOpen("im_card_refactor_debug");
            if (sCardRefactorEnable != null) return sCardRefactorEnable;
        }
        Boolean ret = enableByOrangeConfigUnrelated("chatPerformance", "cardParseRefactor", false);
        sCardRefactorEnable = ret;
        return ret;
    }

    public static int getIMLongLinkAddressOption() {
        return 0;
    }

    @Deprecated
    public static boolean checkSendAssetWithoutCopy() {
        return false;
    }

    @Deprecated
    public static boolean getChatRouterBeforeCheck() {
        return true;
    }

    @Deprecated
    public static boolean getSendAssetByForwardOss() {
        if (mSendAssetByForwardOss != null) return mSendAssetByForwardOss;
        Boolean ret = enableByOrangeConfig("SendAssetByMoveOss", "available", false);
        mSendAssetByForwardOss = ret;
        return ret;
    }

    /**
     * 获取 用户资料备注开关
     *
     * @return true，开启
     */
    public static boolean userProfileNotesSetting() {
        // Only the exact string "true" enables this. A missing group is cached as false and is not
        // re-read during this process.
        if (userProfileNotes != null) {
            return userProfileNotes;
        }
        Map<String, String> orangeGroup = OrangeConfig.getInstance().getConfigs("SellerNoteInformation");
        if (orangeGroup != null) {
            Boolean ret = "true".equals(orangeGroup.get("available"));
            userProfileNotes = ret;
        } else {
            userProfileNotes = false;
        }
        return userProfileNotes;
    }

    /**
     * 打开VPN使用提示
     */
    public static boolean enableVPNNotice() {
        // Read on every call with no cache, so an Orange update takes effect at once. Only the
        // exact value "1" enables the notice.
        Map<String, String> orangeGroup = OrangeConfig.getInstance().getConfigs("vpn_tips");
        if (orangeGroup != null) {
            String value = orangeGroup.get("enable");
            return "1".equals(value);
        }
        return false;
    }

    public static boolean fixDingPaasMsgMergeError() {
        // Read from the preferences file written by the initImSDKInitConfigs listener, defaulting
        // to true until that listener has stored a value.
        if (sFixDingPaasMsgMergeError != null) return sFixDingPaasMsgMergeError;
        Boolean ret = PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "fixDingPaasMsgMergeError", true);
        sFixDingPaasMsgMergeError = ret;
        return ret;
    }

    public static boolean fixDingPaasNewMsgReadPointError() {
        if (sFixDingPaasNewMsgReadPointError != null) return sFixDingPaasNewMsgReadPointError;
        Boolean ret = PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "fixDingPaasNewMsgReadPointError", true);
        sFixDingPaasNewMsgReadPointError = ret;
        return ret;
    }

    public static boolean bindAgooWhenImLogin() {
        // Preference-backed like the other IM SDK init switches; defaults to false when the
        // listener has never written the key.
        if (sBindAgooWhenImLogin != null) return sBindAgooWhenImLogin;
        Boolean ret = PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "bindAgooWhenImLogin", false);
        sBindAgooWhenImLogin = ret;
        return ret;
    }

    public static boolean enableStaticIP() {
        // Preference-backed switch that defaults to true before the init-config listener has
        // stored anything.
        if (sEnableStaticIp != null) return sEnableStaticIp;
        Boolean ret = PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "enableStaticIP", true);
        sEnableStaticIp = ret;
        return ret;
    }

    public static boolean enableSyncWhenImDisconnected() {
        // Preference-backed switch, default true. The value comes from a listener write in a past
        // or current session.
        if (sEnableSyncWhenImDisconnected != null) return sEnableSyncWhenImDisconnected;
        Boolean ret = PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "enableSyncWhenImDisconnected", true);
        sEnableSyncWhenImDisconnected = ret;
        return ret;
    }

    public static int getSyncImDataInterval() {
        // Interval in the same units the listener stores, defaulting to 10000 when the key was
        // never written.
        if (sSyncImDataInterval != null) return sSyncImDataInterval;
        int ret = PreferenceHelper.getInt(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "syncImDataInterval", 10000);
        sSyncImDataInterval = ret;
        return ret;
    }

    /**
     * Registers a listener that mirrors the IM SDK init group into the preferences file. Call this
     * before the preference-backed getters are first read if they should see values already
     * present this session, since those getters cache on first use.
     */
    public static void initImSDKInitConfigs() {
        OrangePlatform.registerListener(NameSpace.IM_SDK_INIT_CONFIGS, (group, isReset) -> {
            // The listener may be invoked for other groups. Anything but the IM SDK init group is
            // ignored, so unrelated updates never overwrite the stored switches.
            if (!TextUtils.equals(NameSpace.IM_SDK_INIT_CONFIGS, group)) return;
            SharedPreferences.Editor edit = PreferenceHelper.getEditor(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME);
            // These first two keys use the utdid-only rollout, while the following keys are
            // bucketed per group and key. Changing one to the other would move devices between
            // buckets.
            edit.putBoolean("getIMServiceAfterDPSCreated", enableByOrangeConfig(group, "getIMServiceAfterDPSCreated", false));
            edit.putBoolean("shouldRecoverAllAccount", enableByOrangeConfig(group, "shouldRecoverAllAccount", false));
            edit.putBoolean("fixDingPaasMsgMergeError", enableByOrangeConfigUnrelated(group, "fixDingPaasMsgMergeError", true));
            edit.putBoolean("fixDingPaasNewMsgReadPointError", enableByOrangeConfigUnrelated(group, "fixDingPaasNewMsgReadPointError", true));
            edit.putBoolean("bindAgooWhenImLogin", enableByOrangeConfigUnrelated(group, "bindAgooWhenImLogin", false));
            edit.putBoolean("showLoginDialogWhenUserLoginFailed", enableByOrangeConfigUnrelated(group, "showLoginDialogWhenUserLoginFailed", false));
            edit.putBoolean("enableStaticIP", enableByOrangeConfigUnrelated(group, "enableStaticIP", true));

            Map<String, String> orangeGroup = OrangeConfig.getInstance().getConfigs(group);
            // Stays 10000 when the group is missing or the value is empty or non-numeric, so a bad
            // push resets the stored interval to 10000 rather than keeping the previous one.
            int syncImDataInterval = 10000;
            if (orangeGroup != null) {
                String value = orangeGroup.get("syncImDataInterval");
                if (ImUtils.isDigitsOnly(value)) {
                    syncImDataInterval = Integer.parseInt(value);
                }
            }
            edit.putInt("syncImDataInterval", syncImDataInterval);
            // apply commits all puts together and writes to disk asynchronously.
            edit.apply();

            // Applied directly to KeyboardUtil on each update rather than stored, so it takes
            // effect in the current session.
            KeyboardUtil.fixMinKeyboardPanelHeight(enableByOrangeConfigUnrelated(group, "fixChatKbMinHeight", true));
        });
    }

    /**
     * 新翻译接口
     *
     * @return true：使用新接口 ; false：不使用
     */
    @Deprecated
    public static boolean getSingleTranslateNewApi() {
        // Only the exact value "100" enables the new API. The result is cached only when the group
        // exists; a missing group returns false without caching, so the next call asks Orange
        // again.
        if (sTranslateNewApi != null) return sTranslateNewApi;
        boolean ret = false;
        Map<String, String> orangeGroup = OrangeConfig.getInstance().getConfigs("sendImageConfigs");
        if (orangeGroup != null) {
            String value = orangeGroup.get("singleTranslate");
            ret = "100".equals(value);
            sTranslateNewApi = ret;
        }
        return ret;
    }

    /**
     * 翻译延迟，最小 200
     */
    public static int getTranslateDelay() {
        // Values below the 200 floor are raised to 200: "150" gives 200 and "500" gives 500. A
        // missing group or a non-numeric value also caches 200.
        if (sTranslateDelay != null) return sTranslateDelay;
        Map<String, String> orangeGroup = OrangeConfig.getInstance().getConfigs("sendImageConfigs");
        if (orangeGroup != null) {
            String value = orangeGroup.get("translateDelay");
            if (ImUtils.isDigitsOnly(value)) {
                int delay = Integer.parseInt(value);
                sTranslateDelay = delay <= 200 ? 200 : delay;
                return sTranslateDelay;
            }
        }
        sTranslateDelay = 200;
        return sTranslateDelay;
    }

    public static boolean defenseOdsAttack() {
        if (sDefenseImageOdsAttack != null) return sDefenseImageOdsAttack;

        // Reads through OrangePlatform rather than OrangeConfig. A missing group is cached as
        // false for the rest of the process.
        Map<String, String> orangeGroup = OrangePlatform.getConfigs("sendImageConfigs");
        if(orangeGroup == null){
            sDefenseImageOdsAttack=false;
            return false;
        }
        sDefenseImageOdsAttack = "1".equals(orangeGroup.get("defenseOdsAttack"));
        return sDefenseImageOdsAttack;
    }

    public static boolean getImageFormatAb() {
        // Only Glide loaders take part in the AVIF test. Other loaders return false without
        // reading or setting the cache, and the cached value is returned only on the Glide path.
        if (ImageLoaderRuntime.getImageLoaderType() == ImageLoaderType.Glide) {
            if (sImageFormatAvif != null) return sImageFormatAvif;
            sImageFormatAvif = "test".equals(ABTestInterface.getInstance().getBucket("im_image_format_avif_buyer"));
            return sImageFormatAvif;
        }
        return false;
    }

    public static boolean compressVideoSequential() {
        // Shares its cache with getVideoCompressSequentialAb, so this returns false until that
        // method has run and then returns its cached result.
        if (sVideoCompressOpt != null) return sVideoCompressOpt;
        return false;
    }

    public static boolean shouldRecoverAllAccount() {
        // Preference-backed, default false; the key is written by the init-config listener with
        // the utdid-only rollout.
        if (sShouldRecoverAllAccount != null) return sShouldRecoverAllAccount;
        Boolean ret = PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "shouldRecoverAllAccount", false);
        sShouldRecoverAllAccount = ret;
        return ret;
    }

    public static boolean showLoginDialogWhenUserLoginFailed() {
        // Preference-backed, default false, filled by the init-config listener.
        if (sShowLoginDialogWhenUserLoginFailed != null) return sShowLoginDialogWhenUserLoginFailed;
        Boolean ret = PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "showLoginDialogWhenUserLoginFailed", false);
        sShowLoginDialogWhenUserLoginFailed = ret;
        return ret;
    }

    public static boolean showTipsDialogWhenKickOut() {
        // Reads the IM SDK init group directly with per-key bucketing instead of going through the
        // preferences file.
        if (sShowTipsDialogWhenKickOut != null) return sShowTipsDialogWhenKickOut;
        Boolean ret = enableByOrangeConfigUnrelated(NameSpace.IM_SDK_INIT_CONFIGS, "showTipsDialogWhenKickOut", false);
        sShowTipsDialogWhenKickOut = ret;
        return ret;
    }

    public static boolean showUtdidConflictTipsDialog() {
        if (sShowUtdidConflictTipsDialog != null) return sShowUtdidConflictTipsDialog;
        Boolean ret = enableByOrangeConfigUnrelated(NameSpace.IM_SDK_INIT_CONFIGS, "showUtdidConflictTipsDialog", false);
        sShowUtdidConflictTipsDialog = ret;
        return ret;
    }

    public static boolean getImServiceAfterDPSCreated(){
        // Preference-backed, default false; the listener computes it with the utdid-only rollout.
        if (sGetIMServiceAfterDPSCreated != null) return sGetIMServiceAfterDPSCreated;
        Boolean ret = PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "getIMServiceAfterDPSCreated", false);
        sGetIMServiceAfterDPSCreated = ret;
        return ret;
    }

    public static String getTranslateOpenGuideForBuyer() {
        // Returns the fixed bucket "guideB", which makes isTranslateOpenGuideBucket return true on
        // every call.
        return "guideB";
    }

    public static boolean isTranslateOpenGuideBucket() {
        String bucket = getTranslateOpenGuideForBuyer();
        return TextUtils.equals("guideA", bucket) || TextUtils.equals("guideB", bucket);
    }

    /**
     * Debug builds always get 3, without reading preferences or registering the listener.
     */
    public static Integer preInitImSDK() {
        if (ImLog.debug()) {
            return 3;
        }
        // Every branch below sets the cache, so the listener is registered only on the first
        // non-debug call.
        if (sPreInitImSDK != null) {
            return sPreInitImSDK;
        }
        String spString = PreferenceHelper.getString(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "preInitImSDK");
        // An empty or non-numeric stored string gives 0. A digit string too large for an int makes
        // parseInt throw, which is caught and also gives 0.
        if (TextUtils.isEmpty(spString) || !TextUtils.isDigitsOnly(spString)) {
            sPreInitImSDK = 0;
        } else {
            try {
                sPreInitImSDK = Integer.parseInt(spString);
            } catch (Throwable e) {
                sPreInitImSDK = 0;
            }
        }
        ImLog.tlogLogin("initSDK", "ImABUtils preInitImSDK=" + sPreInitImSDK);
        // Stores the latest "preInit" value, or "0" when the group is absent, for the next process
        // start. The value already cached for this run is not changed.
        OrangePlatform.registerListener(NameSpace.IM_SDK_INIT_CONFIGS, (nameSpace, isInitConfig) -> {
            Map<String, String> configs = OrangeConfig.getInstance().getConfigs(NameSpace.IM_SDK_INIT_CONFIGS);
            if (configs != null) {
                String preInit = configs.get("preInit");
                PreferenceHelper.putString(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "preInitImSDK", preInit);
                if (ImLog.debug()) ImLog.eLogin("initSDK", "ImABUtils config=" + preInit);
            } else {
                PreferenceHelper.putString(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, "preInitImSDK", "0");
            }
        });
        return sPreInitImSDK != null ? sPreInitImSDK : 0;
    }

    public static boolean refreshTokenNoNeedLogin() {
        if (ImLog.debug()) {
            return true;
        }
        if (sRefreshTokenNoNeedLogin != null) return sRefreshTokenNoNeedLogin;
        // Debug builds always return true. Otherwise the utdid-only rollout over the IM SDK init
        // group is used.
        Boolean ret = enableByOrangeConfig(NameSpace.IM_SDK_INIT_CONFIGS, "refreshTokenNoNeedLogin", false);
        sRefreshTokenNoNeedLogin = ret;
        return ret;
    }

    public static boolean isFilterTwoYearsAgoConvs() {
        if (ImLog.debug()) {
            return true;
        }
        if (mFilterTwoYearAgoConvs != null) return mFilterTwoYearAgoConvs;
        // A missing group defaults to filtering on (true), but a present group enables filtering
        // only for the exact value "on". The computed value is logged once, when it is first
        // cached.
        Map<String, String> orangeGroup = OrangeConfig.getInstance().getConfigs("getCommunicationDomainConfig");
        if (orangeGroup != null) {
            String value = orangeGroup.get("filterTwoYearAgoConvs");
            mFilterTwoYearAgoConvs = "on".equals(value);
        } else {
            mFilterTwoYearAgoConvs = true;
        }
        ImLog.tlogConv(TAG, "isFilterTwoYearsAgoConvs:mFilterTwoYearAgoConvs=" + mFilterTwoYearAgoConvs);
        return mFilterTwoYearAgoConvs;
    }

    @Deprecated
    public static boolean getUnReadCountFromMemory() {
        return true;
    }

    @Nullable
    public static PrefAbModel getPrefAbConfig() {
        // Any exception, such as a malformed JSON value, is swallowed and yields null. A missing
        // group also yields null. The result is not cached, so Orange is read on every call.
        try {
            Map<String, String> prefAbGroup = OrangeConfig.getInstance().getConfigs("prefAbConfig");
            if (prefAbGroup != null) {
                String value = prefAbGroup.get("prefAb");
                return JsonMapper.json2pojo(value, PrefAbModel.class);
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public static boolean sendVideoByCacheAb() {
        return true;
    }

    public static boolean getVideoPrecache() {
        if (sVideoPrecacheEnable != null) return sVideoPrecacheEnable;
        // A debug build overrides a false rollout with true, and that override is what gets
        // cached.
        sVideoPrecacheEnable = enableByOrangeConfigUnrelated("sendImageConfigs", "preCacheVideoByPercent", false);
        if (!sVideoPrecacheEnable && ImLog.debug()) {
            sVideoPrecacheEnable = true;
        }
        return sVideoPrecacheEnable;

    }

    public static boolean getVideoCompressComputeTargetNewAb() {
        if (sVideoCompressComputeTargetNew != null) return sVideoCompressComputeTargetNew;

        // A missing group enables the feature and caches true. A present group with an empty or
        // non-numeric value yields 0 below and caches false.
        Map<String, String> orangeGroup = OrangePlatform.getConfigs("sendImageConfigs");
        if (orangeGroup == null) {
            sVideoCompressComputeTargetNew = true;
            return true;
        }
        String value = orangeGroup.get("videoCompressComputeTarget");
        int targetNum = 0; //流量比例
        if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
            targetNum = Integer.parseInt(value);
        }
        if (targetNum == 0) {
            sVideoCompressComputeTargetNew = false;
            return sVideoCompressComputeTargetNew;
        } else if (targetNum >= 100) {
            sVideoCompressComputeTargetNew = true;
            return sVideoCompressComputeTargetNew;
        }
        // Same utdid-only bucketing as enableByPercent. Example: bucket 34 with "50" caches true,
        // and with "30" caches false. A device without a utdid caches false.
        String utdid = AppInfoUtils.getUtdid(SourcingBase.getInstance().getApplicationContext());
        if (TextUtils.isEmpty(utdid)) {
            sVideoCompressComputeTargetNew = false;
            return sVideoCompressComputeTargetNew;
        }
        int code = Math.abs(utdid.hashCode() % 100);
        sVideoCompressComputeTargetNew = code < targetNum;
        return sVideoCompressComputeTargetNew;
    }

    public static boolean getVideoCompressModeAsyncAb() {
        return true;
    }

    /**
     * 异步并行处理开关，异步开关开启时才能开启
     * <br>true开启，false关闭
     */
    @Deprecated
    public static boolean getVideoCompressModeAsyncParallelAb() {
        // getVideoCompressModeAsyncAb always returns true, so execution always reaches the Orange
        // read.
        if (sVideoCompressModeAsyncParallel != null) return sVideoCompressModeAsyncParallel;
        boolean asyncAb = ImAbUtils.getVideoCompressModeAsyncAb();
        if (!asyncAb) {
            sVideoCompressModeAsyncParallel = false;
            return sVideoCompressModeAsyncParallel;
        }
        Map<String, String> orangeGroup = OrangeConfig.getInstance().getConfigs("sendImageConfigs");
        if (orangeGroup != null) {
            String value = orangeGroup.get("videoCompressModeAsyncParallel");
            // The cache is set only for 0, 100 or more, or a computed bucket. A missing group, a
            // non-numeric value or an empty utdid returns false uncached, so Orange is read again
            // on the next call.
            if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
                int percent = Integer.parseInt(value);
                if (percent == 0) {
                    sVideoCompressModeAsyncParallel = false;
                    return sVideoCompressModeAsyncParallel;
                } else if (percent >= 100) {
                    sVideoCompressModeAsyncParallel = true;
                    return sVideoCompressModeAsyncParallel;
                }
                String utdid = AppInfoUtils.getUtdid(SourcingBase.getInstance().getApplicationContext());
                if (TextUtils.isEmpty(utdid)) {
                    return false;
                }
                int code = Math.abs(utdid.hashCode() % 100);
                sVideoCompressModeAsyncParallel = code < percent;
                return sVideoCompressModeAsyncParallel;
            }
        }
        return false;
    }

    /**
     * 视频先压后发Ab。
     */
    public static boolean getVideoCompressSequentialAb() {
        if (sVideoCompressOpt != null) return sVideoCompressOpt;
        // Only the "test" bucket enables sequential compression. Its result also becomes the value
        // returned by compressVideoSequential.
        boolean ret = "test".equals(ABTestInterface.getInstance().getBucket("im_video_compress_sync_buyer"));
        sVideoCompressOpt = ret;
        return ret;
    }

    public static boolean tribeIdOpt() {
        if (sTribeIdOpt != null) return sTribeIdOpt;
        // Per-key rollout, default false. A debug build overrides a false result with true, and
        // that override is cached.
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "tribeIdOpt", false);
        sTribeIdOpt = ret;
        if (!ret && ImLog.debug()) {
            sTribeIdOpt = true;
        }
        return sTribeIdOpt;
    }

    /**
     * imSDK init 是否使用默认线程池
     */
    public static boolean useDefaultThreadPool() {
        // Debug builds always use the default pool. Otherwise the utdid-only rollout over the IM
        // SDK init group decides.
        if (ImLog.debug()) {
            return true;
        }
        if (sUseDefaultThreadPool != null) return sUseDefaultThreadPool;

        Boolean ret = enableByOrangeConfig(NameSpace.IM_SDK_INIT_CONFIGS,
                "useDefaultThreadPool", false);
        sUseDefaultThreadPool = ret;
        return ret;
    }

    @Deprecated
    public static boolean getTranslateGoogle() {
        return false;
    }

    @Deprecated
    public static void resetTranslate() {
    }

    public static boolean getLoginGetCIdAfterTm() {
        if (sLoginGetCIdAfterTm != null) return sLoginGetCIdAfterTm;
        // Per-key rollout defaulting to true, read from the "chatPerformance" group under the key
        // exactly as written.
        boolean loginGetCIdAfterTm = enableByOrangeConfigUnrelated("chatPerformance", "loginGetCIfAfterTm", true);
        sLoginGetCIdAfterTm = loginGetCIdAfterTm;
        return sLoginGetCIdAfterTm;
    }

    public static boolean shouldContactsStartVersionResetAb() {
        if (sShouldContactsStartVersionReset != null) return sShouldContactsStartVersionReset;
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "contactsStartVersionReset", true);
        sShouldContactsStartVersionReset = ret;
        return sShouldContactsStartVersionReset;
    }
    public static boolean getRequestTmBeforeChat() {
        if (sRequestTmBeforeChat != null) return sRequestTmBeforeChat;
        // Note that the Orange key is "requestTmBeforeChat1", not the method name. It defaults to
        // true when the key is absent or non-numeric.
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "requestTmBeforeChat1", true);
        sRequestTmBeforeChat = ret;
        return sRequestTmBeforeChat;
    }

    public static boolean getRequestTmBeforeChatInvalid1() {
        if (sRequestTmBeforeChatInvalid1 != null) return sRequestTmBeforeChatInvalid1;
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "requestTmBeforeChatInvalid1", true);
        sRequestTmBeforeChatInvalid1 = ret;
        return sRequestTmBeforeChatInvalid1;
    }

    public static boolean getRequestTmBeforeChatInvalid2() {
        // Invalid2 can be true only while Invalid1 is false. When Invalid1 is on, this returns
        // false without reading or caching its own key.
        if(getRequestTmBeforeChatInvalid1()) return false;
        if (sRequestTmBeforeChatInvalid2 != null) return sRequestTmBeforeChatInvalid2;
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "requestTmBeforeChatInvalid2", false);
        sRequestTmBeforeChatInvalid2 = ret;
        return sRequestTmBeforeChatInvalid2;
    }

    public static boolean getUrlCardTypeOpt() {
        if (sGetUrlCardTypeOpt != null) return sGetUrlCardTypeOpt;
        // Defaults to true. A debug build also turns a false rollout result into true, and that
        // value is cached.
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "getUrlCardTypeOpt", true);
        sGetUrlCardTypeOpt = ret;
        if (!ret && ImLog.debug()) {
            sGetUrlCardTypeOpt = true;
        }
        return sGetUrlCardTypeOpt;
    }

    public static boolean translateInfoAddAppLangCode() {
        if (sTranslateInfoAddAppLangCode != null) return sTranslateInfoAddAppLangCode;
        // Defaults to false in release. Debug builds cache true whenever the rollout says false.
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "translateInfoAddAppLangCode", false);
        sTranslateInfoAddAppLangCode = ret;
        if (!ret && ImLog.debug()) {
            sTranslateInfoAddAppLangCode = true;
        }
        return sTranslateInfoAddAppLangCode;
    }

    public static boolean translateWrapperOpt() {
        if (sTranslateWrapperOpt != null) return sTranslateWrapperOpt;
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "translateWrapperOpt", true);
        sTranslateWrapperOpt = ret;
        return sTranslateWrapperOpt;
    }

    public static boolean atTranslateWrapperOpt() {
        if (sAtTranslateWrapperOpt != null) return sAtTranslateWrapperOpt;
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "atTranslateWrapperOpt", true);
        sAtTranslateWrapperOpt = ret;
        return sAtTranslateWrapperOpt;
    }

    public static boolean chatLoadLocalWhenFirst() {
        if (sChatLoadLocalWhenFirst != null) return sChatLoadLocalWhenFirst;
        // Reads the key "loadLocalFirst1" with per-key bucketing, default true.
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "loadLocalFirst1", true);
        sChatLoadLocalWhenFirst = ret;
        return sChatLoadLocalWhenFirst;
    }

    public static boolean getChatLoadWhiteV2() {
        if (sChatLoadWhiteV2 != null) return sChatLoadWhiteV2;
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "whiteV2", true);
        sChatLoadWhiteV2 = ret;
        return sChatLoadWhiteV2;
    }

    /**
     * @param chatFrom chat from
     * @return is execute chat chain before onCreate
     */
    public static boolean getChatChainExeBeforeOnCreate(@Nullable String chatFrom) {
        // A null or direct-open source is rejected before the list and the rollout are consulted.
        if (ImUtils.fromPageOpenChatDirect(chatFrom) || chatFrom == null) {
            return false;
        }
        // The source is checked with String.contains against the whole unsplit list string, so it
        // passes if it appears anywhere in that text.
        if (!getChatChainExeBeforeFromList().contains(chatFrom)) {
            return false;
        }
        // One cached rollout result is shared by every source that passes the checks above. The
        // rollout is computed once per process, not per source.
        if (sChatChainExeBeforeOnCreate != null) return sChatChainExeBeforeOnCreate;
        boolean ret = enableByOrangeConfigUnrelated("chatConfig", "chatChainExeBeforeOnCreate", true);
        sChatChainExeBeforeOnCreate = ret;
        return sChatChainExeBeforeOnCreate;
    }

    @NonNull
    public static String getChatChainExeBeforeFromList() {
        // The list is read from Orange once and then kept for the process.
        // initChatChainExeBeforeFromList itself re-reads on every call.
        if (sChatChainExeBeforeFromList == null) {
            sChatChainExeBeforeFromList = initChatChainExeBeforeFromList();
        }
        return sChatChainExeBeforeFromList;
    }

    @NonNull
    @VisibleForTesting
    public static String initChatChainExeBeforeFromList() {
        Map<String, String> configs = OrangeConfig.getInstance().getConfigs("chatConfig");
        String result = null;
        if (configs != null) {
            result = configs.get("chainExeBeforeFromList");
        }
        // A missing group, missing key or empty value falls back to the built-in
        // semicolon-separated list of two sources.
        return TextUtils.isEmpty(result) ? "product_detail;homeMiniDetailRecommend": result;
    }

    @NonNull
    public static List<String> getSupplyChatTokenCardActionUrlList() {
        try {
            // The cached list instance is returned to every caller, so changes made by one caller
            // are seen by all later callers.
            if (sSupplyChatTokenCardActionUrlList != null) return sSupplyChatTokenCardActionUrlList;
            String data = OrangeConfig.getInstance().getConfig("AppDynamicBizCard", "supplyChatTokenCardActionUrlList", "");
            List<String> list = JSON.parseArray(data, String.class);
            sSupplyChatTokenCardActionUrlList = list;
            // A null parse result is not cached, so the next call parses again. A parse exception
            // falls to the catch and returns a fresh empty list, also uncached.
            return list!=null?list:new ArrayList<>();
        } catch (Throwable ignore) {
        }
        return new ArrayList<>();
    }

    /**
     * 获取上传视频的切片策略
     */
    public static int getUploadDividerConfig() {
        if (sUploadDividerConfig != null) return sUploadDividerConfig;
        // Fallback value 1 is returned uncached when the group, key or every entry is missing or
        // invalid, so those cases re-read Orange on each call.
        int result = 1;
        Map<String, String> orangeGroup = OrangeConfig.getInstance().getConfigs("sendImageConfigs");
        if (orangeGroup != null) {
            String config = orangeGroup.get("videoUploadDividerConfig");
            if (!TextUtils.isEmpty(config)) {
                // Entries that are empty or non-numeric are dropped: "1,2,,x,4" gives [1, 2, 4].
                // An all-digit entry beyond the int range makes parseInt throw, which this method
                // does not catch.
                String[] dividerArray = config.split(",");
                ArrayList<Integer> availableArrayList = new ArrayList<>();
                for (String dividerStr:dividerArray) {
                    if (!TextUtils.isEmpty(dividerStr) && TextUtils.isDigitsOnly(dividerStr)) {
                        availableArrayList.add(Integer.parseInt(dividerStr));
                    }
                }
                int size = availableArrayList.size();
                if (size> 1) {
                    // With several candidates, one is picked uniformly at random and cached, so a
                    // process keeps the same strategy while different runs may differ.
                    int random = new Random().nextInt(size);
                    result = availableArrayList.get(random);
                    sUploadDividerConfig = result;
                } else if (size == 1) {
                    result=availableArrayList.get(0);
                    sUploadDividerConfig = result;
                }
            }
        }
        return result;
    }

    /**
     * Orange group name shared by the init-config listener, preInitImSDK and the getters that read
     * IM SDK init switches directly.
     */
    public static interface NameSpace {
        String IM_SDK_INIT_CONFIGS = "ImSDKInitConfigs";
    }
}
