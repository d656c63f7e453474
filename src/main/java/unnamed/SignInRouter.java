/*
 * Every public method funnels into send, which builds one "memberSignIn" event. The callers differ
 * only in what they pass: no caller, a Context, a Fragment or an Activity, and optionally a
 * Bundle. A Bundle is read for the target scheme under the same "_name_sign_in_target_scheme" key
 * that SignInRequiredInterceptor fills, and for a request code.
 */
package unnamed;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Records which sign-in entry was used and from where ("memberSignIn" custom events: entry, the
 * kind of caller, the caller's class, the target scheme and request code when given).
 */
public final class SignInRouter {

    private SignInRouter() {
    }

    public static void track(String entry, String source) {
        send(entry, source, null, null);
    }

    public static void trackBundle(String entry, String source, Bundle bundle) {
        send(entry, source, null, bundle);
    }

    public static void trackContext(String entry, String source, Bundle bundle, Context context) {
        send(entry, source, context, bundle);
    }

    public static void trackFragment(String entry, String source, Fragment fragment, Bundle bundle) {
        send(entry, source, fragment, bundle);
    }

    /**
     * The request code is wrapped in a new Bundle under "requestCode" so that send reports it the
     * same way as any other bundle. This bundle has no target scheme, so no targetScheme entry is
     * sent.
     */
    public static void trackForResult(String entry, String source, int requestCode, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        send(entry, source, activity, bundle);
    }

    /**
     * Only the caller's runtime class name is recorded, so a Fragment subclass shows up under its
     * own fully qualified name rather than as Fragment.
     */
    private static void send(String entry, String source, Object caller, Bundle bundle) {
        TrackMap map = new TrackMap("entry", entry);
        map.addMap("source", source);
        if (caller != null) {
            map.addMap("caller", caller.getClass().getName());
        }
        if (bundle != null) {
            String target = bundle.getString("_name_sign_in_target_scheme");
            if (target != null) {
                map.addMap("targetScheme", target);
            }
            // The containsKey check keeps bundles without a request code from reporting the 0 that
            // getInt returns for a missing key.
            if (bundle.containsKey("requestCode")) {
                map.addMap("requestCode", String.valueOf(bundle.getInt("requestCode")));
            }
        }
        MonitorTrackInterface.getInstance().sendCustomEvent("memberSignIn", map);
    }
}
