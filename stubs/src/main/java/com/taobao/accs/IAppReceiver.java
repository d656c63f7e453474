// Stand-in for the ACCS SDK: the app's receiver of bindApp/bindUser results; getAllServices maps
// service ids to the service class that gets their data.
package com.taobao.accs;

import java.util.Map;

public interface IAppReceiver {
    Map<String, String> getAllServices();

    void onBindApp(int errorCode);

    void onBindUser(String userId, int errorCode);

    void onUnbindUser(int errorCode);
}
