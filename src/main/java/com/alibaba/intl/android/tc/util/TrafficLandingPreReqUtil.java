/*
 * Queues prefetches of landing-page data when the app starts from an install or a re-wake. The
 * boolean entry point picks one of two paths. The install path hands a NewZonePageUtil URL to
 * PrefetchHandleCenter. The re-wake path asks NewZonePageUtil in a TaskFactory job whether a page
 * is needed and prefetches through OneSightInterface. preReqTrafficAcceptData prefetches the
 * install-page variant of an incoming URL, and each prefetch call swallows its own failures.
 */
package com.alibaba.intl.android.tc.util;

import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.alibaba.intl.android.flow.api.OneSightInterface;
import com.alibaba.intl.android.tc.open.PrefetchHandleCenter;

/**
 * 灌包时数据预请求
 */
public class TrafficLandingPreReqUtil {


    /**
     * 灌包时数据请求
     */
    public static void preReqOrgInstallPageData(boolean isNeedInstallPage) {
        if (isNeedInstallPage) {
            preReqOrgInstallPageData();
        } else {
            preReqReWakeInstallPageData();
        }
    }

    /**
     * 安装数据预请求
     */
    private static void preReqReWakeInstallPageData() {
        // The re-wake check runs as a job; the prefetch happens only in its success callback, when
        // the check returns true and the URL is non-empty.
        TaskFactory.forJob(NewZonePageUtil::needReWakeInstallPage)
                .onSuccess(isNeedReWakeInstallPage -> {
                    if (isNeedReWakeInstallPage) {
                        String url = NewZonePageUtil.getNewZoneUrlReWakePage();
                        if (!TextUtils.isEmpty(url)) {
                            try {
                                OneSightInterface.getInstance().prefetch(Uri.parse(url), null);
                            } catch (Throwable e) {

                            }
                        }
                    }
                }).execute();
    }

    public static void preReqTrafficAcceptData(String url) {
        if (!TextUtils.isEmpty(url)) {
            // When no install-page variant can be built, the original URL is prefetched instead;
            // an empty input does nothing.
            String installUrl = NewZonePageUtil.getNewZoneUrlWithInstallPage(url);
            if (TextUtils.isEmpty(installUrl)) {
                installUrl = url;
            }
            try {
                // installUrl is reassigned above, so it is not effectively final; this copy lets
                // the anonymous CustomLink capture it.
                String finalUri = installUrl;
                PrefetchHandleCenter.getInstance().addPrefetchTask(new PrefetchHandleCenter.CustomLink() {
                    @Override
                    public String getUrl() {
                        return finalUri;
                    }
                });
            } catch (Throwable e) {
            }
        }

    }

    /**
     * 灌包时数据预请求
     */
    private static void preReqOrgInstallPageData() {
        String url = NewZonePageUtil.getNewZoneUrlWithOutInstallPage();
        if (!TextUtils.isEmpty(url)) {
            try {
                PrefetchHandleCenter.getInstance().addPrefetchTask(new PrefetchHandleCenter.CustomLink() {
                    @Override
                    public String getUrl() {
                        return url;
                    }
                });
            } catch (Throwable e) {
            }
        }

    }
}
