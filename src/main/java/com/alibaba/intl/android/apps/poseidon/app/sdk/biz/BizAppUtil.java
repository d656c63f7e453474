package com.alibaba.intl.android.apps.poseidon.app.sdk.biz;

import android.content.Context;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;

import unnamed.AppInfoUtils;

/**
 * App-level calls of the shell. The "collection info" is what the server keeps about this install
 * to address it (language, country, version): it is uploaded again whenever the account or the
 * language changes.
 */
public class BizAppUtil {

    public static final String API_UPLOAD_COLLECTION_INFO = "mtop.alibaba.intl.buyeragent.uploadCollectionInfo";

    private static final BizAppUtil INSTANCE = new BizAppUtil();

    public static BizAppUtil getInstance() {
        return INSTANCE;
    }

    public void asyncUploadCollectionInfo(final Context context) {
        if (context == null) {
            return;
        }
        TaskFactory.forJob(() -> {
            MtopRequestWrapper request = MtopRequestWrapper.build(API_UPLOAD_COLLECTION_INFO, "1.0", "POST");
            request.setNeedLogin(false);
            request.addRequestParameters("utdid", AppInfoUtils.getUtdid(context));
            request.addRequestParameters("language", LanguageInterface.getInstance().getAppLanguageSettingKey());
            request.addRequestParameters("country", LanguageInterface.getInstance().getSelectedCountryCodeAsync(context));
            request.addRequestParameters("appVersion", SourcingBase.getInstance().getRuntimeContext().getVersionName());
            return MtopClient.syncRequest(request);
        }).execute();
    }
}
