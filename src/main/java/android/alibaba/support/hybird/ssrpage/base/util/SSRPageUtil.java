/*
 * Helpers for SSR page snapshots: header lookup by case-insensitive name, turning a URL into a
 * cache key, and classifying a page index by two checks. The first check is whether the snapshot
 * cache holds its snapshot. The second is whether its version timestamp is still in the future.
 * Each snapshot check reads the SSRPageSnapshotCache singleton and the TimeUtils clock afresh.
 */
package android.alibaba.support.hybird.ssrpage.base.util;

import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshotStatus;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.SSRPageSnapshotCache;
import unnamed.TimeUtils;

public class SSRPageUtil {

    static final String TAG = "SSRPageUtil";

    /**
     * Takes the first entry whose key equals s ignoring case, in map iteration order, then the
     * first non-null value in its list, URL-decoded as UTF-8. Decoding also turns + into a space,
     * so "a+b%21" becomes "a b!". Returns null for a null map, no match, an empty or all-null
     * list, or a malformed escape, which is logged. s must be non-null once the map has entries.
     */
    public static String getHeaderFromKey(Map<String, List<String>> map, String s) {
        if (map == null) {
            return null;
        } else {
            List list = null;
            for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                if (s.equalsIgnoreCase((String) entry.getKey())) {
                    list = (List) entry.getValue();
                    break;
                }
            }

            if (list != null && !list.isEmpty()) {
                Iterator valueIterator = list.iterator();
                String value;
                // use the first non-null header value
                do {
                    if (!valueIterator.hasNext()) {
                        return null;
                    }

                    value = (String) valueIterator.next();
                } while (value == null);
                try {
                    value = URLDecoder.decode(value, "utf-8");
                    return value;
                } catch (UnsupportedEncodingException | IllegalArgumentException eee) {
                    SSRPageLogUtil.e(TAG, (new StringBuilder()).append("decode header: ").append(eee.toString()).toString());
                }
            }
            return null;
        }
    }

    public static String getRealKey(String s) {
        if (!TextUtils.isEmpty(s)) {
            s = removeHash(s.trim());
            s = removeUrlQuery(s, new String[] {
                "spm", "ncms_spm", "ttid", "wx_popup", "wx_popPercent", "wh_prefetch"
            });
        }
        return s;
    }

    /**
     * Same case-insensitive lookup for single-valued request headers, but the value is returned as
     * stored, with no URL decoding.
     */
    public static String getRequestHeaderFromKey(Map<String, String> map, String s) {
        if (map == null) {
            return null;
        }
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
            if (s.equalsIgnoreCase((String) entry.getKey())) {
                return (String) entry.getValue();
            }
        }

        return null;
    }

    /**
     * Steps from NONE (null index) to HAVE_SSR_PAGE_INDEX (no snapshot key, or nothing cached) to
     * EXISTING_BUT_EXPIRED. It returns VALID only when the version timestamp is strictly later
     * than now: with a timestamp of 1000, a clock of 999 gives VALID and a clock of 1000 gives
     * EXISTING_BUT_EXPIRED.
     */
    public static SSRPageSnapshotStatus getSnapshotStatus(SSRPageIndex pageIndex) {
        Object obj;
        if (pageIndex == null) {
            obj = SSRPageSnapshotStatus.NONE;
        } else {
            obj = SSRPageSnapshotStatus.HAVE_SSR_PAGE_INDEX;
            if (!TextUtils.isEmpty(pageIndex.getSnapshotKey()) && SSRPageSnapshotCache.getInstance().hasSnapshot(pageIndex)) {
                obj = SSRPageSnapshotStatus.EXISTING_BUT_EXPIRED;
                if (pageIndex.getPageVersionTimeStamp() > TimeUtils.getCurrentTime()) {
                    return SSRPageSnapshotStatus.VALID;
                }
            }
        }
        return ((SSRPageSnapshotStatus) (obj));
    }

    /**
     * True in the cases where getSnapshotStatus returns EXISTING_BUT_EXPIRED or VALID; the
     * timestamp is not consulted.
     */
    public static boolean isHaveSnapshot(SSRPageIndex pageIndex) {
        if (pageIndex == null) {
            return false;
        }
        if (TextUtils.isEmpty(pageIndex.getSnapshotKey())) {
            return false;
        }
        if (!SSRPageSnapshotCache.getInstance().hasSnapshot(pageIndex)) {
            return false;
        }
        return true;
    }

    /**
     * Same checks as the VALID case of getSnapshotStatus, with the cache and clock read again.
     */
    public static boolean isSnapshotValid(SSRPageIndex pageIndex) {
        if (pageIndex == null) {
            return false;
        }
        if (TextUtils.isEmpty(pageIndex.getSnapshotKey())) {
            return false;
        }
        if (!SSRPageSnapshotCache.getInstance().hasSnapshot(pageIndex)) {
            return false;
        } else {
            return pageIndex.getPageVersionTimeStamp() > TimeUtils.getCurrentTime();
        }
    }

    private static String removeHash(String s) {
        return s.split("#")[0];
    }

    /**
     * Rebuilds the URI with its query cleared, then re-appends each kept name in turn.
     * getQueryParameter yields only the first value for a name, so a repeated parameter keeps one
     * value, and the builder re-encodes each value. A parse exception is logged and the input is
     * returned as is.
     */
    private static String removeUrlQuery(String s, String... as) {
        Uri uri;
        Uri.Builder builder;
        Set<String> queryNames;
        try {
            uri = Uri.parse(s);
        } catch (Exception e) {
            SSRPageLogUtil.e(TAG, e.toString());
            uri = null;
        }
        if (uri == null) {
            return s;
        }
        queryNames = uri.getQueryParameterNames();
        List<String> removed = Arrays.asList(as);
        if (removed != null && removed.size() > 0) {
            Set<String> kept = new LinkedHashSet<>();
            for (String s1 : queryNames) {
                if (!removed.contains(s1)) {
                    kept.add(s1);
                }
            }

            queryNames = kept;
        }
        builder = uri.buildUpon().clearQuery();
        for (String s3 : queryNames) {
            builder.appendQueryParameter(s3, uri.getQueryParameter(s3));
        }

        return builder.toString();
    }
}
