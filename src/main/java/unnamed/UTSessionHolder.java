/*
 * Shared singleton that forwards getUtsid to whatever session setSession last stored, returning an
 * empty string while none is set.
 */
package unnamed;

import com.taobao.monitor.impl.data.utsession.IUTSession;

public class UTSessionHolder implements IUTSession {

    public static final UTSessionHolder instance = new UTSessionHolder();

    public static UTSessionHolder getInstance() {
        return instance;
    }

    public IUTSession session = null;

    public void setSession(IUTSession session) {
        this.session = session;
    }

    @Override
    public String getUtsid() {
        // Reads the field once so the null check and the call use the same reference.
        IUTSession session = this.session;
        if (session == null) {
            return "";
        }

        return session.getUtsid();
    }
}
