// Stand-in for the device-security SDK's init callback (com.taobao.dp.client.IInitResultListener): the
// device token (umid) and the init's result code, 200 when a token was obtained.
package com.taobao.dp.client;

public interface IInitResultListener {
    void onInitFinished(String umidToken, int code);
}
