package android.alibaba.support.hybird.sdk.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * The web container's gateway calls (MtopAccountApiWorker sends them): the pass-auth tokens that
 * carry the app's session into a web page, and the versions of server-rendered pages.
 */
public interface ApiHybrid {
    MtopResponseWrapper passAuthApp2Web(int site, String returnUrl) throws MtopException;

    MtopResponseWrapper passAuthApp2WebNew(int site, String returnUrl) throws MtopException;

    MtopResponseWrapper passAuthApp2WebNewForAccio(String deviceType) throws MtopException;

    MtopResponseWrapper queryPageVersionList(int modelId, String urlList) throws MtopException;
}
