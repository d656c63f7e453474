package unnamed;

import android.content.Context;

/**
 * The context an ability (and the pop it shows) runs in: the Android context it was started from and
 * the engine running it.
 */
public class AbilityContext {
    public Context context;
    public AbilityEngine engine;

    public AbilityEngine getEngine() {
        return engine;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
