package com.alibaba.intl.android.tc.worker;

import com.alibaba.intl.android.tc.cookie.AppInstallChannelReferrer;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.util.TcUtil;

/**
 * Waits (at most about 5 s) for Google Play's install referrer answer on a Play device, so the
 * activation report carries the referrer. Elsewhere there is nothing to wait for.
 *
 * @return whether the referrer answer is in
 */
public class InstallReferrerGotWorker extends Worker<Boolean> {

    private static final int MAX_WAIT_ROUNDS = 10;
    private static final long ROUND_MS = 500;

    @Override
    public Boolean doWork() {
        if (!TcUtil.isGooglePlayDevice()) {
            return false;
        }
        for (int i = 0; i < MAX_WAIT_ROUNDS; i++) {
            if (AppInstallChannelReferrer.isGpInstallReferrerSetupFinished()) {
                return true;
            }
            try {
                Thread.sleep(ROUND_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        TcLog.d("InstallReferrerGotWorker: no referrer answer in time");
        return AppInstallChannelReferrer.isGpInstallReferrerSetupFinished();
    }
}
