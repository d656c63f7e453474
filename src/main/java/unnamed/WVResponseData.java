/*
 * Mutable holder for a loaded response: body bytes, url, status, single-valued headers, charset,
 * mime type and metrics. parseHeaders merges a multi-valued header map into headers and derives
 * mimeType and charset from the content-type entry through ContentTypeParser.
 */
package unnamed;

import android.taobao.windvane.monitor.WVPerformanceMonitorInterface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据类(带Data)
 */
public class WVResponseData {

    /**
     * 返回结果值
     */
    public byte[] data;

    /**
     * 访问的具体地址
     */
    public String url;

    /**
     * 返回内容的字符编码
     */
    public String charset;

    /**
     * 返回前端进行加载的mimeType
     */
    public String mimeType;

    /**
     * 返回的结果状态值
     */
    public int statusCode;

    /**
     * 返回的请求头
     */
    public Map<String, String> headers = new HashMap<>();

    /**
     * wv内部使用的request数据参数
     */
    public WVPerformanceMonitorInterface.a metrics = new WVPerformanceMonitorInterface.a();

    public byte[] getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }

    public String getCharset() {
        return charset;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 解析header中的MimeType和charset数据
     */
    public void parseHeaders(Map<String, List<String>> headers) {
        // A null map changes nothing; entries already in headers are kept unless a key is
        // overwritten.
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                List<String> values = headers.get(key);
                if (values != null) {
                    // Each put replaces the last, so only the final value survives: ["a", "b"]
                    // stores "b".
                    for (int i = 0; i < values.size(); i++) {
                        this.headers.put(key, values.get(i));
                    }
                }
            }
            // The HashMap lookup is case-sensitive, so only a key spelled exactly "content-type"
            // sets mimeType and charset.
            String contentType = this.headers.get("content-type");

            if (contentType != null) {
                mimeType = ContentTypeParser.parseMimeType(contentType);
                charset = ContentTypeParser.parseCharset(contentType);
                // The utf-8 default applies only when content-type is present but yields a null or
                // empty charset.
                if (TextUtils.isEmpty(charset)) {
                    charset = "utf-8";
                }
            }
        }
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
