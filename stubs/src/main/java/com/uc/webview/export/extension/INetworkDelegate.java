// Stand-in for the UC core's network delegate (com.uc.webview.export.extension.INetworkDelegate).
// There is no UC core here; the delegate registered under a kind is kept for whoever sends requests.
package com.uc.webview.export.extension;

import com.uc.webview.export.WebView;

import java.util.HashMap;
import java.util.Map;

public interface INetworkDelegate {

    interface IRequestData {
        String getUrl();

        Map<String, String> getHeaders();

        Map<String, Object> getExtraInfo();

        void setHeader(String name, String value);
    }

    interface IResponseData {
        String getUrl();

        int getStatusCode();

        Map<String, String> getHeaders();
    }

    void onBeforeSendRequest(WebView view, IRequestData data);

    void onCompleted(WebView view, String url, Map<String, String> info);

    void onResponseReceived(WebView view, IResponseData data);

    void onError(WebView view, String url, int errorCode, Map<String, String> info);

    final class Instance {
        private static final Map<Integer, INetworkDelegate> DELEGATES = new HashMap<>();

        private Instance() {
        }

        public static synchronized void set(int kind, INetworkDelegate delegate) {
            DELEGATES.put(kind, delegate);
        }

        public static synchronized INetworkDelegate get(int kind) {
            return DELEGATES.get(kind);
        }
    }
}
