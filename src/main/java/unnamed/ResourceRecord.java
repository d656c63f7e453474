/*
 * Plain mutable holder for resource metadata, a body as file or bytes, status, headers and URL,
 * with no methods; numbers start at 0, objects at null and fromCache at false.
 */
package unnamed;

import java.io.File;
import java.util.Map;

public class ResourceRecord {
    public String md5 = null;
    public String version = null;
    public String etag = null;
    public String charset = null;
    public String mimeType = null;
    public String encoding;
    public long lastModified = 0;
    public long contentLength = 0;
    public long expireTime = 0;
    public boolean fromCache;

    public File file;
    public byte[] data;

    public int statusCode;
    public String statusMessage;
    public Map<String, String> headers;
    public String url;
    public int priority = 0;
    public String fileName;
}
