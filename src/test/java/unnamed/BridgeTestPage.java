package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.LoginSession;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.webkit.ValueCallback;

import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.alibaba.intl.android.apps.poseidon.app.boottask.HybridInitTask;
import com.taobao.login4android.Login;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The page of the container-module tests: keeps the scripts the bridge runs and waits for a callback's answer. */
class BridgeTestPage extends WVUCWebView {
    final List<String> scripts = new CopyOnWriteArrayList<>();

    BridgeTestPage(Context context) {
        super(context);
    }

    /** A page once the app's hybrid start-up task has registered the bridges. */
    static BridgeTestPage afterHybridInit() {
        new HybridInitTask().run();
        shadowOf(Looper.getMainLooper()).idle();
        return new BridgeTestPage(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * The login SDK hands the test member's new session to the member module, which fetches the account;
     * the flag turns true with the fetch's success (loginAsync's own callback, on the main looper).
     */
    static AtomicBoolean loginThroughSdk() throws Exception {
        BizMember biz = BizMember.getInstance();
        LoginReturnData data = biz.parseLoginResponse(
                biz.apiMember.emailLogin("App", MemberTestSession.EMAIL, MemberTestSession.PASSWORD, ""));
        Login.setSession(data.data);
        LoginSession login = new LoginSession();
        login.sid = Login.getSid();
        login.userId = Login.getUserId();
        login.nick = Login.getNick();
        login.email = Login.getEmail();
        AtomicBoolean fetched = new AtomicBoolean();
        biz.loginAsync(login, () -> fetched.set(true), null);
        return fetched;
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
    }

    /** The last script the bridge ran, once the main looper is idle. */
    String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return scripts.get(scripts.size() - 1);
    }

    String answer(String callbackId) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : scripts) {
                if (s.contains("\"" + callbackId + "\"")) {
                    return s;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return "";
            }
        }
        return "";
    }
}
