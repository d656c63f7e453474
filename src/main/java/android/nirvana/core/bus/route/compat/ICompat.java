package android.nirvana.core.bus.route.compat;

import android.content.Intent;
import android.os.Bundle;

/**
 * Starts an activity for a result from whatever asked for the route (activity or fragment).
 */
public interface ICompat {

    void startActivityForResult(Intent intent, int requestCode, Bundle options);
}
