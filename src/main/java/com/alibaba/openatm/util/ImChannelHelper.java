package com.alibaba.openatm.util;

import com.taobao.accs.ACCSClient;
import com.taobao.accs.base.AccsConnectStateListener;
import com.taobao.accs.base.TaoBaseService;

/**
 * The IM channel in use ("dt", the IM PaaS engine), whether the IM token request goes to the
 * IM's own domain (set while the engine asks for a token, cleared on a plain sign-in), and the last
 * state of the ACCS channel the sign-in reports along with its own.
 */
public class ImChannelHelper {

    private static final String ACCS_TAG = "default";
    private static final ImChannelHelper INSTANCE = new ImChannelHelper();

    private volatile boolean mTokenGetCustomDomain;
    private volatile TaoBaseService.ConnectInfo mAccsInfo;

    private ImChannelHelper() {
        ACCSClient.getAccsClient(ACCS_TAG).registerConnectStateListener(new AccsConnectStateListener() {
            @Override
            public void onConnected(TaoBaseService.ConnectInfo connectInfo) {
                mAccsInfo = connectInfo;
            }

            @Override
            public void onDisconnected(TaoBaseService.ConnectInfo connectInfo) {
                mAccsInfo = connectInfo;
            }
        });
    }

    public static ImChannelHelper getInstance() {
        return INSTANCE;
    }

    public static boolean accsConnected() {
        return ACCSClient.getAccsClient(ACCS_TAG).isAccsConnected();
    }

    public String getChannelName() {
        return "dt";
    }

    public void setTokenGetCustomDomain(boolean customDomain) {
        mTokenGetCustomDomain = customDomain;
    }

    public boolean tokenGetCustomDomain() {
        return mTokenGetCustomDomain;
    }

    /** Whether the last ACCS connection was the in-app one; false before any. */
    public boolean accsInApp() {
        TaoBaseService.ConnectInfo info = mAccsInfo;
        return info != null && info.isInapp;
    }

    /** Error code of the last ACCS connect or disconnect; 0 before any. */
    public int accsErrCode() {
        TaoBaseService.ConnectInfo info = mAccsInfo;
        return info != null ? info.errorCode : 0;
    }

    public String accsErrDetail() {
        TaoBaseService.ConnectInfo info = mAccsInfo;
        return info != null && info.errordetail != null ? info.errordetail : "";
    }

    /** The tree names no A/B switch for reporting the PaaS "logging in" state separately; it is off. */
    public boolean isPaasLoginingAb() {
        return false;
    }
}
