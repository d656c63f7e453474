package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.webkit.ValueCallback;

import com.alibaba.intl.android.container.ContainerInit;
import com.alibaba.intl.android.container.init.ContainerModules;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other web-container modules: the page asks which permissions the app holds; unknown calls are refused. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPermissionBridgeTest {

    static class Page extends WVUCWebView {
        final List<String> scripts = new ArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }

        String last() {
            shadowOf(Looper.getMainLooper()).idle();
            return scripts.get(scripts.size() - 1);
        }
    }

    private Page page;

    @Before
    public void setUp() {
        ContainerModules.registerModules("privacyPermissionManager", PrivacyPermissionPlugin.class);
        ContainerInit.init(RuntimeEnvironment.getApplication());
        page = new Page(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void pageLearnsWhichPermissionGroupsAreGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.callBridge("ContainerModule", "privacyPermissionManager.checkPermission",
                "{\"permissionList\":[\"CAMERA\",\"GPS\",\"TELEPATHY\"]}", "q1");
        String answer = page.last();
        assertTrue(answer, answer.contains("\"CAMERA\":true") && answer.contains("\"GPS\":false")
                && answer.contains("\"TELEPATHY\":false") && answer.contains(",true,"));
    }

    @Test
    public void unknownModuleMethodAndEmptyListAreRefused() {
        page.callBridge("ContainerModule", "privacyPermissionManager.grantAll", "{}", "q2");
        String unknown = page.last();
        assertTrue(unknown, unknown.contains("\"q2\"") && unknown.contains(",false,"));

        page.callBridge("ContainerModule", "privacyPermissionManager.checkPermission", "{}", "q3");
        String empty = page.last();
        assertTrue(empty, empty.contains("not permissions in params") && empty.contains(",false,"));
    }
}
