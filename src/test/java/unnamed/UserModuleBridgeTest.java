package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.webkit.ValueCallback;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.app.boottask.HybridInitTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A web page reads the login state: after the app's hybrid start-up task, "user.isLogin" answers
 * false while nobody is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserModuleBridgeTest {

    static class Page extends WVUCWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    @Test
    public void pageAsksWhetherTheUserIsSignedIn() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // the app's start-up task sets the container up and registers the "user" module
        new HybridInitTask().run();
        shadowOf(Looper.getMainLooper()).idle();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Page page = new Page(host);

        page.callBridge("ContainerModule", "user.isLogin", "{}", "u1");
        shadowOf(Looper.getMainLooper()).idle();
        String answer = page.scripts.toString();
        assertTrue(answer, answer.contains("\"u1\"") && answer.contains("\"isLogin\":false"));
    }
}
