package unnamed;

import java.io.InputStream;
import java.util.Map;

/**
 * A response a request filter gives the web view instead of loading the URL: MIME type, encoding,
 * body (null = empty) and headers.
 */
public class WVWebResponse {

    public String mimeType;
    public String encoding;
    public InputStream data;
    public Map<String, String> headers;

    public WVWebResponse(String mimeType, String encoding, InputStream data, Map<String, String> headers) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.data = data;
        this.headers = headers;
    }
}
