package android.alibaba.support.hybird.ssrpage.base;

/**
 * One server-rendered page known to the app: the key its snapshot is stored under and the time
 * (ms) until which the stored page version stays valid.
 */
public class SSRPageIndex {

    private final String snapshotKey;
    private final long pageVersionTimeStamp;
    /** The list entry this index was made from (which URLs, which page to download). */
    public BaseSSRPageIndexConfig baseSSRPageConfig;
    public SSRPageIndexType type;

    public SSRPageIndex(String snapshotKey, long pageVersionTimeStamp) {
        this.snapshotKey = snapshotKey;
        this.pageVersionTimeStamp = pageVersionTimeStamp;
    }

    /** An index for a list entry, keyed by its URL rule, with no stored page version yet. */
    public SSRPageIndex(BaseSSRPageIndexConfig config, SSRPageIndexType type) {
        this(config != null && config.urlMatch != null ? config.urlMatch.getId() : "", 0L);
        this.baseSSRPageConfig = config;
        this.type = type;
    }

    public BaseSSRPageIndexConfig getBaseSSRPageConfig() {
        return baseSSRPageConfig;
    }

    /** Whether this index was made for the same URL rule. */
    public boolean match(SSRPageUrlMatch urlMatch) {
        return urlMatch != null && baseSSRPageConfig != null && baseSSRPageConfig.urlMatch != null
                && baseSSRPageConfig.urlMatch.getId().equals(urlMatch.getId());
    }

    /** Whether the page URL falls under this index. */
    public boolean matches(String url) {
        return baseSSRPageConfig != null && baseSSRPageConfig.urlMatch != null && baseSSRPageConfig.urlMatch.matches(url);
    }

    public String getSnapshotKey() {
        return snapshotKey;
    }

    public long getPageVersionTimeStamp() {
        return pageVersionTimeStamp;
    }
}
