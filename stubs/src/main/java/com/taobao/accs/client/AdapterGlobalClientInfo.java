// Stand-in for the ACCS SDK: which process is the main one and how to ask the current one's name.
package com.taobao.accs.client;

import com.taobao.accs.IProcessName;

public class AdapterGlobalClientInfo {
    public static String mMainProcessName;
    public static IProcessName mProcessNameImpl;

    /** True when the current process (as mProcessNameImpl tells it) is the main process. */
    public static boolean isMainProcess() {
        if (mProcessNameImpl == null || mMainProcessName == null) {
            return true;
        }
        return mMainProcessName.equals(mProcessNameImpl.getCurrProcessName());
    }
}
