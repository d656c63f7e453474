/*
 * Holds the chat UI's default colours and bubble backgrounds as a single lazily created instance.
 * The private constructor fills them with the old-style values from the application context, and
 * initColorConfig can fill them again from another context. In debug builds, getters that find an
 * unset sentinel value throw instead of returning it. When the A/B bucket check succeeds,
 * initColorConfig also starts two background jobs. One clears business-card caches when the stored
 * UI bucket changes, and the other keeps a per-day display counter in shared preferences.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.graphics.Color;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.taobao.orange.OrangeConfig;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import unnamed.ColorHelper;
import unnamed.DateUtil;
import unnamed.PreferenceHelper;

public class LocalizationStyleManager {
    /**
     * Sentinels for "not initialised". Because INVALID_COLOR is 0, a real fully transparent colour
     * cannot be told apart from an unset one.
     */
    public static final int INVALID_RES = -1;
    public static final int INVALID_COLOR = 0;
    protected static final int COLOR_GREY = Color.rgb(51, 51, 51);
    private String mBucket = null;
    private int mChatBgColor = INVALID_COLOR;
    private int mDefaultRecTextColor = INVALID_COLOR;
    private int mDefaultSendTextColor = INVALID_COLOR;
    private int mDefaultRecBgRes = INVALID_RES;
    private int mDefaultSendBgRes = INVALID_RES;
    private int mDefaultSystemActionColor = INVALID_COLOR;
    private int mDefaultUnreadColor = INVALID_COLOR;


    private static final String LOCALIZATION_STYLE_EXPERIMENT_KEY = "im_chat_ui";
    private static final String FLUTTER_SP_CNT_CACHE_KEY = "flutter.new_ui_cnt";
    private static final String FLUTTER_SP_CACHE_NAME = "AscFlutterSharedPreferences";

    // 使用内部静态类实现单例模式，可以保证的线程安全
    public static class SingletonInstance {
        private static final LocalizationStyleManager INSTANCE = new LocalizationStyleManager();

        private SingletonInstance() {}
    }

    public static LocalizationStyleManager getInstance() {
        return SingletonInstance.INSTANCE;
    }

    /**
     * In release builds this check does nothing, so an unset sentinel is returned to the caller as
     * it is.
     */
    private void checkColorValid(int color) {
        if (isDebug() && color == INVALID_COLOR) {
            throw new RuntimeException("Color config not init. You should call method initColorConfig() first");
        }
    }

    private void checkResValid(int res) {
        if (isDebug() && res == INVALID_RES) {
            throw new RuntimeException("Color config not init. You should call method initColorConfig() first");
        }
    }

    /**
     * Reads the runtime debug flag on every call, so the validity checks follow that flag whenever
     * they run.
     */
    private boolean isDebug() {
        return SourcingBase.getInstance().getRuntimeContext().isDebug();
    }

    public boolean isNewStyle() {
        return false;
    }

    public int getChatBgColor() {
        return mChatBgColor;
    }

    public int getDefaultRecTextColor() {
        checkColorValid(mDefaultRecTextColor);
        return mDefaultRecTextColor;
    }

    public int getDefaultSendTextColor() {
        checkColorValid(mDefaultSendTextColor);
        return mDefaultSendTextColor;
    }

    public int getDefaultRecBgRes() {
        checkResValid(mDefaultRecBgRes);
        return mDefaultRecBgRes;
    }

    public int getDefaultSendBgRes() {
        checkResValid(mDefaultSendBgRes);
        return mDefaultSendBgRes;
    }

    public int getDefaultSystemActionColor() {
        checkColorValid(mDefaultSystemActionColor);
        return mDefaultSystemActionColor;
    }

    public int getDefaultUnreadColor() {
        checkColorValid(mDefaultUnreadColor);
        return mDefaultUnreadColor;
    }

    private LocalizationStyleManager() {
        initOldStyleRes(SourcingBase.getInstance().getApplicationContext());
    }

    /**
     * Text colours are normalised through ColorHelper, while the unread colour is read from
     * resources, so it depends on the context passed in.
     */
    private void initOldStyleRes(Context context) {
        mDefaultRecTextColor = ColorHelper.normalizeColor(COLOR_GREY);
        mDefaultSendTextColor = ColorHelper.normalizeColor(COLOR_GREY);
        mDefaultRecBgRes = R.drawable.shape_chatting_item_bg_white;
        mDefaultSendBgRes = R.drawable.shape_chatting_item_bg_green;
        mDefaultSystemActionColor = ColorHelper.normalizeColor(Color.parseColor("#007FFC"));
        mDefaultUnreadColor = ContextCompat.getColor(context, R.color.text_chat_item_unread);
    }

    @Deprecated
    private boolean getAbBucketIfNeed() {
        return false;
    }

    /**
     * The defaults are always re-read from the given context. The cache-clearing and counter jobs
     * start only when getAbBucketIfNeed returns true, and each of them also requires a non-empty
     * mBucket.
     */
    public void initColorConfig(Context context) {
        boolean getBucketResult = getAbBucketIfNeed();
        initOldStyleRes(context);

        if (getBucketResult) {
            markShowCountSp();
            clearCardCacheIfNeeded(context);
        }
    }

    public String getBucket() {
        return mBucket;
    }

    /**
     * The bucket is checked again inside the background job because the job runs later on another
     * thread. The previous bucket is read from the "imAb" file, with "control" assumed when none
     * is stored. A different bucket clears all business-card caches and records the new bucket, so
     * caches are cleared once per bucket change. Failures are only reported to monitoring.
     */
    private void clearCardCacheIfNeeded(final Context context) {
        if (!TextUtils.isEmpty(mBucket)) {
            final Context appContext = context.getApplicationContext();
            TaskFactory.forJob(() -> {
                if (!TextUtils.isEmpty(mBucket)) {
                    String lastBucket = PreferenceHelper.getStringFromFile(appContext,
                            "imAb", "last_ui_bucket");
                    if (TextUtils.isEmpty(lastBucket)) {
                        lastBucket = "control";
                    }
                    if (!mBucket.equals(lastBucket)) {
                        PresenterBusinessCard.getInstance().clearAllFbBizCardCache();
                        PreferenceHelper.putStringInFile(appContext, "imAb",
                                "last_ui_bucket", mBucket);
                        if (ImLog.debug()) {
                            ImLog.dMsg("LocalizationStyleManager", "clearAllFbBizCardCache");
                        }
                    }
                }
                return null;
            }).onError(throwable -> {
                ImUtils.monitorUT("LocalizationStyleManagerError",
                        new TrackMap("error", "clearAllFbBizCardCacheFail"));
                if (ImLog.debug()) {
                    ImLog.eMsg("LocalizationStyleManager", "clearAllFbBizCardCache Fail");
                }
            }).execute();
        }
    }

    /**
     * The counter is stored as "yyyyMMdd-count". The job goes on only when the Orange config map
     * exists and contains a survey_on key. A first run stores today's date with count 1. Later
     * runs parse the pair and raise the count, stamped with today, when the count is below
     * survey_days plus 10 and DateUtil reports more than zero days between today and the stored
     * date. For example, with survey_days 5 a stored count of 3 becomes 4 on such a day, and the
     * counter stops changing at 15.
     */
    private void markShowCountSp() {
        if (!TextUtils.isEmpty(mBucket)) {
            TaskFactory.forJob(() -> {
                Map<String, String> configs =
                        OrangeConfig.getInstance().getConfigs(LOCALIZATION_STYLE_EXPERIMENT_KEY);
                if (null == configs || (!configs.containsKey("survey_on")
                        && !"1".equals(configs.get("survey_on")))) {
                    return null;
                }
                SimpleDateFormat format = (SimpleDateFormat) DateFormat.getInstance();
                format.applyPattern("yyyyMMdd");
                String today = format.format(new Date());

                String accurateTime = PreferenceHelper.getStringFromFile(
                        SourcingBase.getInstance().getApplicationContext(),
                        FLUTTER_SP_CACHE_NAME, FLUTTER_SP_CNT_CACHE_KEY);
                if (TextUtils.isEmpty(accurateTime)) {
                    PreferenceHelper.putStringInFile(
                            SourcingBase.getInstance().getApplicationContext(),
                            FLUTTER_SP_CACHE_NAME, FLUTTER_SP_CNT_CACHE_KEY, today + "-1");
                } else {
                    // A stored value that does not split into exactly two parts is left untouched.
                    String[] times = accurateTime.split("-");
                    if (times.length != 2) {
                        return null;
                    }

                    String maxShowCountConfig = configs.get("survey_days");
                    if (TextUtils.isEmpty(maxShowCountConfig)) {
                        return null;
                    }

                    // Unparsable numbers or dates are ignored, which leaves the stored counter as
                    // it is.
                    try {
                        int configVal = Integer.parseInt(maxShowCountConfig);
                        int countLocal = Integer.parseInt(times[1]);
                        if (countLocal < (configVal + 10)) {
                            Date currentTodayDate = format.parse(today);
                            Date lastTodayDate = format.parse(times[0]);
                            if (currentTodayDate != null && lastTodayDate != null && DateUtil.daysBetween(currentTodayDate.getTime(), lastTodayDate.getTime()) > 0) {
                                PreferenceHelper.putStringInFile(
                                        SourcingBase.getInstance().getApplicationContext(),
                                        FLUTTER_SP_CACHE_NAME, FLUTTER_SP_CNT_CACHE_KEY, today + "-" + (countLocal + 1));
                            }
                        }
                    } catch (ParseException | NumberFormatException ignore) {

                    }
                }

                return null;
            }).execute();
        }
    }
}
