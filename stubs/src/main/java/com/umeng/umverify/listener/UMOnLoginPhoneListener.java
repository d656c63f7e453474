// Stand-in for the Umeng verify SDK: told the masked number of the SIM (or why it is not known).
package com.umeng.umverify.listener;

import com.umeng.umverify.model.UMLoginPhoneInfo;

public interface UMOnLoginPhoneListener {
    void onGetLoginPhone(UMLoginPhoneInfo info);

    void onGetFailed(String error);
}
