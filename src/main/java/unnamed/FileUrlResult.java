package unnamed;

/**
 * The addresses of a file stored in OSS, as the file service answers them: the file itself, its
 * thumbnail and its preview page; each may be null or empty when the service gives none.
 */
public class FileUrlResult {

    public final String url;
    public final String thumbnailUrl;
    public final String previewUrl;

    public FileUrlResult(String url, String thumbnailUrl, String previewUrl) {
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.previewUrl = previewUrl;
    }
}
