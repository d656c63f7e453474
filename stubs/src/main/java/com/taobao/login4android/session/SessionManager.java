// Stand-in for the login SDK's SessionManager: whether a session is held (the session keeper,
// com.taobao.login4android.Login, has it).
package com.taobao.login4android.session;

import com.taobao.login4android.Login;

public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public boolean checkSessionValid() {
        return Login.checkSessionValid();
    }
}
