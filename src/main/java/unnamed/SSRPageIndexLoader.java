package unnamed;

import android.alibaba.support.hybird.ssrpage.base.BaseSSRPageListConfig;
import android.alibaba.support.hybird.ssrpage.base.SSRPageIndexType;

/**
 * Takes a server-rendered page list a page or the app hands over (JSON list of entries) into the
 * API page indexes, and queues the pages for download.
 */
public class SSRPageIndexLoader {
    private final String json;
    private final String source;

    private SSRPageIndexLoader(String json, String source) {
        this.json = json;
        this.source = source;
    }

    public static SSRPageIndexLoader create(String json, String source) {
        return new SSRPageIndexLoader(json, source);
    }

    public void init() {
        PageIndexManager.getInstance().applyConfigs(BaseSSRPageListConfig.parse(json), SSRPageIndexType.api, source);
    }
}
