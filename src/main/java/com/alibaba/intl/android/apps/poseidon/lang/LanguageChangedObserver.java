/*
 * Reacts to changes of the app language by passing the new language on to other parts of the app.
 * It updates the VPS language, the fonts, the collection-info upload, the sign-benefit points and
 * the IM translation settings, and it closes a disk cache entry. Only one instance is registered
 * with LanguageInterface, and its steps run in order on the calling thread; the
 * translation-language refresh is the only one sent to a background job.
 */
package com.alibaba.intl.android.apps.poseidon.lang;

import android.alibaba.member.util.SignBenefitPointHelper;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.cache.DiskManager;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.impl.TranslateManagerImpl;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.intl.android.apps.poseidon.app.boottask.languge.VpsLanguagePolicy;
import com.alibaba.intl.android.apps.poseidon.app.init.BuyerFontCallback;
import com.alibaba.intl.android.apps.poseidon.app.sdk.biz.BizAppUtil;
import com.alibaba.intl.android.font.FontCompat;
import com.alibaba.intl.android.i18n.base.LanguageChangedListener;
import com.alibaba.intl.android.i18n.base.LanguageInterface;

import unnamed.LanguageSetter;

public class LanguageChangedObserver implements LanguageChangedListener {
    /**
     * Stays null when LanguageInterface.getInstance returns null, so a later registration call
     * tries again. Once it is set, further calls do nothing.
     */
    private static LanguageChangedObserver sInstance;

    public static void registerLanguageChangedObserver() {
        if (null == sInstance) {
            LanguageInterface li = LanguageInterface.getInstance();
            if (null != li) {
                sInstance = new LanguageChangedObserver();
                li.registerListener(sInstance);
            }
        }
    }

    private LanguageChangedObserver() {
    }

    private void updateImTranslateConfigWhenAppLanguageChanged() {
        HermesUtils.resetUserLanguageCodeCache();
        TaskFactory.forJob(() -> {
            TranslateManagerImpl.updateTranslationSupportLanguage(true);
            return null;
        }).execute();
    }

    @Override
    public void onLanguageChanged(String newLanguageCode) {
        // A null result means the code has no VPS mapping. The VPS language is then left as it
        // was, and the other steps still run.
        String vpsLang = VpsLanguagePolicy.toVpsLanguage(newLanguageCode);
        // notify VPS of the language change
        if (null != vpsLang) {
            LanguageSetter.setLanguage(vpsLang);
        }
        FontCompat.setFontCallback(BuyerFontCallback.getInstance());
        FontCompat.changedFontCompat(SourcingBase.getInstance().getApplicationContext());
        BizAppUtil.getInstance().asyncUploadCollectionInfo(SourcingBase.getInstance().getApplicationContext());
        SignBenefitPointHelper.getInstance().refresh();
        updateImTranslateConfigWhenAppLanguageChanged();
        // Closing the freepage cache entry is best-effort: any Throwable is caught and dropped, so
        // a cache failure cannot break the listener.
        try {
            DiskManager.getInstance().closeEntry("freepage_data_cache");
        } catch (Throwable ignore) {
        }
    }
}
