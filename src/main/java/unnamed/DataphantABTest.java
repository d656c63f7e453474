/*
 * Picks an A/B test group for a test key and reports each decision to the analytics tracker.
 * initialize2 must run first. It sets up SdkContext, logging, ExperimentStore, ExperimentSync and
 * the group-name separators, and only then sets the shared initialized flag that registerAccount
 * requires. getTreatment looks up the experiment and builds a diversion id from the device id or
 * an account id plus the experiment code. It asks AbTestRules for a segment, then hashes the id
 * and asks for the group matching that hash. Every outcome, success or failure, goes through
 * reportExperiment, which sends one custom hit with whatever details were found.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.icbu.abtest.core.IAccount;
import com.icbu.abtest.filter.Hasher;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.internal.UTOriginalCustomHitBuilder;

import exceptions.DPABTestException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public class DataphantABTest {

    /**
     * Settings read once by initializeInternal: enabled switches SDK logging, debugMode goes to
     * ExperimentStore.init, and groupNames go to AbTestRules.addSeparators. The static accessors
     * take the Config as an argument, and the two setters return the value they stored.
     */
    public final static class Config {

        public boolean enabled;

        public int bucketCount = 0;

        public final List<String> groupNames = new ArrayList<String>();

        public boolean debugMode = false;

        public static boolean isEnabled(Config config) {
            return config.enabled;
        }

        public static boolean setEnabled(Config config, boolean enabled) {
            config.enabled = enabled;
            return enabled;
        }

        public static List getGroupNames(Config config) {
            return config.groupNames;
        }

        public static int setBucketCount(Config config, int bucketCount) {
            config.bucketCount = bucketCount;
            return bucketCount;
        }

    }

    public static final class ConfigBuilder {

        /**
         * Every builder call changes this one instance, and build returns the same object, so
         * later builder calls still change a Config already built.
         */
        public final Config config = new Config();

        public ConfigBuilder addGroupNames(String... names) {
            // Appends in call order, and names already in the list are added again.
            Config.getGroupNames(config).addAll(Arrays.asList(names));
            return this;
        }

        public Config build() {
            return config;
        }

        public ConfigBuilder setEnabled(boolean enabled) {
            Config.setEnabled(config, enabled);
            return this;
        }

        public ConfigBuilder setBucketCount(int bucketCount) {
            Config.setBucketCount(config, bucketCount);
            return this;
        }

    }

    public final static int FORMAT_VERSION = 0x1;
    public final static String VERSION_NAME = "0.0.2";

    public final static String SDK_TAG = "core.DataphantABtest";

    /**
     * Set only at the end of initializeInternal, and read without the lock by initialize2's first
     * check and by registerAccount.
     */
    public static boolean initialized;

    /**
     * UTF-8 is a charset every Java platform must support, so the catch never leaves the input
     * unencoded in practice. Form encoding turns "a b" into "a+b".
     */
    public static String urlEncode(String string) {
        try {
            string = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Won't encode.
        }
        return string;
    }

    public static OperationResult<TreatmentResult> getTreatment(String testKey) {
        return getTreatment(testKey, null);
    }

    /**
     * Returns the shared OperationResult.FAILED when there is no experiment for the key, no device
     * id, no account or account id, no matching segment, or no group for the bucket. Each exit,
     * success included, first calls reportExperiment with the details gathered so far.
     */
    public static OperationResult<TreatmentResult> getTreatment(String testKey, IAccount account) {
        ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "getTreatment with testkey:" + testKey);

        AccountQueryParams experiment = null;
        if (ExperimentStore.hasExperiment(testKey)) {
            experiment = ExperimentStore.getExperiment(testKey);
        }

        // Recorded before the experiment is checked, so keys with no experiment are counted too.
        ExposureRecorder.record(testKey);

        if (experiment == null) {
            reportExperiment(testKey, null, null, null, null, null, false);
            return OperationResult.FAILED;
        }

        // For a sample type other than deviceId or accountId, uid stays empty and ends up as just
        // "_" plus the code.
        String uid = "";
        if ("deviceId".equals(experiment.name)) {
            uid = AbTestUtils.normalizeId(SdkContext.getInstance().getUtdid());
            if (uid == null) {
                reportExperiment(testKey, null, null, experiment, null, null, false);
                ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "utdid == null, experiment invalid");
                return OperationResult.FAILED;
            }
        } else if ("accountId".equals(experiment.name)) {

            String accountId = null;
            // An account passed in wins, and the registered account is used only when the argument
            // is null.
            if (account != null) {
                accountId = account.getAccountId();
            } else if (SdkContext.getInstance().getAccount() != null) {
                accountId = SdkContext.getInstance().getAccount().getAccountId();
            } else {
                reportExperiment(testKey, null, null, experiment, null, null, false);
                ABTestLogger.error("ABTEST_SDK_ERROR_TAG",
                        "account == null, please register account or pass account as params");
                return OperationResult.FAILED;
            }

            if (accountId == null) {
                reportExperiment(testKey, null, null, experiment, null, null, false);
                ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "accountId == null, experiment invalid");
                return OperationResult.FAILED;
            }

            uid = accountId;
        }

        // For example, account id "1001" with experiment code 7 gives "1001_7", so the hashed
        // value depends on both the user and the experiment.
        uid += "_" + experiment.code;

        // 筛选流量
        QueryItem targetSegment = AbTestRules.selectGroup(SdkContext.getInstance().getTargetingParams(), experiment);
        if (targetSegment == null) {
            ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "hit none segment");
            reportExperiment(testKey, uid, null, experiment, null, null, false);
            return OperationResult.FAILED;
        }

        ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "hit segment with id:" + targetSegment.id);

        int bucketKey = Hasher.hash(uid);
        JSONObject targetGroup = AbTestRules.findRangeMatch(bucketKey, targetSegment);

        if (targetGroup != null) {
            ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "hit group with name:" + targetGroup.getString("name"));
            reportExperiment(testKey, uid, "" + bucketKey, experiment, targetSegment, targetGroup, true);
            OperationResult<TreatmentResult> result = new OperationResult<TreatmentResult>(0);

            TreatmentResult tr = new TreatmentResult();
            tr.experimentId = experiment.expId;
            tr.groupName = (String) targetGroup.get("name");
            tr.releaseId = experiment.releaseId;
            tr.segmentId = targetSegment.id;
            tr.testKey = testKey;
            tr.group = targetGroup;
            result.data = tr;
            return result;
        }

        ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "hit no group");

        reportExperiment(testKey, uid, bucketKey + "", experiment, targetSegment, null, false);

        return OperationResult.FAILED;

    }


    /**
     * Initialize ABTest with the given configuration
     */
    public static void initialize2(@NonNull Context context, @NonNull Config config, AppInfo2 appInfo) {

        // A repeat call only logs and returns. The null checks are done outside the lock.
        if (initialized) {
            ABTestLogger.debug(SDK_TAG, "sdk was initialized");
            return;
        }

        AbTestUtils.checkNotNull(context, "context can't be null");
        AbTestUtils.checkNotNull(config, "config can't be null");
        AbTestUtils.checkNotNull(appInfo, "appInfo can't be null");

        // Checked again under the class lock, so two threads that both pass the first check still
        // run initializeInternal only once.
        synchronized (DataphantABTest.class) {
            if (!initialized) {
                initializeInternal(context, config, appInfo);
            }
        }

    }

    /**
     * Runs the setup steps in order and sets initialized only after all of them return. An
     * exception in any step leaves the flag false, and a later initialize2 call runs every step
     * again.
     */
    public static void initializeInternal(Context context, Config config, AppInfo2 appInfo) {

        long startTime = System.nanoTime();

        SdkContext.getInstance().init(context, appInfo);

        ABTestLogger.enableLogging(Config.isEnabled(config));

        ExperimentStore.init(context, config.debugMode);

        ExperimentSync.start();

        AbTestRules.addSeparators(Config.getGroupNames(config));

        initialized = true;

        // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds, so 2,500,000 ns logs
        // as 2ms.
        ABTestLogger.debug(SDK_TAG, "function initializeInternal costs" + ((System.nanoTime() - startTime) / 1000000L) + "ms");

    }

    /**
     * Registers the user account used for account based sampling.
     *
     * @param accountInfo
     */
    public static void registerAccount(IAccount accountInfo) {
        // Throws DPABTestException if called before initialization. The stored account then serves
        // getTreatment calls that pass no account.
        if (!initialized) {
            throw new DPABTestException("Run registerAccount after initialize()!");
        }
        ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "register accountInfo");
        SdkContext.getInstance().setAccount(accountInfo);
    }

    /**
     * Null arguments only leave their keys out. A report for an unknown key therefore carries just
     * DP_bizld, DP_app and testKey, plus an empty expKey.
     */
    public static void reportExperiment(String testKey, String uid, String bucketKey, AccountQueryParams experiment, QueryItem targetSegment, JSONObject targetGroup, boolean success) {
        Map<String, String> args = new HashMap<String, String>();

        args.put("DP_bizld", "dpab.app.get_ab_config." + (success ? "succ" : "fail"));
        args.put("DP_app", "DPABTestSdk_" + VERSION_NAME);
        args.put("testKey", testKey);

        if (experiment != null) {
            args.put("expId", experiment.expId + "");
            args.put("releaseId", experiment.releaseId + "");
            args.put("sampleType", experiment.name);
        }

        if (targetSegment != null) {
            args.put("segmentId", targetSegment.id + "");
        }

        if (targetGroup != null) {
            args.put("groupId", urlEncode(targetGroup.get("id") + ""));
            args.put("groupName", urlEncode(targetGroup.get("name") + ""));
        }

        if (bucketKey != null) {
            args.put("bucketId", urlEncode(bucketKey));
        }

        // Left out for a null or empty uid, as in the failures that happen before the id is built.
        if (uid != null && uid.length() > 0) {
            args.put("diverKey", urlEncode(uid));
        }

        // Filled only when both segment and group are known: segment id 12 and group "B" give
        // "12_B".
        String expKey = "";
        if (targetSegment != null && targetGroup != null) {
            expKey += (targetSegment.id + "_" + targetGroup.get("name"));
            expKey = urlEncode(expKey);
        }

        ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "UT report with params:" + args.toString());

        // The event name mirrors DP_bizld with underscores, for example
        // "dpab_app_get_ab_config_fail".
        StringBuilder builder = new StringBuilder("dpab_app_get_ab_config_");
        builder.append(success ? "succ" : "fail");
        UTHitBuilders.UTHitBuilder hitBuilder = new UTOriginalCustomHitBuilder("Page_DPABTest", 1022,
                builder.toString(), urlEncode(testKey), expKey, args);

        UTAnalytics.getInstance().getDefaultTracker().send(hitBuilder.build());

    }

    /**
     * Sets a device tag to debug the sdk.
     *
     * @param tag DeviceId
     */
    public static void setTestDeviceTag(String tag) {
        SdkContext.getInstance().setTestDeviceTag(tag);
    }

    /**
     * Sets an account tag to debug the sdk.
     *
     * @param tag AccountId
     */
    public static void setTestAccountTag(String tag) {
        SdkContext.getInstance().setTestAccountTag(tag);
    }

}
