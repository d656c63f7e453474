package unnamed;

import android.alibaba.member.authlife.AuthLifecycleListener;
import android.alibaba.member.authlife.EmailVerifyListener;
import android.alibaba.member.authlife.LoginCancelListener;
import android.alibaba.member.authlife.LoginPageOpenListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of sign-in, sign-out, sign-in page and email verification events, and the page
 * to go to after sign-in.
 */
public class AuthListenerRegistry {

    private static final AuthListenerRegistry INSTANCE = new AuthListenerRegistry();

    private final List<AuthLifecycleListener> authListeners = new CopyOnWriteArrayList<>();
    private final List<LoginCancelListener> cancelListeners = new CopyOnWriteArrayList<>();
    private final List<LoginPageOpenListener> pageOpenListeners = new CopyOnWriteArrayList<>();
    private final List<EmailVerifyListener> emailVerifyListeners = new CopyOnWriteArrayList<>();
    private volatile String targetUrl;
    /** The login page's back-out ("com.ali.user.sdk.login.CANCEL", AliUserLoginActivity) goes to
     * the cancel listeners; listened for from the first cancel listener on. */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLoginCancel();
        }
    };
    private boolean listeningForCancel;

    public static AuthListenerRegistry getInstance() {
        return INSTANCE;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void addAuthLifecycleListener(AuthLifecycleListener listener) {
        if (listener != null && !authListeners.contains(listener)) {
            authListeners.add(listener);
        }
    }

    public void removeAuthLifecycleListener(AuthLifecycleListener listener) {
        authListeners.remove(listener);
    }

    public void addLoginCancelListener(LoginCancelListener listener) {
        if (listener != null && !cancelListeners.contains(listener)) {
            cancelListeners.add(listener);
        }
        listenForCancel();
    }

    private synchronized void listenForCancel() {
        Context app = SourcingBase.getInstance().getApplicationContext();
        if (!listeningForCancel && app != null) {
            LocalBroadcastManager.getInstance(app).registerReceiver(cancelReceiver, new IntentFilter("com.ali.user.sdk.login.CANCEL"));
            listeningForCancel = true;
        }
    }

    public void removeLoginCancelListener(LoginCancelListener listener) {
        cancelListeners.remove(listener);
    }

    public void addLoginPageOpenListener(LoginPageOpenListener listener) {
        if (listener != null && !pageOpenListeners.contains(listener)) {
            pageOpenListeners.add(listener);
        }
    }

    public void removeLoginPageOpenListener(LoginPageOpenListener listener) {
        pageOpenListeners.remove(listener);
    }

    public void addEmailVerifyListener(EmailVerifyListener listener) {
        if (listener != null && !emailVerifyListeners.contains(listener)) {
            emailVerifyListeners.add(listener);
        }
    }

    public void removeEmailVerifyListener(EmailVerifyListener listener) {
        emailVerifyListeners.remove(listener);
    }

    public void onLogin(String aliId, String loginId, boolean success) {
        for (AuthLifecycleListener listener : authListeners) {
            listener.onAccountLogin(aliId, loginId, success);
        }
    }

    public void onLogout(String aliId, String loginId) {
        for (AuthLifecycleListener listener : authListeners) {
            listener.onAccountLogout(aliId, loginId);
        }
    }

    public void onPostAccountLoadFinished(boolean hasAccountLogin) {
        for (AuthLifecycleListener listener : authListeners) {
            listener.onPostAccountLoadFinished(hasAccountLogin);
        }
    }

    public void onLoginCancel() {
        for (LoginCancelListener listener : cancelListeners) {
            listener.onLoginCancel();
        }
    }

    public void onLoginPageOpen(String url) {
        for (LoginPageOpenListener listener : pageOpenListeners) {
            listener.onLoginPageOpen(url);
        }
    }

    public void onEmailVerifySuccess() {
        for (EmailVerifyListener listener : emailVerifyListeners) {
            listener.onVerifySuccess();
        }
    }

    public void onEmailVerifyFailed(String reason) {
        for (EmailVerifyListener listener : emailVerifyListeners) {
            listener.onVerifyFailed(reason);
        }
    }

    public void onEmailVerifyCanceled() {
        for (EmailVerifyListener listener : emailVerifyListeners) {
            listener.onVerifyCanceled();
        }
    }
}
