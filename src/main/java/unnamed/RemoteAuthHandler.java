/*
 * Bridges the legacy IRemoteAuth methods to request-based abstract ones. authorize packs its
 * arguments into an AuthRequest and forwards it to doAuthorize. The legacy token, validity and
 * in-progress queries return fixed null or false, and subclasses implement the request-taking
 * counterparts.
 */
package unnamed;

import com.taobao.tao.remotebusiness.auth.AuthListener;
import com.taobao.tao.remotebusiness.auth.IRemoteAuth;

public abstract class RemoteAuthHandler implements IRemoteAuth {

    public abstract void doAuthorize(AuthRequest request, AuthListener listener);

    @Deprecated
    @Override
    public void authorize(String appKey, String api, String version, boolean linkMode, AuthListener listener) {
        // The first constructor argument is null. api and version are stored afterwards in byte2
        // and longByte2.
        AuthRequest authRequest = new AuthRequest(null, appKey, linkMode);
        authRequest.byte2 = api;
        authRequest.longByte2 = version;
        doAuthorize(authRequest, listener);
    }

    @Override
    @Deprecated
    public String getAuthToken() {
        return null;
    }

    public abstract String buildAuthToken(AuthRequest request);

    @Override
    @Deprecated
    public boolean isAuthInfoValid() {
        return false;
    }

    public abstract boolean checkAuthInfo(AuthRequest request);

    @Override
    @Deprecated
    public boolean isAuthorizing() {
        return false;
    }

    public abstract boolean isAuthorizingFor(AuthRequest request);

}
