/*
 * Tracks where the app was opened from: an install source persisted in preferences and a link
 * source held only in memory. get prefers the link source, falls back to the install source, and
 * returns an empty string when neither is set. A launch counter stamps each launch, so a link
 * source tagged with an older launch token is dropped. AgentMatchStore uses the current token to
 * tag ACTIVATE matches.
 */
package com.alibaba.intl.android.tc.attribution;

import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.util.TcPreferences;

import java.util.concurrent.atomic.AtomicLong;

public final class AttrSrcStore {
    private static volatile String sLinkSrc = "";
    /**
     * Zero means no launch has begun; tokens count up from 1.
     */
    private static final AtomicLong sLaunchToken = new AtomicLong();

    private AttrSrcStore() {
    }

    public static String getInstallSrc() {
        try {
            String value = TcPreferences.getString(SourcingBase.getInstance().getApplicationContext(),
                    "key_install_src");
            // A missing value or any exception reading preferences yields an empty string, never
            // null.
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static void saveInstallSrc(final String src) {
        if (TextUtils.isEmpty(src)) {
            return;
        }
        TcLog.d("AttrSrcStore saveInstallSrc:" + src);
        // The write runs inside a TaskFactory job, and any exception there is ignored.
        TaskFactory.forJob(() -> {
            try {
                TcPreferences.putString(SourcingBase.getInstance().getApplicationContext(),
                        "key_install_src", src);
            } catch (Exception e) {
                // Ignore
            }
            return null;
        }).execute();
    }

    public static String getLinkSrc() {
        String src = sLinkSrc;
        return src != null ? src : "";
    }

    public static void saveLinkSrc(String src) {
        if (TextUtils.isEmpty(src)) {
            return;
        }
        TcLog.d("AttrSrcStore saveLinkSrc:" + src);
        sLinkSrc = src;
    }

    public static void clearLinkSrc() {
        TcLog.d("AttrSrcStore clearLinkSrc");
        sLinkSrc = "";
    }

    public static synchronized long beginLaunch() {
        long token = sLaunchToken.incrementAndGet();
        TcLog.d("AttrSrcStore beginLaunch:" + token);
        return token;
    }

    /**
     * Returns the current token without advancing it. Launch 1 is started only when no launch
     * exists yet. The method is synchronized with beginLaunch, so the two cannot interleave.
     */
    public static synchronized long currentOrBeginLaunch() {
        long token = sLaunchToken.get();
        if (token > 0) {
            return token;
        }
        if (sLaunchToken.compareAndSet(0, 1)) {
            TcLog.d("AttrSrcStore beginLaunch:1");
            return 1;
        }
        return sLaunchToken.get();
    }

    public static boolean isCurrentLaunch(long launchToken) {
        return launchToken == sLaunchToken.get();
    }

    /**
     * Runs under the class lock, so beginLaunch cannot advance the token between the check and the
     * save.
     */
    public static synchronized void saveLinkSrcIfCurrentLaunch(String src, long launchToken) {
        long currentToken = sLaunchToken.get();
        if (launchToken != currentToken) {
            TcLog.d("AttrSrcStore drop stale src:" + src
                    + " token:" + launchToken
                    + " current:" + currentToken);
            return;
        }
        saveLinkSrc(src);
    }

    public static String get() {
        String linkSrc = getLinkSrc();
        if (!TextUtils.isEmpty(linkSrc)) {
            return linkSrc;
        }
        return getInstallSrc();
    }
}
