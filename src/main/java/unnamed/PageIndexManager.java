package unnamed;

import android.alibaba.support.hybird.ssrpage.base.BaseSSRPageIndexConfig;
import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.SSRPageIndexType;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The server-rendered pages the app knows, per source (remote config, API/built-in list): which
 * index covers a page URL, and the stored page version of each.
 */
public class PageIndexManager {
    private static final PageIndexManager INSTANCE = new PageIndexManager();
    private final Map<SSRPageIndexType, List<SSRPageIndex>> indexes = new EnumMap<>(SSRPageIndexType.class);

    public static PageIndexManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        refresh(null, SSRPageIndexType.orange, false, "init");
    }

    /** Reloads the indexes of a source (the remote config is read again). */
    public void refresh(Object unused, SSRPageIndexType type, boolean force, String reason) {
        if (type == SSRPageIndexType.orange) {
            SSRPageInitializer.getInstance().init();
        }
    }

    /** Replaces the indexes of a source by the given entries. */
    public synchronized void applyConfigs(List<BaseSSRPageIndexConfig> configs, SSRPageIndexType type, String source) {
        List<SSRPageIndex> list = new ArrayList<>();
        if (configs != null) {
            for (BaseSSRPageIndexConfig config : configs) {
                if (config != null && config.urlMatch != null && !TextUtils.isEmpty(config.targetUrl)) {
                    list.add(new SSRPageIndex(config, type));
                }
            }
        }
        indexes.put(type, list);
    }

    /** The first index that covers the URL (API entries first); null when none does. */
    public synchronized SSRPageIndex getPageIndex(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        for (SSRPageIndexType type : new SSRPageIndexType[]{SSRPageIndexType.api, SSRPageIndexType.orange}) {
            List<SSRPageIndex> list = indexes.get(type);
            if (list == null) {
                continue;
            }
            for (SSRPageIndex index : list) {
                if (index.matches(url)) {
                    return index;
                }
            }
        }
        return null;
    }

    /**
     * Records the page version the server sent for an index: the index is replaced by one keyed by
     * that version, valid until the given time. Null when the index is no longer known.
     */
    public synchronized SSRPageIndex updatePageIndex(SSRPageIndex index, String pageVersion, long pageVersionTimestamp) {
        if (index == null || index.type == null) {
            return null;
        }
        List<SSRPageIndex> list = indexes.get(index.type);
        if (list == null || !list.contains(index)) {
            return null;
        }
        SSRPageIndex updated = new SSRPageIndex(index.getSnapshotKey().split("#")[0] + "#" + pageVersion, pageVersionTimestamp);
        updated.baseSSRPageConfig = index.baseSSRPageConfig;
        updated.type = index.type;
        list.set(list.indexOf(index), updated);
        return updated;
    }

    /** For tests: forget every index. */
    public synchronized void clear() {
        indexes.clear();
    }
}
