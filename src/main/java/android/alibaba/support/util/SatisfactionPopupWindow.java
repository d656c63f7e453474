/*
 * Builds a survey tip popup for app-level or chat-level satisfaction and decides whether it may
 * appear, both for native screens (create) and for Flutter callers (buildFlutterResponse). Three
 * checks gate a show. The scene must not already be recorded for this type in the current month,
 * in the native prefs or in the Flutter prefs. The day of the month must fall inside the window
 * from the "asc_psat_psq_config" Orange config, which defaults to days 15 to 21. For the chat list
 * entrance, the chat badge count must be exactly 2. A tap opens the survey URL from getUrl and
 * records "all" for the month, which blocks every entrance of that type. Close records only the
 * current entrance.
 */
package android.alibaba.support.util;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.popupwindow.BasePopupWindow;
import com.taobao.orange.OrangeConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import unnamed.ChatBadgeCache;
import unnamed.DensityUtil;
import unnamed.DisplayMetricsUtil;
import unnamed.PreferenceHelper;

public class SatisfactionPopupWindow extends BasePopupWindow {
    public static final int TYPE_APP = 1;
    public static final int TYPE_IM = 2;

    public static final String ENTRANCE_APP_PRODUCT = "product_detail";
    public static final String ENTRANCE_APP_INQUIRY = "inquiry_send";
    public static final String ENTRANCE_CHAT_INQUIRY = "inquiry_list";
    public static final String ENTRANCE_CHAT_LIST = "chat_list";
    /**
     * Cache value that blocks every entrance for the type and month it is stored under.
     */
    private static final String ENTRANCE_SHOW_ALL = "all";
    /**
     * Prefix of the per-month cache key. Both create and hasCurrentSceneShowed append the type,
     * the year and the 1-based month.
     */
    private static final String SP_KEY_USER_SATISFACTION_SHOW = "sp_satisfaction_tips_show";
    public static final int SHOW_TIME = 5 * 1000;

    /**
     * Fallback survey URL used whenever the config has no usable entry for the entrance.
     */
    private static final String DEFAULT_PAGE_URL = "https://survey.example/internation/searchSurvey.htm?scene=mc&type=chat";

    /**
     * Private. create is the only way to get an instance, so every popup has already passed the
     * scene and day checks.
     */
    private SatisfactionPopupWindow(final Activity activity, @Nullable final Map<String, String> config, final int type, final String entrance, final String source, final String cacheKey) {
        super(activity);
        //view
        final View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_popup_satisfaction, null);
        TextView textView = contentView.findViewById(R.id.iv_support_app_station_text);
        View closeView = contentView.findViewById(R.id.iv_support_app_station_cancel);

        //track info
        final String typeAction = type == TYPE_APP ? "app" : "chat";
        // An empty or null source is tracked as the scene "mc".
        final String scene = TextUtils.isEmpty(source) ? "mc" : source;

        //init view
        textView.setText(getContent(type));
        //init listener
        contentView.setOnClickListener(v -> {
            // Dismisses before navigating. Storing "all" under cacheKey then makes
            // hasCurrentSceneShowed return true for every entrance of this type until the month
            // changes.
            dismiss();
            RouteConfig.getInstance().getRouter().jumpPage(activity, getUrl(config, entrance));

            SharedPreferences.Editor editor = PreferenceHelper.getPrefsChecked(activity).edit();
            editor.putString(cacheKey, ENTRANCE_SHOW_ALL);
            editor.apply();
            BusinessTrackInterface.getInstance().trackEvent("UserSatisfactionTip", new TrackMap("typeName", typeAction).addMap("scene", scene).addMap("action", "click"));
        });
        closeView.setOnClickListener(v -> {
            dismiss();
            SharedPreferences.Editor editor = PreferenceHelper.getPrefsChecked(activity).edit();
            // Close stores only this entrance, so other entrances of the same type can still show
            // this month.
            editor.putString(cacheKey, entrance);
            editor.apply();
            BusinessTrackInterface.getInstance().trackEvent("UserSatisfactionTip", new TrackMap("typeName", typeAction).addMap("scene", scene).addMap("action", "cancel"));
        });
        //other info
        setOutsideTouchable(false);
        setAnimationStyle(R.style.PopupStyle);
        setContentView(contentView);
        // The popup spans the screen width minus 32dp, converted to pixels.
        setWidth(DisplayMetricsUtil.getScreenWidth(activity) - DensityUtil.dip2px(activity, 32.0F));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * @param type 1 询盘发送，2 商品详情，3 聊天列表，4 询盘列表，其他为全部
     * @return show 为 "0" 时不弹出，否则包含 content 和 targetUrl
     */
    public static Map<String, String> buildFlutterResponse(int type) {
        // The show key is present only with the value "0", on refusal. A response that should
        // display has content and targetUrl instead, so callers must test for "0" and not for a
        // value meaning yes.
        Map<String, String> result = new HashMap<>();
        String entrance = null;
        // The vendor type mirrors TYPE_APP (1) and TYPE_IM (2), so the cache keys match the ones
        // create writes. Inquiry send and product detail are app scenes, and the rest are chat
        // scenes.
        int vendorType = 1;
        switch (type) {
            case 1:
                entrance = ENTRANCE_APP_INQUIRY;
                break;
            case 2:
                entrance = ENTRANCE_APP_PRODUCT;
                break;
            case 3:
                entrance = ENTRANCE_CHAT_LIST;
                vendorType = 2;
                break;
            case 4:
                entrance = ENTRANCE_CHAT_INQUIRY;
                vendorType = 2;
                break;
            default:
                entrance = "all";
                vendorType = 2;
        }
        result.put("type", String.valueOf(type));
        // Only the chat list entrance checks the badge. Any count other than 2 refuses the show
        // and leaves the count alone. A count of exactly 2 is reset and the other checks continue,
        // so a refusal further down still consumes it.
        if (TextUtils.equals(entrance, ENTRANCE_CHAT_LIST)) {
            if (ChatBadgeCache.getInstance().getUnreadCount("chat") != 2) {
                result.put("show", "0");
                return result;
            } else {
                ChatBadgeCache.getInstance().resetUnreadCount("chat");
            }
        }
        if (hasCurrentSceneShowed(vendorType, entrance)) {
            result.put("show", "0");
            return result;
        }
        Map<String, String> config = getOrangeConfig();
        // isInvalidTime returns true inside the allowed day window. The negation here refuses any
        // day outside it. For example, with the default window of 15 to 21, day 10 gives "0".
        if (!isInvalidTime(config)) {
            result.put("show", "0");
            return result;
        }
        // getContent maps 1 to the app tip string and any other number to the chat tip string.
        String content = getContent(getYixiuConfig());
        String url = getUrl(config, entrance);
        result.put("content", content);
        result.put("targetUrl", url);
        return result;
    }

    /**
     *
     * @param activity 当前的activity
     * @param type TYPE_APP 客户端整体满意度 TYPE_IM im满意度
     * @param entrance 根据不同的入口，获取不同的url
     * @param source 判断这个页面从哪来的
     * @return null 则不弹出
     */
    @Nullable
    public static SatisfactionPopupWindow create(Activity activity, int type, String entrance, String source) {
        // A null activity or an empty entrance returns null at once. The caller must treat null as
        // "do not show".
        if (activity != null && !TextUtils.isEmpty(entrance)) {
            if (hasCurrentSceneShowed(type, entrance)) return null;
            Calendar calendar = Calendar.getInstance();
            // Example: for TYPE_IM in the fifth month of year Y, the key is the prefix followed by
            // "2", then Y, then "5". Calendar months are 0-based, hence the +1.
            String cacheKey = SP_KEY_USER_SATISFACTION_SHOW + type + calendar.get(1) + (calendar.get(2) + 1);
            Map<String, String> config = getOrangeConfig();
            if (isInvalidTime(config)) {
                return new SatisfactionPopupWindow(activity, config, type, entrance, source, cacheKey);
            }
        }
        return null;
    }

    private static String getContent(int type) {
        if (type == TYPE_APP) {
            return SourcingBase.getInstance().getApplicationContext().getResources().getString(R.string.statistics_app_mc_tip);
        } else {
            return SourcingBase.getInstance().getApplicationContext().getResources().getString(R.string.statistics_communicate_mc_tip);
        }
    }

    private static Map<String, String> getOrangeConfig() {
        return OrangeConfig.getInstance().getConfigs("asc_psat_psq_config");
    }

    /**
     * Returns the URL in three steps. First the config entry for the entrance, falling back to
     * DEFAULT_PAGE_URL when the config is null or the entry is empty. Then a localized resource
     * URL overrides it when the app type is 0, the language key is not "en" and a resource exists
     * for the entrance; the default branch keeps resId at -1, so it is never overridden. Finally
     * the user id is appended.
     */
    private static String getUrl(@Nullable Map<String, String> config, String entrance) {
        String url = null;
        int resId = -1;
        if (config != null) {
            switch (entrance) {
                case ENTRANCE_APP_INQUIRY:
                    url = config.get("InquiryList");
                    resId = R.string.survey_inquiry_list_url;
                    break;
                case ENTRANCE_APP_PRODUCT:
                    url = config.get("ProductDetail");
                    resId = R.string.survey_product_detail_url;
                    break;
                case ENTRANCE_CHAT_INQUIRY:
                    url = config.get("InquirySuccess");
                    resId = R.string.survey_inquiry_success_url;
                    break;
                case ENTRANCE_CHAT_LIST:
                    url = config.get("ChatList");
                    resId = R.string.survey_chat_list_url;
                    break;
                default:
                    url = config.get("DefaultLink");
            }
        }
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_PAGE_URL;
        }
        boolean returnResId = SourcingBase.getInstance().getRuntimeContext().getAppType() == 0
                && !TextUtils.equals("en", LanguageInterface.getInstance().getAppLanguageSettingKey())
                && resId > 0;
        if (returnResId) {
            String resUrl = SourcingBase.getInstance().getApplicationContext().getResources().getString(resId);
            if (!TextUtils.isEmpty(resUrl)) {
                url = resUrl;
            }
        }
        String userId = MemberInterface.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            // When there is no '?', one is added before the parameter. Example: base "A" with user
            // id "U" becomes "A?&user_id=U". A base that already has a query just gets
            // "&user_id=U" appended.
            url = !url.contains("?") ? url + "?" : url;
            url += "&user_id=" + userId;
        }
        return url;
    }

    private static int getYixiuConfig() {
        return TextUtils.equals("", ENTRANCE_SHOW_ALL) ? 1 : 2;
    }

    /**
     * entrance must be non-null, because equals is called on it. Returns true if this month's key
     * holds "all" or this exact entrance.
     */
    private static boolean hasCurrentSceneShowed(int vendorType, String entrance) {
        Calendar calendar = Calendar.getInstance();
        String key = SP_KEY_USER_SATISFACTION_SHOW + vendorType + calendar.get(1) + (calendar.get(2) + 1);
        Application application = SourcingBase.getInstance().getApplicationContext();
        String cacheEntrance = PreferenceHelper.getPrefsChecked(application).getString(key, null);
        if (ENTRANCE_SHOW_ALL.equals(cacheEntrance) || entrance.equals(cacheEntrance)) {
            return true;
        }
        // Also returns true if the Flutter side stored an interaction timestamp that falls in the
        // current calendar year and month. A missing or non-positive value does not block.
        long time = PreferenceHelper.getLongFromFile(application,"AscFlutterSharedPreferences", "flutter.asc_survey_userMonthInteraction");
        if (time <= 0) {
            return false;
        }
        Calendar preCal = Calendar.getInstance();
        preCal.setTimeInMillis(time);
        Calendar targetCal = Calendar.getInstance();
        return preCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR)
                && preCal.get(Calendar.MONTH) == targetCal.get(Calendar.MONTH);
    }

    /**
     * True means today's day of month lies within the inclusive window, and both callers show the
     * tip only then. Example: with config values startTime "10" and endTime "12", day 11 returns
     * true and day 13 returns false.
     */
    private static boolean isInvalidTime(Map<String, String> config) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int startTime, endTime;
        // Both values must be present for the config to be used. Otherwise the 15 to 21 default
        // applies. Non-numeric values throw NumberFormatException out to the caller.
        if (config != null && !TextUtils.isEmpty(config.get("startTime")) && !TextUtils.isEmpty(config.get("endTime"))) {
            String startValue = config.get("startTime");
            String endValue = config.get("endTime");
            startTime = Integer.parseInt(startValue);
            endTime = Integer.parseInt(endValue);
        } else {
            startTime = 15;
            endTime = 21;
        }
        return day >= startTime && day <= endTime;
    }
}
