/*
 * Keeps account-bound services in step with the member login state. When the application starts in
 * its main process, the module registers one auth listener with MemberInterface and attaches
 * activity tracing. The listener then reacts to login, logout, account load and token refresh. It
 * registers the Mtop multi-account session, binds or unbinds ACCS and Agoo users by aliId, tags
 * crash reports and tracking with the member, and adds or removes the x-mid request header. The
 * listener is only registered in onApplicationCreate, so none of these callbacks fire in other
 * processes.
 */
package com.alibaba.intl.android.apps.poseidon.app.modules;

import android.alibaba.member.authlife.AuthLifecycleListener;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.alibaba.track.base.BusinessTrackInterface;
import android.app.Application;
import android.text.TextUtils;

import com.alibaba.android.intl.accs.interfaces.AccsInterface;
import com.alibaba.android.intl.crash.NirvanaCrash;
import com.alibaba.android.sourcingbase.BaseModule;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.intl.android.apps.poseidon.app.sdk.biz.BizAppUtil;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.SourcingInterceptor;
import com.alibaba.motu.crashreporter.MotuCrashReporter;
import com.alibaba.openatm.util.ImLog;

import unnamed.AccountListener;
import unnamed.PreferenceHelper;

public class PoseidonModule extends BaseModule {

    /**
     * Anonymous AccountListener kept as a field so the same instance is handed to
     * addAuthLifecycleListener; its getApplication and getRuntimeContext calls resolve to the
     * enclosing module.
     */
    private AuthLifecycleListener mAuthLifecycleListener = new AccountListener() {
        private static final String TAG = "PoseidonModule.AuthLifecycleListener";
        // Header name under which memberId is sent on Mtop requests; it is added on login and
        // account load and removed on logout.
        private static final String KEY_X_MID = "x-mid";

        @Override
        public void onAccountLogin(String accountId, String userId, boolean success) {
            if (ImLog.debug()) {
                ImLog.d("PoseidonModule", "onAccountLogin. isSuccess=" + success);
            }

            // A failed login changes nothing. On success the current AccountInfo is read from
            // MemberInterface rather than using the callback arguments, and a null result also
            // skips all binding.
            if (success) {
                AccountInfo accountInfo = MemberInterface.getInstance().getAccountInfo();
                if (accountInfo != null) {
                    MtopClient.registerMultiAccountSession(accountInfo.accessToken, accountInfo.aliId);

                    Application application = getApplication();
                    // Motu crash reports are tagged with loginId, while the NirvanaCrash tag below
                    // uses memberId.
                    MotuCrashReporter.getInstance().setUserNick(accountInfo.loginId);
                    BizAppUtil.getInstance().asyncUploadCollectionInfo(application);

                    AccsInterface.getInstance().bindAccsUser(application, accountInfo.aliId);
                    AccsInterface.getInstance().bindAgooUser(application, accountInfo.aliId);

                    // Tracking identity, crash nick and the x-mid header all need memberId; with
                    // an empty memberId none of the three is set.
                    if (!TextUtils.isEmpty(accountInfo.memberId)) {
                        BusinessTrackInterface.getInstance().setUserIdAndAccount(accountInfo.memberId, accountInfo.aliId);
                        NirvanaCrash.setCrashUserNick(accountInfo.memberId);
                        SourcingInterceptor.addMtopRequestHeader(KEY_X_MID, accountInfo.memberId);
                    }
                }
            }
        }

        @Override
        public void onAccountLogout(String accountId, String userId) {
            if (ImLog.debug()) {
                ImLog.d("PoseidonModule", "onAccountLogout. aliId=" + accountId);
            }

            // Re-registers the session for the logged-out aliId with a null token; an empty
            // accountId skips only this step, and the header removal, upload and unbind below
            // still run.
            if (!TextUtils.isEmpty(accountId)) {
                MtopClient.registerMultiAccountSession(null, accountId);
            }
            SourcingInterceptor.removeMtopRequestHeader(KEY_X_MID);
            BizAppUtil.getInstance().asyncUploadCollectionInfo(getApplication());
            AccsInterface.getInstance().unbindAllUser(getApplication());
        }

        @Override
        public void onPostAccountLoadFinished(boolean success) {
            if (ImLog.debug()) {
                ImLog.d("PoseidonModule", "onPostAccountLoadFinished. hasAccountLogin=" + success);
            }

            // Network packet capture is turned on only when the runtime context reports the HTTPS
            // hook, whether or not an account loaded.
            if (getRuntimeContext().isHttpsHook()) {
                MtopClient.enableNetworkPacket(true);
            }

            // Collection info is uploaded on every account load, logged in or not, before the
            // session work below.
            BizAppUtil.getInstance().asyncUploadCollectionInfo(getApplication());
            if (success) {
                AccountInfo accountInfo = MemberInterface.getInstance().getAccountInfo();
                if (accountInfo != null) {
                    MtopClient.registerMultiAccountSession(accountInfo.accessToken, accountInfo.aliId);
                    AccsInterface anAccs = AccsInterface.getInstance();
                    // An account without aliId unbinds all ACCS and Agoo users rather than leaving
                    // an earlier binding in place; otherwise both channels are bound to aliId.
                    if (TextUtils.isEmpty(accountInfo.aliId)) {
                        anAccs.unbindAllUser(getApplication());
                    } else {
                        anAccs.bindAccsUser(getApplication(), accountInfo.aliId);
                        anAccs.bindAgooUser(getApplication(), accountInfo.aliId);
                    }

                    if (!TextUtils.isEmpty(accountInfo.memberId)) {
                        BusinessTrackInterface.getInstance().setUserIdAndAccount(accountInfo.memberId, accountInfo.aliId);
                        NirvanaCrash.setCrashUserNick(accountInfo.memberId);
                        SourcingInterceptor.addMtopRequestHeader(KEY_X_MID, accountInfo.memberId);
                    }
                }
            }
        }

        @Override
        public void onRefreshAccessToken(String accountId, String userId, String refreshToken, boolean success) {
            if (ImLog.debug()) {
                ImLog.d("PoseidonModule", "onRefreshAccessToken. isSuccess=" + success + ", aliId=" + accountId);
            }

            // Rebinds both push channels to accountId after a token refresh whenever accountId is
            // non-empty, regardless of the success flag.
            if (!TextUtils.isEmpty(accountId)) {
                AccsInterface.getInstance().bindAccsUser(getApplication(), accountId);
                AccsInterface.getInstance().bindAgooUser(getApplication(), accountId);
            }
        }
    };

    @Override
    public void onApplicationCreate(Application application, RuntimeContext runtimeContext) {
        // Preference check, listener registration and activity tracing happen only in the main
        // process; other processes get no account callbacks from this module.
        if (runtimeContext.isMainProcess()) {
            PreferenceHelper.getPrefsChecked(application);

            MemberInterface.getInstance().addAuthLifecycleListener(mAuthLifecycleListener);

            application.registerActivityLifecycleCallbacks(ActivityTraceHelper.getInstance());
        }
    }
}
