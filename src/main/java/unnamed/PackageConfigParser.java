/*
 * Downloads an offline-package config document over HTTP, parses it with fastjson and returns one
 * top-level member re-serialised as JSON text; parse asks for "packages". A failed download, a
 * missing member and an empty member all end in null.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the package list of an offline-package config document.
 * <p>Document: {"packages":{"name":"version",...},"rollback":{"name":"version",...}}
 */
public class PackageConfigParser {

    public static final String TAG = "PackageConfigParser";
    public static final int TIMEOUT_MILLIS = 10000;

    /**
     * @return the "packages" object as JSON, or null when the document can't be read or has none
     */
    public static String parse(String configUrl) {
        return readMember(configUrl, "packages");
    }

    static String readMember(String configUrl, String member) {
        JSONObject document = download(configUrl);
        if (document == null) {
            return null;
        }
        // fastjson's getJSONObject gives null for an absent key, and an empty object is treated
        // the same as an absent one.
        JSONObject value = document.getJSONObject(member);
        return value == null || value.isEmpty() ? null : value.toJSONString();
    }

    /**
     * GET of the config document; null for any failure or a non-200 answer.
     */
    static JSONObject download(String configUrl) {
        if (TextUtils.isEmpty(configUrl)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(configUrl).openConnection();
            // Connect and each read wait up to TIMEOUT_MILLIS (10 s); a timeout throws into the
            // catch below and becomes null.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // Copies in 4 KB chunks until read returns -1 at end of stream; the body is then
                // decoded as UTF-8 whatever charset the response declares.
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            return JSON.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger4.error(TAG, e.toString());
            return null;
        } finally {
            // Runs on every exit path, including the non-200 return and errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
