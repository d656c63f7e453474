/*
 * Creates a fresh adapter of the given class by reflection on each call and asks it to format
 * either the request body or the URL from the given parameters. A null argument or a failed
 * instantiation yields an empty string instead of an exception.
 */
package unnamed;

import android.taobao.windvane.connect.api.IApiAdapter;

public class ApiAdapterFormatter {

    public static String buildBody(ApiRequestParams apiAdapter, Class<? extends IApiAdapter> clazz) {
        if (apiAdapter == null || clazz == null) {
            return "";
        }

        try {
            IApiAdapter adapter = clazz.newInstance();
            return adapter.formatBody(apiAdapter);
        } catch (InstantiationException | IllegalAccessException e) {
        }

        return "";
    }

    public static String buildUrl(ApiRequestParams apiAdapter, Class<? extends IApiAdapter> clazz) {
       if (apiAdapter == null || clazz == null) {
           return "";
       }

        try {
            IApiAdapter adapter = clazz.newInstance();
            return adapter.formatUrl(apiAdapter);
        } catch (InstantiationException | IllegalAccessException e) {
        }

        return "";
    }
}
