// Stand-in for the login SDK's LongLifeCycleUserTrack: the scene a login result is tracked under
// (none unless set) and its tracking event (to the UT stand-in).
package com.ali.user.mobile.log;

public class LongLifeCycleUserTrack {
    private static volatile String resultScene;

    public static void setResultScene(String scene) {
        resultScene = scene;
    }

    public static String getResultScene() {
        return resultScene;
    }

    public static void sendUT(String event) {
        UserTrackAdapter.sendUT("Page_Login_Result", event, null);
    }
}
