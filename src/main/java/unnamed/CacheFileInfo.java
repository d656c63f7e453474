package unnamed;

/**
 * A file written to the web container's cache: its name, type and when it may be dropped (ms).
 */
public class CacheFileInfo {
    public String fileName;
    public String mimeType;
    public long expireTime;
}
