/*
 * Adapts a java.net CookieHandler from PostH5UtilOkHttp.createCookieHandler to OkHttp's CookieJar.
 * saveFromResponse turns OkHttp cookies into Set-Cookie strings and hands them to the handler.
 * loadForRequest reads the handler's Cookie header back, splits it on semicolons and parses each
 * piece into an OkHttp Cookie. An IOException from the handler is swallowed, so loading then
 * yields an empty list and saving stores nothing.
 */
package android.alibaba.support.hybird.plugin;

import java.io.IOException;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.CookieJar;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class OkHttpCookieJar implements CookieJar {

    public final CookieHandler cookieHandler;

    public OkHttpCookieJar() {
        cookieHandler = PostH5UtilOkHttp.createCookieHandler();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl request) {
        List<Cookie> cookies = new ArrayList<>();
        try {
            Map<String, List<String>> headers = cookieHandler.get(request.uri(), new HashMap<>());
            List<String> cookieValues = headers.get("Cookie");
            if (cookieValues != null) {
                for (String value : cookieValues) {
                    // The handler can return several cookies joined in one value together with
                    // their attributes; for example "a=1; path=/;b=2" splits into "a=1", "path=/"
                    // and "b=2".
                    String[] cookieStrs = value.split(";\\s*");
                    for (String cookieStr : cookieStrs) {
                        if (!cookieStr.trim().isEmpty()) {
                            Cookie cookie = Cookie.parse(request, cookieStr);
                            // Attribute pieces such as "path=/" parse as cookies of their own, so
                            // their names are filtered out here; in the example above only a and b
                            // are kept.
                            if (cookie != null && !isAttribute(cookie.name())) {
                                cookies.add(cookie);
                            }
                        }
                    }

                }
            }

        } catch (IOException e) {
        }
        return cookies;
    }

    private static final String[] ATTRIBUTE_NAMES = {
            "path", "domain", "expires", "max-age", "secure", "httponly", "samesite"
    };

    private static boolean isAttribute(String name) {
        for (String attr : ATTRIBUTE_NAMES) {
            if (attr.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void saveFromResponse(HttpUrl request, List<Cookie> list) {
        Map<String, List<String>> headers = new HashMap<>();
        List<String> cookieValues = new ArrayList<>();
        for (Cookie cookie : list) {
            cookieValues.add(cookie.toString());
        }
        headers.put("Set-Cookie", cookieValues);
        try {
            cookieHandler.put(request.uri(), headers);
        } catch (IOException e) {
        }
    }
}
