package com.alibaba.intl.android.i18n.language.sdk.biz;

import com.alibaba.intl.android.i18n.sdk.pojo.LanguageSupport;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.ArrayList;

/**
 * Asks the server which languages the app may be switched to. A failed answer returns null, so
 * callers fall back to the languages built into the app.
 */
public class BizLanguage {

    public static final String API_GET_SUPPORT_LANGUAGES = "mtop.alibaba.intl.buyeragent.getSupportLanguages";

    private static final BizLanguage INSTANCE = new BizLanguage();

    public static BizLanguage getInstance() {
        return INSTANCE;
    }

    public ArrayList<LanguageSupport> getSupportLanguages() throws Exception {
        MtopRequestWrapper request = MtopRequestWrapper.build(API_GET_SUPPORT_LANGUAGES, "1.0", "GET");
        request.setNeedLogin(false);
        MtopResponseWrapper wrapper = MtopClient.syncRequest(request);
        if (wrapper != null && wrapper.isApiSuccess()) {
            SupportLanguages data = wrapper.parseResponseDataAsObject(SupportLanguages.class);
            LanguageSupport[] list = data == null ? null : data.languages;
            ArrayList<LanguageSupport> result = new ArrayList<>();
            if (list != null) {
                for (LanguageSupport item : list) {
                    result.add(item);
                }
            }
            return result;
        }
        return null;
    }

    /** The answer's data: the languages under the key "languages". */
    public static class SupportLanguages {
        public LanguageSupport[] languages;
    }
}
