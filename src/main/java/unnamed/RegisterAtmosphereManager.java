package unnamed;

import android.alibaba.member.sdk.biz.BizMember;
import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The register page's atmosphere (promotional header) for the channel the buyer came from:
 * preloaded from the sign-in page so the register page can show it at once; reset drops it.
 */
public final class RegisterAtmosphereManager {

    private static final RegisterAtmosphereManager INSTANCE = new RegisterAtmosphereManager();

    private volatile String atmosphere;
    private volatile String channel;
    private volatile boolean loading;
    private final List<BizMember.Callback<String>> waiting = new CopyOnWriteArrayList<>();

    public static RegisterAtmosphereManager getInstance() {
        return INSTANCE;
    }

    public void reset() {
        atmosphere = null;
        channel = null;
    }

    /** The preloaded atmosphere JSON ("" when the server has none), or null while not loaded. */
    public String getAtmosphere() {
        return atmosphere;
    }

    public String getChannel() {
        return channel;
    }

    public void preload(Activity activity, String sourceChannel, String registerType, BizMember.Callback<String> callback) {
        if (atmosphere != null || loading) {
            if (callback != null && atmosphere != null) {
                callback.result(atmosphere);
            } else if (callback != null) {
                waiting.add(callback);
            }
            return;
        }
        loading = true;
        channel = sourceChannel;
        BizMember.getInstance().fetchRegisterAtmosphereInfo(registerType, result -> {
            loading = false;
            atmosphere = result;
            if (callback != null) {
                callback.result(result);
            }
            for (BizMember.Callback<String> next : waiting) {
                waiting.remove(next);
                next.result(result);
            }
        });
    }
}
