/*
 * Obtains a passport URL from a remote hybrid API and queries page versions for a list of URLs,
 * sending every request through the shared static apiHybrid worker. getPassportUrl picks one of
 * three request variants. The injected authApp decides between the legacy call and the newer ones,
 * and a runtime flag decides between the two newer ones. Each variant reads "passportUrl" from the
 * response data only when the response reports API success, and otherwise yields null. setAuthApp
 * has to run before getPassportUrl, or the legacy call is used.
 */
package android.alibaba.support.hybird.sdk.biz;

import android.alibaba.support.hybird.sdk.api.ApiHybrid;
import android.alibaba.support.hybird.sdk.pojo.SSRPageVersionMap;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;
import unnamed.MtopAccountApiWorker;

public class BizHybrid {

    public static final String TAG = "BizHybrid";
    /**
     * Stays null until setAuthApp is called; while it is null, getPassportUrl always takes the
     * legacy passAuthApp2Web path.
     */
    public static IBizAuthApp authApp;
    /**
     * Public and mutable, so replacing it redirects every request made by the methods below.
     */
    public static ApiHybrid apiHybrid = new MtopAccountApiWorker();

    /**
     * Encodes each element as UTF-8 and joins the results with commas. A null element makes
     * URLEncoder throw, and that element is skipped like one that encodes to empty, so ["a b", "",
     * "c"] gives "a+b,c".
     */
    public static String encodeParams(List<String> params) {
        if(params == null || params.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            String v = null;
            try {
                v = URLEncoder.encode(params.get(i), "UTF-8");
            } catch (Exception e) {
            }

            if(TextUtils.isEmpty(v)) {
                continue;
            }
            // The separator is added only before the second and later kept values, so the result
            // never starts or ends with a comma.
            if(sb.length() > 0) {
                sb.append(",");
            }
            sb.append(v);
        }

        return  sb.toString();
    }

    public static String getPassportUrl(String url) throws MtopException, JSONException{
        String passportUrl = null;
        final boolean needNewPassportUrl = (authApp != null && authApp.useICBUPassAuth2WebApi());
        if(needNewPassportUrl) {
            // 获取新的passportUrl
            if (!SourcingBase.getInstance().getRuntimeContext().isAccioApp()){
                passportUrl =getPassportUrlNew(url);
            }else{
                passportUrl =getPassportUrlForAccio() ;
            }
        } else {
            // A successful response whose data lacks "passportUrl" throws JSONException from
            // getString rather than returning null.
            final MtopResponseWrapper passAuthAppResponse = apiHybrid.passAuthApp2Web(4, url);
            if (passAuthAppResponse != null && passAuthAppResponse.isApiSuccess()) {
                final JSONObject data = passAuthAppResponse.getDataJsonObject();

                passportUrl = data.getString("passportUrl");
            }
        }
        return passportUrl;
    }

    /**
     * Sends the same request code and URL as the legacy call, but through passAuthApp2WebNew.
     */
    public static String getPassportUrlNew(String url) throws MtopException, JSONException{
        final MtopResponseWrapper passAuthAppResponse = apiHybrid.passAuthApp2WebNew(4, url);
        if (passAuthAppResponse != null && passAuthAppResponse.isApiSuccess()) {
            final JSONObject data = passAuthAppResponse.getDataJsonObject();

            return data.getString("passportUrl");
        }

        return null;
    }
    public static String getPassportUrlForAccio() throws MtopException, JSONException{
        final MtopResponseWrapper passAuthAppResponse = apiHybrid.passAuthApp2WebNewForAccio("App");
        if (passAuthAppResponse != null && passAuthAppResponse.isApiSuccess()) {
            final JSONObject data = passAuthAppResponse.getDataJsonObject();

            // Unlike the other two variants, this response nests the URL one level deeper, inside
            // a "data" object.
            return data.getJSONObject("data").getString("passportUrl");
        }

        return null;
    }

    /**
     * Every exception, including parse failures, is caught and logged here, so callers get null
     * for both an unsuccessful response and an error.
     */
    public static SSRPageVersionMap queryPageVersions(List<String> urls) throws MtopException, JSONException{
        try {
            // A null or empty url list is sent as an empty string.
            final MtopResponseWrapper queryPageVersionResponse = apiHybrid.queryPageVersionList(11170, encodeParams(urls));
            if (queryPageVersionResponse != null && queryPageVersionResponse.isApiSuccess()) {
                return queryPageVersionResponse.parseResponseDataAsObject(SSRPageVersionMap.class);
            }

            return null;
        } catch (Exception ex) {
            Logger.debug(TAG, "queryPageVersionList:" + ex.toString());
        }

        return null;
    }

    public interface IBizAuthApp {
        boolean useICBUPassAuth2WebApi();
    }

    public static void setAuthApp(IBizAuthApp app) {
        authApp = app;
    }


}
