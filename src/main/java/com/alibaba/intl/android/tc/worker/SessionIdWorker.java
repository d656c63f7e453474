/*
 * Polls DeviceUtils for the UT session id until it is non-empty.
 */
package com.alibaba.intl.android.tc.worker;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.intl.android.tc.debug.TcLog;

import unnamed.DeviceUtils;

public class SessionIdWorker extends Worker<String> {

    @NonNull
    @Override
    public String doWork() {
        // Makes up to 20 tries one second apart, about 20 seconds in all. An interrupt stops
        // polling, and the empty string is returned instead of null when no id appears.
        for (int i = 0; i < 20; i++) {
            String utsid = DeviceUtils.getUtsid2();
            TcLog.d("SessionIdWorker, retry:" + i + ", sid:" + utsid);
            if (!TextUtils.isEmpty(utsid)) {
                return utsid;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }

        return "";
    }
}
