package android.alibaba.support.hybird.ssrpage.base;

/**
 * One entry of a server-rendered page list: which URLs it covers, the page to download for them,
 * the version of its preload package and where that package is, and whether snapshots are off.
 */
public class BaseSSRPageIndexConfig {
    public SSRPageUrlMatch urlMatch;
    public String targetUrl;
    public int zipVersion;
    public String preloadDir = "";
    public boolean disableSnapshot;
}
