package unnamed;

import android.alibaba.track.base.model.TrackPageInfo;

import androidx.annotation.Nullable;

/**
 * Appends the real page name to a tracked page name behind a marker and parses it back out.
 */
public class TrackPageNameHelper {
    public static final String REAL_PAGE_NAME_MARKER = "#icbu_real_pn#";
    public static boolean pageNameEnabled = false;
    public static String lastPageName;
    public static RealPageInfo cachedPageInfo;
    public static Object CACHE_LOCK = new Object();

    public static void setPageNameEnabled(boolean pageNameEnabled) {
        TrackPageNameHelper.pageNameEnabled = pageNameEnabled;
    }

    public static boolean getPageNameEnabled() {
        return pageNameEnabled;
    }

    /**
     * Appends only when both arguments are non-null, the feature is enabled and the page reports a
     * correct exposure name. Otherwise pageName comes back unchanged, possibly null. Example:
     * "home" becomes "home#icbu_real_pn#" followed by the page key.
     */
    public static String appendRealPageName(TrackPageInfo pageInfo, String pageName) {
        if (pageInfo != null && pageName != null && getPageNameEnabled()
                && pageInfo.isCorrectExposurePageName()) {
            pageName += (REAL_PAGE_NAME_MARKER + TrackUtils.getPageKey(pageInfo));
        }

        return pageName;
    }

    /**
     * Splits a page name into the part before the marker and the real page name after it.
     * The result for the last parsed name is cached.
     *
     * @param originalPageName page name that may carry the marker and a real page name
     */
    @Nullable
    public static RealPageInfo parseRealPageName(String otherRealPageName, String originalPageName) {
        // A null name returns null and leaves the cache untouched.
        if (originalPageName == null) return null;

        // The cache keeps only the most recent name, keyed on originalPageName alone. A hit
        // returns the same RealPageInfo instance, whatever otherRealPageName is.
        synchronized (CACHE_LOCK) {
            if (lastPageName != null
                    && cachedPageInfo != null
                    && lastPageName.equals(originalPageName)) {
                return cachedPageInfo;
            }
        }

        int markerLen = REAL_PAGE_NAME_MARKER.length();
        // The split uses the last marker. For example, "a#icbu_real_pn#b#icbu_real_pn#c" gives
        // page name "a#icbu_real_pn#b" and real name "c".
        int markerIndex = originalPageName.lastIndexOf(REAL_PAGE_NAME_MARKER);
        if (markerIndex >= 0) {
            String realPageName = originalPageName.substring(markerIndex + markerLen, originalPageName.length());

            // Fall back to otherRealPageName when the parsed name is blank or equal to it ignoring case
            if (realPageName == null || realPageName.trim().length() == 0) {
                realPageName = otherRealPageName;
            } else if (otherRealPageName != null && otherRealPageName.equalsIgnoreCase(realPageName)) {
                // On a case-insensitive match, the casing of otherRealPageName wins.
                realPageName = otherRealPageName;
            }

            String pageName = originalPageName.substring(0, markerIndex);
            RealPageInfo realPageInfo = new RealPageInfo(realPageName, pageName);
            // Lookup and store are separate locked blocks, so concurrent callers may both parse;
            // the last store wins.
            synchronized (CACHE_LOCK) {
                cachedPageInfo = realPageInfo;
                lastPageName = originalPageName;
            }
            return realPageInfo;
        } else {
            // No marker clears the cache, so the next call parses again.
            synchronized (CACHE_LOCK) {
                cachedPageInfo = null;
                lastPageName = null;
            }
            return null;
        }
    }
}
