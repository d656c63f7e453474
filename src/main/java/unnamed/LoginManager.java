/*
 * Process-wide singleton that runs the side effects of login and logout. On login it opens the
 * per-account database on a background database queue, sends a local login broadcast with the
 * account id and a container event broadcast, and notifies the registered auth listeners. On
 * logout it clears WebView cookies, broadcasts a logout event, and posts the listener notification
 * to the main thread. loadAccountDatabase sets up the account cache and login state before opening
 * the database on the calling thread.
 */
package unnamed;

import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.sourcingbase.SourcingBase;

public class LoginManager {

    public static final String LOGIN_ACTION = "enalibaba.android.intent.action.LOGIN";

    public static class InstanceHolder {
        /**
         * Created when InstanceHolder is first initialized, which the first getInstance call
         * triggers.
         */
        public static LoginManager instance = new LoginManager();
    }

    public static LoginManager getInstance() {
        return InstanceHolder.instance;
    }

    public final void openUserDatabaseAsync(final Context app) {
        TaskFactory.forJob(() -> {
            // The account is read when the job runs on the queue, not when it is scheduled.
            openUserDatabase(app, BizMember.getInstance().getAccountInfoWithSid());
            return null;
        }).fire(ExecutorHolder.getDatabaseQueue());
    }

    public final void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means nothing is notified when removal completes; flush then writes the
        // cleared cookie store to persistent storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    public void loadAccountDatabase(Context app) {
        // Any failure, including one during cache setup, is swallowed, so the database may be left
        // unopened without the caller being told.
        try {
            BizMember bizMember = BizMember.getInstance();
            bizMember.setAccountCache(new MemberAccountCache());
            bizMember.initLoginAccount();
            AccountInfo session = bizMember.getAccountInfoWithSid();
            if (session != null) {
                openUserDatabase(app, session);
            }
        } catch (Throwable ignore) {
        }
    }

    public final void openUserDatabase(Context app, AccountInfo session) {
        // Each account gets its own file named from its aliId, for example aliId 123 gives
        // db_123.db; a null session uses a shared temp file.
        String wrapperName = session != null ? String.format("db_%s.db", session.aliId) : "db_temp.db";

        EventRegistry wrapper = EventRegistry.getInstance();
        wrapper.openDatabase(app, wrapperName,
                99, InjectionRegistry.getPersonalSQLiteOpenHelperBuilder());

    }

    /**
     * 登录成功后，处理业务
     */
    public void onLoginSuccess(String email, String scene) {
        Application app = SourcingBase.getInstance().getApplicationContext();

        // The database opens asynchronously, so the broadcasts below may go out before it is
        // ready.
        openUserDatabaseAsync(app);

        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
            Intent intent = new Intent(LOGIN_ACTION);
            intent.putExtra("accountId", email);
            manager.sendBroadcast(intent);
        } catch (Throwable ignoreErr) {

        }

        Intent eventIntent = new Intent("ContainerEventCenter");
        eventIntent.putExtra("name", "App.Accio.User.LoginSuccess");
        LocalBroadcastManager.getInstance(app).sendBroadcast(eventIntent);

        AuthListenerRegistry.getInstance().onLogin(email, scene, true);



    }

    public void onLogout(AccountInfo session) {
        clearCookies();
        Application contetx = SourcingBase.getInstance().getApplicationContext();
        Intent eventIntent = new Intent("ContainerEventCenter");
        eventIntent.putExtra("name", "App.Accio.User.Logout");
        LocalBroadcastManager.getInstance(contetx).sendBroadcast(eventIntent);
        // notify auth listeners on the main thread
        if (session != null) {
            // With a null session the listeners are not told, although cookies are still cleared
            // and the logout event is still sent.
            new Handler(Looper.getMainLooper()).post(() -> AuthListenerRegistry.getInstance().onLogout(session.aliId, session.loginId));

        }
    }
}
