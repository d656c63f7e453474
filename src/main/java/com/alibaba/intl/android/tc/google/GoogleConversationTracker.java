/*
 * Asks the Google Ads conversion endpoint whether this install came from an ad, using the device
 * advertising ID, and persists the answer as a boolean preference. The request runs as a job on
 * the network executor, so check() returns at once. The only result is the "ppc_from_google" flag
 * written when the job finishes.
 */
package com.alibaba.intl.android.tc.google;

import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.flowin.TcDeviceContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.ExecutorRegistry;
import unnamed.PreferenceHelper;

public class GoogleConversationTracker {
    private static final String CONVERSION_ID = "<conversion-id>";

    private static final String GOOGLE_LABEL = "<conversion-label>";

    /**
     * 请求 Google 转化接口，302 且带 location 视为来自 Google 广告，结果写入 "ppc_from_google"。
     */
    public static void check() {
        // Queued on the network executor; callers cannot wait for or read the Boolean result
        // except through the stored preference.
        TaskFactory.forJob(new Job<Boolean>() {
            @Override
            public Boolean doJob() throws Exception {
                StringBuilder url = new StringBuilder();
                url.append("https://www.googleadservices.com/pagead/conversion/");
                url.append(CONVERSION_ID).append("/?");
                url.append("label=").append(GOOGLE_LABEL);
                // adId is read when the job runs. If TcDeviceContext has not been filled by the
                // background init yet, whatever value it currently holds is sent.
                url.append("&rdid=").append(TcDeviceContext.adId);
                url.append("&bundleid=com.alibaba.intl.android.apps.poseidon");
                url.append("&idtype=advertisingid");
                url.append("&appversion=").append("1.0.53");
                url.append("&osversion=").append(Build.VERSION.RELEASE);
                url.append("&lat=0");
                boolean result = false;
                HttpURLConnection connection = null;
                try {
                    URL urlObj = new URL(url.toString());
                    connection = (HttpURLConnection) urlObj.openConnection();
                    connection.setConnectTimeout(5000);
                    // Redirects are not followed so the 302 response itself, and its location
                    // header, can be inspected.
                    connection.setInstanceFollowRedirects(false);
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // Any other status, or a 302 without a location, leaves result false.
                    if (HttpURLConnection.HTTP_MOVED_TEMP == responseCode) {
                        String location = connection.getHeaderField("location");
                        if (!TextUtils.isEmpty(location)) {
                            result = true;
                        }
                    }
                } catch (IOException e) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Written on every run, so a later false result overwrites an earlier true.
                PreferenceHelper.putBoolean(SourcingBase.getInstance().getApplicationContext(), "ppc_from_google", result);
                return result;
            }
        }).executeOn(ExecutorRegistry.getNetworkQueue());
    }

}
