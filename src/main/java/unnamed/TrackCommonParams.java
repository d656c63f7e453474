/*
 * A single process-wide instance holds an attribution-source provider. Every read asks the
 * provider again rather than caching, and the source is written into a parameter map or an mtop
 * request only when it is non-empty. With no provider set, or a blank source, the map or request
 * is left untouched. The appendTo and instance methods only delegate.
 */
package unnamed;

import android.alibaba.member.login.ILoginAttrSrcProvider;
import android.text.TextUtils;

import com.alibaba.intl.android.mtop.MtopRequestWrapper;

import java.util.Map;

/**
 * The parameters every sign-in tracking event carries: the attribution source the app's traffic
 * centre knows, read from the provider each time.
 */
public class TrackCommonParams {

    public static final String KEY_ATTR_SRC = "attr_src";

    private static final TrackCommonParams INSTANCE = new TrackCommonParams();

    /**
     * Volatile so that a provider set on one thread is seen by readers on other threads; it stays
     * null until the app sets one.
     */
    private volatile ILoginAttrSrcProvider attrSrcProvider;

    public static TrackCommonParams getInstance() {
        return INSTANCE;
    }

    public static TrackCommonParams instance() {
        return INSTANCE;
    }

    public void setAttrSrcProvider(ILoginAttrSrcProvider provider) {
        this.attrSrcProvider = provider;
    }

    public String getAttrSrc() {
        // The field is copied to a local so that a concurrent reset to null between the check and
        // the call cannot cause a null dereference.
        ILoginAttrSrcProvider provider = attrSrcProvider;
        return provider == null ? null : provider.getSrc();
    }

    public void addCommonParams(Map<String, String> params) {
        String attrSrc = getAttrSrc();
        if (params != null && !TextUtils.isEmpty(attrSrc)) {
            params.put(KEY_ATTR_SRC, attrSrc);
        }
    }

    public void appendTo(Map<String, String> params) {
        addCommonParams(params);
    }

    /** Adds the common parameters to a sign-in request. */
    public void track(MtopRequestWrapper request) {
        String attrSrc = getAttrSrc();
        if (request != null && !TextUtils.isEmpty(attrSrc)) {
            request.addRequestParameters(KEY_ATTR_SRC, attrSrc);
        }
    }
}
