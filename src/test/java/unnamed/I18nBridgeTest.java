/*
 * Sends i18n module calls from a BridgeTestPage and reads the reply from the last script the page
 * recorded. Each test registers the plugin under PLUGIN_NAME and then runs ContainerInit.init.
 * After the call, each test idles the main looper so that work posted to it has run before the
 * last script is read. Reading page.scripts before idling could pick up an older script or none.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.intl.android.container.ContainerInit;
import com.alibaba.intl.android.container.init.ContainerModules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other web-container modules (J097): the page asks the i18n module for the app's date pattern. */
@RunWith(RobolectricTestRunner.class)
public class I18nBridgeTest {

    @Test
    public void pageGetsTheLocalizedDatePattern() {
        ContainerModules.registerModules(I18nPlugin.PLUGIN_NAME, I18nPlugin.class);
        ContainerInit.init(RuntimeEnvironment.getApplication());
        BridgeTestPage page = new BridgeTestPage(Robolectric.buildActivity(Activity.class).setup().get());

        page.callBridge("ContainerModule", I18nPlugin.PLUGIN_NAME + ".getBestDateTimeFormat",
                "{\"pattern\":\"yMMMd\"}", "q1");
        shadowOf(Looper.getMainLooper()).idle();
        // The last recorded script is taken as the answer to this call.
        String answer = page.scripts.get(page.scripts.size() - 1);
        // the skeleton comes back as the app language's own order of month, day and year
        assertTrue(answer, answer.contains(",true,") && !answer.contains("\"yMMMd\"")
                && answer.matches(".*\"pattern\":\"[^\"]*MMM[^\"]*\".*"));
    }

    @Test
    public void pageShowsLateYesterdayAsYesterday() {
        ContainerModules.registerModules(I18nPlugin.PLUGIN_NAME, I18nPlugin.class);
        ContainerInit.init(RuntimeEnvironment.getApplication());
        BridgeTestPage page = new BridgeTestPage(Robolectric.buildActivity(Activity.class).setup().get());

        // Half an hour before the start of today falls late on the previous day. The conversion is
        // expected to name it "Yesterday" rather than a date.
        long lateYesterday = DateUtil.startOfDay() - DateUtil.HALF_HOUR_MILLIS;
        // The time is sent as a quoted string of milliseconds, not as a JSON number.
        page.callBridge("ContainerModule", I18nPlugin.PLUGIN_NAME + ".convertTimeFormat",
                "{\"time\":\"" + lateYesterday + "\"}", "q2");
        shadowOf(Looper.getMainLooper()).idle();
        String answer = page.scripts.get(page.scripts.size() - 1);
        assertTrue(answer, answer.contains("\"locale_time\":\"Yesterday\""));
    }
}
