// Stand-in for the UT analytics SDK tracker. Hits are kept in memory (no upload): each carries the
// global properties, and page views (2001) are written when a page disappears.
package com.ut.mini;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class UTTracker {

    private static final int MAX_KEPT = 500;

    private final Map<String, String> globalProperties = new HashMap<>();
    private final List<Map<String, String>> sent = new ArrayList<>();
    private final WeakHashMap<Object, Map<String, String>> pages = new WeakHashMap<>();
    private final WeakHashMap<Object, Boolean> skipped = new WeakHashMap<>();
    private Map<String, String> nextPageProperties;
    private String currentPageName;

    public synchronized void send(Map<String, String> hit) {
        if (hit == null) {
            return;
        }
        Map<String, String> record = new HashMap<>(globalProperties);
        record.putAll(hit);
        if (sent.size() == MAX_KEPT) {
            sent.remove(0);
        }
        sent.add(record);
    }

    public synchronized void setGlobalProperty(String key, String value) {
        if (key != null && value != null) {
            globalProperties.put(key, value);
        }
    }

    public synchronized String getGlobalProperty(String key) {
        return globalProperties.get(key);
    }

    public synchronized void removeGlobalProperty(String key) {
        globalProperties.remove(key);
    }

    private Map<String, String> page(Object owner) {
        Map<String, String> page = pages.get(owner);
        if (page == null) {
            page = new HashMap<>();
            pages.put(owner, page);
        }
        return page;
    }

    public synchronized void pageAppear(Object owner, String pageName) {
        if (owner == null || skipped.containsKey(owner)) {
            return;
        }
        pageAppearDonotSkip(owner, pageName);
    }

    public synchronized void pageAppearDonotSkip(Object owner) {
        pageAppearDonotSkip(owner, null);
    }

    public synchronized void pageAppearDonotSkip(Object owner, String pageName) {
        if (owner == null) {
            return;
        }
        Map<String, String> page = page(owner);
        if (pageName != null) {
            page.put(UTHitBuilders.FIELD_PAGE, pageName);
        }
        page.put("_appearTime", String.valueOf(System.currentTimeMillis()));
        if (nextPageProperties != null) {
            page.putAll(nextPageProperties);
            nextPageProperties = null;
        }
        currentPageName = page.get(UTHitBuilders.FIELD_PAGE);
    }

    public synchronized void pageDisAppear(Object owner) {
        Map<String, String> page = owner == null ? null : pages.get(owner);
        if (page == null || !page.containsKey("_appearTime")) {
            return;
        }
        long appear = Long.parseLong(page.remove("_appearTime"));
        Map<String, String> hit = new HashMap<>(page);
        hit.put(UTHitBuilders.FIELD_EVENT_ID, "2001");
        hit.put(UTHitBuilders.FIELD_ARG3, String.valueOf(System.currentTimeMillis() - appear));
        send(hit);
    }

    public synchronized void updatePageName(Object owner, String pageName) {
        if (owner != null && pageName != null) {
            page(owner).put(UTHitBuilders.FIELD_PAGE, pageName);
            currentPageName = pageName;
        }
    }

    public synchronized void updatePageProperties(Object owner, Map<String, String> properties) {
        if (owner != null && properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    page(owner).put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void updateNextPageProperties(Map<String, String> properties) {
        nextPageProperties = properties == null ? null : new HashMap<>(properties);
    }

    public synchronized void skipPage(Object owner) {
        if (owner != null) {
            skipped.put(owner, Boolean.TRUE);
        }
    }

    public synchronized String getCurrentPageName() {
        return currentPageName;
    }

    /** Tags a view for exposure; the tag is sent as an exposure hit (2201) when exposure is committed. */
    public void setExposureTag(View view, String block, String viewId, Map<String, String> args) {
        if (view == null) {
            return;
        }
        Map<String, String> hit = new HashMap<>();
        if (args != null) {
            hit.putAll(args);
        }
        hit.put(UTHitBuilders.FIELD_EVENT_ID, "2201");
        hit.put(UTHitBuilders.FIELD_ARG1, block);
        hit.put("_viewId", viewId);
        synchronized (this) {
            exposureTags.put(view, hit);
        }
    }

    private final WeakHashMap<View, Map<String, String>> exposureTags = new WeakHashMap<>();

    public synchronized void commitExposureData() {
        for (Map.Entry<View, Map<String, String>> entry : exposureTags.entrySet()) {
            if (entry.getKey().isShown()) {
                send(entry.getValue());
            }
        }
    }

    public synchronized void refreshExposureData() {
        commitExposureData();
    }

    public synchronized void refreshExposureData(String block) {
        for (Map<String, String> hit : exposureTags.values()) {
            if (block != null && block.equals(hit.get(UTHitBuilders.FIELD_ARG1))) {
                send(hit);
            }
        }
    }

    public synchronized void refreshExposureDataByViewId(String block, String viewId) {
        for (Map<String, String> hit : exposureTags.values()) {
            if (block != null && block.equals(hit.get(UTHitBuilders.FIELD_ARG1))
                    && viewId != null && viewId.equals(hit.get("_viewId"))) {
                send(hit);
            }
        }
    }

    public synchronized void updatePageStatus(Object owner, UTPageStatus status) {
    }
}
