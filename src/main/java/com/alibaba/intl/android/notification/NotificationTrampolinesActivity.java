package com.alibaba.intl.android.notification;

import android.app.Activity;
import android.os.Bundle;

/**
 * Notification click trampoline from Android 12 on, where a broadcast receiver may no longer
 * start activities from a notification click: it does what {@link PushRouteReceiver} does below
 * Android 12 (track the click, then open the wrapped landing page) and closes.
 */
public class NotificationTrampolinesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            new PushRouteReceiver().onReceive(this, getIntent());
        } finally {
            finish();
        }
    }
}
