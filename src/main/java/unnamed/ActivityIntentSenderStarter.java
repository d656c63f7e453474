/*
 * Adapts an Activity to Play Core's IntentSenderForResultStarter, so a Play Core flow can launch
 * an IntentSender through the held Activity, whose onActivityResult then receives the result under
 * the given request code.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.play.core.common.IntentSenderForResultStarter;

public final class ActivityIntentSenderStarter implements IntentSenderForResultStarter {
    public final Activity activity;

    public ActivityIntentSenderStarter(PlayCoreContext context, Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void startIntentSenderForResult(IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        // The six-argument Activity overload is called, so the options bundle is not passed on.
        this.activity.startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }
}
