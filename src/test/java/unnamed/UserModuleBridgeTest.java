package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.webkit.ValueCallback;

import com.alibaba.intl.android.container.ContainerInit;
import com.alibaba.intl.android.container.init.ContainerModules;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A web page reads the login state: "user.isLogin" answers false while nobody is signed in. */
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
        ContainerInit.init(RuntimeEnvironment.getApplication());
        // registered under "user" as the hybrid start-up task registers it
        ContainerModules.registerModules("user", UserInfoModulePlugin.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Page page = new Page(host);

        page.callBridge("ContainerModule", "user.isLogin", "{}", "u1");
        shadowOf(Looper.getMainLooper()).idle();
        String answer = page.scripts.toString();
        assertTrue(answer, answer.contains("\"u1\"") && answer.contains("\"isLogin\":false"));
    }
}
