// Stand-in for the UC resource response (com.uc.webview.export.WebResourceResponse).
package com.uc.webview.export;

import java.io.InputStream;
import java.util.Map;

public class WebResourceResponse extends android.webkit.WebResourceResponse {
    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }

    public WebResourceResponse(String mimeType, String encoding, int statusCode, String reasonPhrase,
                               Map<String, String> headers, InputStream data) {
        super(mimeType, encoding, statusCode, reasonPhrase, headers, data);
    }
}
