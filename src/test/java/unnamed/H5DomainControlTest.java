/*
 * Checks that H5DomainControl reads its pre-build connection domains from OrangeConfig. After
 * initConfig with no custom value, it returns one default domain. Once a custom config is set
 * under its name, getPreBuildConnectDomains returns the listed domains in order, without a second
 * initConfig call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.taobao.orange.OrangeConfig;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H5DomainControlTest {

    @Test
    public void preBuildDomainsComeFromOrangeConfigAndItsUpdates() {
        H5DomainControl control = new H5DomainControl();
        control.initConfig();
        assertEquals(Collections.singletonList("s.alicdn.com"), control.getPreBuildConnectDomains());

        // The value is a JSON string holding a single-quoted list, and the test expects it to be
        // read as two entries.
        OrangeConfig.getInstance().setCustomConfig("H5DomainControl",
                "{\"hybridPreBuildConnectDomain\":\"['a.test','b.test']\"}");
        assertEquals(Arrays.asList("a.test", "b.test"), control.getPreBuildConnectDomains());
    }
}
