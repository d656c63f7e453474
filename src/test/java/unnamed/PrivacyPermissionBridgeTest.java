/*
 * Exercises the privacyPermissionManager container module from a test page on a plain Activity.
 * setUp registers the module, initialises the container and builds a new page for each test. One
 * test grants the camera through the Robolectric application shadow and asks about three
 * permission names. The other sends a method the module lacks, then a call with no list.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.alibaba.intl.android.container.ContainerInit;
import com.alibaba.intl.android.container.init.ContainerModules;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other web-container modules: the page asks which permissions the app holds; unknown calls are refused. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPermissionBridgeTest {

    private BridgeTestPage page;

    @Before
    public void setUp() {
        ContainerModules.registerModules("privacyPermissionManager", PrivacyPermissionPlugin.class);
        ContainerInit.init(RuntimeEnvironment.getApplication());
        page = new BridgeTestPage(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void pageLearnsWhichPermissionGroupsAreGranted() {
        // Only CAMERA is granted, so GPS maps to false. An unrecognised name like TELEPATHY also
        // maps to false instead of failing the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.callBridge("ContainerModule", "privacyPermissionManager.checkPermission",
                "{\"permissionList\":[\"CAMERA\",\"GPS\",\"TELEPATHY\"]}", "q1");
        String answer = page.last();
        // ",true," is the success flag in the answer's arguments. The refused calls in the next
        // test carry ",false," in the same place.
        assertTrue(answer, answer.contains("\"CAMERA\":true") && answer.contains("\"GPS\":false")
                && answer.contains("\"TELEPATHY\":false") && answer.contains(",true,"));
    }

    @Test
    public void unknownModuleMethodAndEmptyListAreRefused() {
        page.callBridge("ContainerModule", "privacyPermissionManager.grantAll", "{}", "q2");
        String unknown = page.last();
        // A method the module does not have is still answered under its callback id q2, with the
        // flag false.
        assertTrue(unknown, unknown.contains("\"q2\"") && unknown.contains(",false,"));

        // Empty params have no permissionList, and the module answers that case with its own
        // message.
        page.callBridge("ContainerModule", "privacyPermissionManager.checkPermission", "{}", "q3");
        String empty = page.last();
        assertTrue(empty, empty.contains("not permissions in params") && empty.contains(",false,"));
    }
}
