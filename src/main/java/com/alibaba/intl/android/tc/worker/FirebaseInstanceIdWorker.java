/*
 * Fetches the Firebase Analytics app instance id and records it as the tracking property
 * FirebaseAppInstanceId.
 */
package com.alibaba.intl.android.tc.worker;

import android.alibaba.track.base.BusinessTrackInterface;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseInstanceIdWorker extends Worker<Void> {

    public final Context appContext;

    public FirebaseInstanceIdWorker(Context context) {
        this.appContext = context;
    }

    @Override
    public Void doWork() {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
            // The id arrives asynchronously, so doWork returns null before the property is set.
            // Only success is handled, and exceptions thrown while starting the request are
            // swallowed.
            firebaseAnalytics.getAppInstanceId()
                    .addOnSuccessListener(
                            appInstanceId -> {
                                BusinessTrackInterface.getInstance().setProperty("FirebaseAppInstanceId", appInstanceId);
                            });
        } catch (Exception ignore) {
            // do nothing
        }
        return null;
    }
}
