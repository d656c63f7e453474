// Stand-in for the Agoo push SDK's receiving service. The app's subclass is started with one intent
// per event: a push carries its fields as extras ("body", "type", "id", "message_source") and goes
// to onMessage; "command" = "error" / "registration" / "unregistered" with "value" goes to onError,
// onRegistered or onUnregistered. With no push server here, whoever delivers a push (a test, the
// ACCS stand-in) starts the service with such an intent.
package com.taobao.agoo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class TaobaoBaseIntentService extends IntentService {

    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_VALUE = "value";

    public TaobaoBaseIntentService() {
        super("TaobaoBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String command = intent.getStringExtra(EXTRA_COMMAND);
        String value = intent.getStringExtra(EXTRA_VALUE);
        if ("error".equals(command)) {
            onError(context, value);
        } else if ("registration".equals(command)) {
            onRegistered(context, value);
        } else if ("unregistered".equals(command)) {
            onUnregistered(context, value);
        } else {
            onMessage(context, intent);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
