package android.alibaba.support.hybird.ssrpage.base;

/**
 * One queued page download: the page index to download and the scene that asked for it.
 */
public class SSRPageDownloadInfo {
    public final SSRPageIndex ssrPageIndex;
    public final String scene;

    public SSRPageDownloadInfo(SSRPageIndex ssrPageIndex, String scene) {
        this.ssrPageIndex = ssrPageIndex;
        this.scene = scene;
    }
}
