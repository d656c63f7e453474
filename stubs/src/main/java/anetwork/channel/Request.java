// Stand-in for the network SDK's request description.
package anetwork.channel;

import java.util.Map;

public interface Request {
    String getUrlString();

    void setBizId(String bizId);

    String getMethod();

    void setMethod(String method);

    String getCharset();

    void setCharset(String charset);

    int getRetryTime();

    void setRetryTime(int retryTime);

    int getConnectTimeout();

    void setConnectTimeout(int connectTimeout);

    int getReadTimeout();

    void setReadTimeout(int readTimeout);

    boolean getFollowRedirects();

    void setFollowRedirects(boolean followRedirects);

    void setCookieEnabled(boolean cookieEnabled);

    void addHeader(String name, String value);

    Map<String, String> getHeaders();
}
