package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.android.sourcingbase.SourcingBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A web page reads the login state: after the app's hybrid start-up task, "user.isLogin" answers
 * false while nobody is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserModuleBridgeTest {

    @Test
    public void pageAsksWhetherTheUserIsSignedIn() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // the app's start-up task sets the container up and registers the "user" module
        BridgeTestPage page = BridgeTestPage.afterHybridInit();

        page.callBridge("ContainerModule", "user.isLogin", "{}", "u1");
        shadowOf(Looper.getMainLooper()).idle();
        String answer = page.scripts.toString();
        assertTrue(answer, answer.contains("\"u1\"") && answer.contains("\"isLogin\":false"));
    }
}
