package unnamed;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One download connection of the offline-package (ZCache) downloader. A failure while opening or
 * reading is kept with its code (negative) and cause for the downloader to read.
 */
public abstract class DownloadConnection {
    public int errorCode;
    public Exception error;

    public void onFailure(int code, Exception e) {
        this.errorCode = code;
        this.error = e;
    }

    public abstract void disconnect();

    public abstract String getHeaderField(String name);

    public abstract Map<String, List<String>> getHeaderFields();

    public abstract InputStream getInputStream();

    public abstract int getResponseCode();
}
