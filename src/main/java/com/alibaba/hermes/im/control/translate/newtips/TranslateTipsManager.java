/*
 * Decides when a chat may show a tip suggesting that message translation be turned on, and shows
 * the translation settings sheets. Three short per-contact lists (received pop, received message,
 * sent message) load lazily as JSON from a preferences file and are checked by
 * checkAllowShowInCurrentChat. A list is stored again only when its CacheResult reaches
 * updateCaches, which sendLocalSystemMessage does after inserting a local system tip. Language
 * detection runs as a background job and reports whether the text is a minority language. The
 * single instance also holds the current settings fragments and popup windows, which onDestroy
 * releases.
 */
package com.alibaba.hermes.im.control.translate.newtips;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.model.LanguageModel;
import com.alibaba.hermes.im.control.translate.newtips.model.Cache;
import com.alibaba.hermes.im.control.translate.newtips.model.CacheResult;
import com.alibaba.hermes.im.control.translate.newtips.model.SettingsStatus;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.model.impl.TextChattingItem;
import com.alibaba.hermes.im.sdk.biz.BizTranslation;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.model.translate.TranslateDetectData;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.PreferenceHelper;

public class TranslateTipsManager {

    /**
     * Used both as the log tag and as the TrackFrom source of the local tip message.
     */
    private static final String TAG = "TranslatePopManager";
    /**
     * Preference file that holds the three JSON lists under the keys PopReceive, MsgReceive and
     * MsgSend.
     */
    private static final String SP_NAME = "NewOpenGuild";
    /**
     * A new contact is admitted only while the stored list has fewer than this many entries,
     * unless an entry older than a week is dropped in the same pass.
     */
    private static final int CACHE_MAX = 3;

    /**
     * Null means not loaded yet; the getters fill these on first use and updateCaches replaces
     * them.
     */
    private List<Cache> mCachePopReceive = null;
    private List<Cache> mCacheMsgReceive = null;
    private List<Cache> mCacheMsgSend = null;

    private Boolean mBottomTipsShow = null;

    /**
     * Both popups are dismissed and cleared by onDestroy.
     */
    private PopupWindow mMsgPopupWindow;
    private PopupWindow mBottomPopupWindow;

    /**
     * Latest receive settings fragment, dismissed before a new one replaces it.
     */
    private TranslateSettingsReceiveFragment mSettingsReceiveFragment;
    @Nullable
    private TranslateSettingsSheetFragment mSettingsSheetFragment;

    private TranslateTipsManager() {
    }

    /**
     * Class initialization creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    public static class Holder {
        private static final TranslateTipsManager INSTANCE = new TranslateTipsManager();

        private Holder() {
        }
    }

    /**
     * Receives true only when detection returned data flagged as a minority language.
     */
    public interface OnTranslateDetectListener {
        void onTranslateDetect(boolean shouldTrans);
    }

    public static TranslateTipsManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Runs translateDetect in a background job. An MtopException becomes a null result, and the
     * success callback maps null to false, so a failed call counts as no translation needed. A
     * null listener is ignored.
     */
    private static void asyncDetectLanguage(String text, OnTranslateDetectListener l) {
        TaskFactory.forJob(new Job<TranslateDetectData>() {
            @Override
            public TranslateDetectData doJob() {
                try {
                    return BizTranslation.getInstance().translateDetect(text);
                } catch (MtopException e) {
                    return null;
                }
            }
        }).success(new Success<TranslateDetectData>() {
            @Override
            public void result(@Nullable TranslateDetectData d) {
                boolean isMinorityLang = d != null && d.isMinorityLang();
                if (l != null) {
                    l.onTranslateDetect(isMinorityLang);
                }
            }
        }).fire();
    }

    /**
     * Passes "[translate_open_tip]" as the action tag; sendLocalSystemMessage passes the
     * conversation id as aliId here.
     */
    public static ImMessage createOpenSettingsLocalSystemActionMessage(String aliId, String content) {
        return HermesAtmUtils.createLocalSystemMessage(aliId, content, "[translate_open_tip]", null);
    }

    private static Context getAppContext() {
        return SourcingBase.getInstance().getApplicationContext();
    }

    /**
     * On first call, reads the PopReceive JSON. An empty value or a parse failure yields an empty
     * list, so the result is never null. The live field is returned, so callers see the same list
     * until updateCaches swaps it.
     */
    @NonNull
    private List<Cache> getPopReceiveCaches() {
        if (mCachePopReceive == null) {
            String json = PreferenceHelper.getStringFromFile(getAppContext(), SP_NAME, "PopReceive");
            if (!TextUtils.isEmpty(json)) {
                try {
                    mCachePopReceive = JsonMapper.string2PojoList(json, Cache.class);
                } catch (Exception ignored) {
                }
            }
            if (mCachePopReceive == null) {
                mCachePopReceive = new ArrayList<>();
            }
        }
        return mCachePopReceive;
    }

    /**
     * Same lazy load as getPopReceiveCaches, for the MsgReceive key.
     */
    @NonNull
    private List<Cache> getMsgReceiveCaches() {
        if (mCacheMsgReceive == null) {
            String json = PreferenceHelper.getStringFromFile(getAppContext(), SP_NAME, "MsgReceive");
            if (!TextUtils.isEmpty(json)) {
                try {
                    mCacheMsgReceive = JsonMapper.string2PojoList(json, Cache.class);
                } catch (Exception ignored) {
                }
            }
            if (mCacheMsgReceive == null) {
                mCacheMsgReceive = new ArrayList<>();
            }
        }
        return mCacheMsgReceive;
    }

    /**
     * Same lazy load as getPopReceiveCaches, for the MsgSend key; send lists are not split by tips
     * pop.
     */
    @NonNull
    private List<Cache> getMsgSendCaches() {
        if (mCacheMsgSend == null) {
            String json = PreferenceHelper.getStringFromFile(getAppContext(), SP_NAME, "MsgSend");
            if (!TextUtils.isEmpty(json)) {
                try {
                    mCacheMsgSend = JsonMapper.string2PojoList(json, Cache.class);
                } catch (Exception ignored) {
                }
            }
            if (mCacheMsgSend == null) {
                mCacheMsgSend = new ArrayList<>();
            }
        }
        return mCacheMsgSend;
    }

    /**
     * Picks the target list from isReceive and then isTipsPop (the latter ignored for send),
     * replaces the in-memory list and writes it as JSON. A null list means nothing to store, as
     * with a result that denied showing. The field is assigned before serializing, so if
     * serializing throws, memory holds the new list but the file keeps the old one.
     */
    private void updateCaches(CacheResult result) {
        if (result == null || result.getUpdateCaches() == null) {
            return;
        }
        try {
            if (result.isReceive()) {
                if (result.isTipsPop()) {
                    mCachePopReceive = result.getUpdateCaches();
                    PreferenceHelper.putStringInFile(getAppContext(), SP_NAME, "PopReceive", JsonMapper.getJsonString(result.getUpdateCaches()));
                } else {
                    mCacheMsgReceive = result.getUpdateCaches();
                    PreferenceHelper.putStringInFile(getAppContext(), SP_NAME, "MsgReceive", JsonMapper.getJsonString(result.getUpdateCaches()));
                }
            } else {
                mCacheMsgSend = result.getUpdateCaches();
                PreferenceHelper.putStringInFile(getAppContext(), SP_NAME, "MsgSend", JsonMapper.getJsonString(result.getUpdateCaches()));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Only text items qualify. Local and system-style messages are skipped, as is text that is
     * short or digits only, or anything outside the open-guide bucket.
     */
    public void checkShowReceiveTipsPop(Activity activity, ChattingMultiItem<ImMessage> item, String aliId) {
        if (item instanceof TextChattingItem) {
            ImMessage message = item.getData();
            if (message.isLocalMsg() || HermesUtils.isSystemStyle(message)) {
                return;
            }
            String text = message.getMessageElement().content();
            // isEmpty also covers null. For example, "hi" is too short and "123456" is digits
            // only, so neither is sent for detection.
            if (TextUtils.isEmpty(text) || text.length() < 5 || TextUtils.isDigitsOnly(text)) {
                // 过短或纯数字的文本不做语言检测
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "checkShowReceiveTipsNew ignore. text=" + text);
                }
                return;
            }
            boolean guideBucket = ImAbUtils.isTranslateOpenGuideBucket();
            if (!guideBucket) {
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "checkShowReceiveTipsNew ignore. bucket=" + guideBucket);
                }
                return;
            }
            // Uses the received, tips-pop list. The result is not passed to updateCaches here.
            CacheResult result = checkAllowShowInCurrentChat(aliId, true, true);
            if (result != null && result.isCanShow()) {
                asyncDetectLanguage(text, new OnTranslateDetectListener() {
                    @Override
                    public void onTranslateDetect(boolean shouldTrans) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns null for an empty aliId. A contact already in the list may show again only once its
     * entry is older than a week. A new contact may show only if an old entry is dropped or the
     * list had room. canShow and the list to store are returned; nothing is persisted here.
     */
    @Nullable
    public CacheResult checkAllowShowInCurrentChat(String aliId, boolean isReceive, boolean isTipsPop) {
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }

        final List<Cache> caches;
        if (isReceive) {
            if (isTipsPop) {
                caches = getPopReceiveCaches();
            } else {
                caches = getMsgReceiveCaches();
            }
        } else {
            caches = getMsgSendCaches();
        }
        long now = System.currentTimeMillis();
        // Empty list: always allowed, and the list to store holds only the new contact.
        if (caches.isEmpty()) {
            List<Cache> updateCaches = new ArrayList<>();
            updateCaches.add(new Cache(aliId, now));
            return new CacheResult(isReceive, isTipsPop, true, updateCaches);
        }
        List<Cache> updateCaches = null;
        // maxSize is the size before pruning, so a full list admits a newcomer only by expiry.
        // With 3 fresh entries, nothing changes and canShow is false. With 2 fresh entries, both
        // are kept, the new one is appended and canShow is true. With 3 entries of which 1 is
        // stale, 2 are kept plus the new one.
        final int maxSize = caches.size();
        boolean needUpdate = false;
        for (Cache cache : caches) {
            // cache.t is scaled by 1000 to compare with the millisecond clock; 604800000 ms is
            // seven days.
            long diff = now - cache.t * 1000L;
            // A match returns at once. Any entries already copied into updateCaches during earlier
            // iterations are discarded.
            if (TextUtils.equals(cache.id, aliId)) {
                // old
                // 存在缓存，按过期时长（一周）判断是否允许显示，不用判断最多3次
                boolean expired = diff > 604800000L;
                CacheResult cr = new CacheResult(isReceive, isTipsPop, expired);
                // An aliId already in the list may show again only after a week. The refreshed
                // timestamp goes into a copy of the list, which is kept only if the caller later
                // passes this result to updateCaches.
                if (expired) {
                    List<Cache> refreshed = new ArrayList<>(caches);
                    refreshed.set(refreshed.indexOf(cache), new Cache(cache.id, now));
                    cr.setUpdateCaches(refreshed);
                }
                return cr;
            }
            // new
            if (updateCaches == null) {
                updateCaches = new ArrayList<>();
            }
            // Stale entries of other contacts are dropped by not copying them.
            if (diff > 604800000L) {
                // 已超过一周，丢弃旧缓存并添加最新
                needUpdate = true;
            } else {
                // 未超过一周且未过期，旧缓存依然保留
                updateCaches.add(cache);
                // 未超过最大个数，再加最新
                if (maxSize < CACHE_MAX) {
                    needUpdate = true;
                }
            }
        }
        // canShow equals needUpdate.
        CacheResult cr = new CacheResult(isReceive, isTipsPop, needUpdate);
        if (needUpdate) {
            // updateCaches is non-null here, because needUpdate is only set inside the loop after
            // the list is created.
            updateCaches.add(new Cache(aliId, now));
            cr.setUpdateCaches(updateCaches);
        }
        return cr;
    }

    /**
     * Uses the application context for the strings.
     */
    @Deprecated
    public void sendLocalSystemMessage(String aliId, String cid, @NonNull CacheResult result) {
        sendLocalSystemMessage(getAppContext(), aliId, cid, result);
    }

    /**
     * Inserts the receive or send wording as a local message in the conversation cid, for the
     * account aliId. It then stores the cache result so the contact counts as shown, and logs an
     * exposure event keyed by cId.
     */
    public void sendLocalSystemMessage(Context context, String aliId, String cid, @NonNull CacheResult result) {
        if (context == null) {
            // A null context falls back to the application context.
            context = getAppContext();
        }
        ImMessage translateSettingsTipsMessage = createOpenSettingsLocalSystemActionMessage(cid, result.isReceive() ?
                context.getString(R.string.im_translate_open_guide_tips_msg) : context.getString(R.string.im_translate_open_guide_tips_msg_send));
        ImEngine.withAliId(aliId).getImMessageService().sendLocalMessage(translateSettingsTipsMessage, null, new TrackFrom(TAG));
        updateCaches(result);

        // 曝光
        String event = result.isReceive() ? "Messenger_Translate_incomingLead" : "Messenger_Translate_outgoingLead";
        BusinessTrackInterface.getInstance().trackExposureEvent(getPageInfo(), event, "600", new TrackMap("cId", cid));
    }

    /**
     * Drops the fragment references without dismissing them. Only the popups are dismissed.
     */
    public void onDestroy() {
        if (mSettingsReceiveFragment != null) {
            mSettingsReceiveFragment = null;
        }
        mSettingsSheetFragment = null;
        dismissMsgPop();
        dismissBottomPop();
    }

    /**
     * If dismiss throws, the error is swallowed and the field stays set, because it is cleared
     * only after dismiss returns.
     */
    private void dismissMsgPop() {
        try {
            if (mMsgPopupWindow != null) {
                mMsgPopupWindow.dismiss();
                mMsgPopupWindow = null;
            }
        } catch (Throwable ignored) {
        }
    }

    private void dismissBottomPop() {
        try {
            if (mBottomPopupWindow != null) {
                mBottomPopupWindow.dismiss();
                mBottomPopupWindow = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every tracking event here reports the page name "Chat".
     */
    private PageTrackInfo getPageInfo() {
        return new PageTrackInfo("Chat");
    }

    /**
     * 入站消息翻译设置
     */
    public void showTranslateSettingsReceiveFragment(Activity activity, String aliId, ArrayMap<LanguageModel, List<LanguageModel>> data,
                                                     LanguageModel defaultFrom, LanguageModel defaultTo, @Nullable SettingsStatus status) {
        // Any other activity type returns silently.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        // Closes the sheet fragment so only one settings sheet is up. Its field stays set.
        if (mSettingsSheetFragment != null) {
            mSettingsSheetFragment.dismiss();
        }
        final TranslateSettingsReceiveFragment bottomFragment = getTranslateSettingsReceiveFragment(aliId, status);
        // Data is bound only after the fragment signals through this listener that it is ready.
        bottomFragment.setOnInitReadyListener(new TranslateSettingsReceiveFragment.OnInitReadyListener() {
            @Override
            public void onInitReady() {
                bottomFragment.bindData(data, defaultFrom, defaultTo);
            }
        });
        bottomFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "TranslateSettingsReceiveFragment");
    }

    /**
     * Wraps the on flag in a SettingsStatus.
     */
    public void showTranslateSettingsSheetFragment(Activity activity, String aliId, boolean on) {
        showTranslateSettingsSheetFragment(activity, aliId, new SettingsStatus(on));
    }

    public void showTranslateSettingsSheetFragment(Activity activity, String aliId, SettingsStatus status) {
        if (!(activity instanceof FragmentActivity)) {
            // Reports the failure as a monitor event tagged with the account id.
            ImUtils.monitorUT("ImShowTranslateSettingsFragmentV3Error", new TrackMap("selfAliId", aliId));
            return;
        }
        TranslateSettingsSheetFragment f = getTranslateSettingsSheetFragment(aliId, status);
        FragmentActivity fa = (FragmentActivity) activity;
        InputMethodManager imm = (InputMethodManager) fa.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the sheet opens.
        imm.hideSoftInputFromWindow(fa.getWindow().getDecorView().getWindowToken(), 0);
        f.show(fa.getSupportFragmentManager(), "TranslateSettingsFragmentV3");
    }

    /**
     * Dismisses any previous receive fragment, then creates and stores a new one.
     */
    @NonNull
    private TranslateSettingsReceiveFragment getTranslateSettingsReceiveFragment(String aliId, SettingsStatus status) {
        if (mSettingsReceiveFragment != null) {
            // 关闭上一个fragment
            mSettingsReceiveFragment.dismiss();
        }
        return mSettingsReceiveFragment = TranslateSettingsReceiveFragment.newInstance(aliId, status);
    }

    /**
     * Same replace-and-store pattern for the sheet fragment.
     */
    @NonNull
    private TranslateSettingsSheetFragment getTranslateSettingsSheetFragment(String aliId, SettingsStatus status) {
        if (mSettingsSheetFragment != null) {
            // 关闭上一个fragment
            mSettingsSheetFragment.dismiss();
        }
        return mSettingsSheetFragment = TranslateSettingsSheetFragment.newInstance(aliId, status);
    }

    /**
     * Runs only when the buyer guide variant is "guideB". The send list is checked for the peer
     * yaliId, and the tip is inserted only if the content is detected as a minority language.
     */
    public void checkShowSendTipsMsg(Context context, String selfAliId, String yaliId, String cId, String content) {
        if (!"guideB".equals(ImAbUtils.getTranslateOpenGuideForBuyer())) {
            return;
        }
        CacheResult result = checkAllowShowInCurrentChat(yaliId, false, false);
        // The listener captures result, so the contact is stored only if the tip is actually sent.
        if (result != null && result.isCanShow()) {
            asyncDetectLanguage(content, new OnTranslateDetectListener() {
                @Override
                public void onTranslateDetect(boolean shouldTrans) {
                    // A non-Activity context skips the finishing check and the tip may still be
                    // sent.
                    if (context instanceof Activity && ((Activity) context).isFinishing()) {
                        return;
                    }
                    if (shouldTrans) {
                        sendLocalSystemMessage(context, selfAliId, cId, result);
                    }
                }
            });
        }
    }

}
