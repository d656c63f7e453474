// Stand-in for the media SDK's mobile-data reminder shown when a video starts off Wi-Fi: no reminder UI here, nothing is shown.
package com.alibaba.sdk.android.mediaplayer.utils;

import android.content.Context;

public class FlowReminderHelper {
    public static void start(Context context) {
    }
}
