// Stand-in for the ACCS SDK: hears the persistent channel connect and disconnect.
package com.taobao.accs.base;

import com.taobao.aranger.exception.IPCException;

public interface AccsConnectStateListener {
    void onConnected(TaoBaseService.ConnectInfo connectInfo) throws IPCException;

    void onDisconnected(TaoBaseService.ConnectInfo connectInfo) throws IPCException;
}
