/*
 * Pins down the web container's URL rules through DomainWhiteListManager and UrlTransformChain.
 * Each white-list test builds a manager on the application context, and a list saved by one
 * manager is expected in the next one. The cases fix how hosts match, how a mapped domain falls
 * back to DEFAULT_DOMAIN, and how a transform chain picks its answer and rewrites web URLs but not
 * custom-scheme links.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.nirvana.core.bus.route.transform.IUrlTransform;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web container's URL rules: host white list, domain mapping and URL rewriting. */
@RunWith(RobolectricTestRunner.class)
public class WebUrlRulesTest {

    private DomainWhiteListManager newManager() {
        DomainWhiteListManager manager = new DomainWhiteListManager();
        manager.setContext(RuntimeEnvironment.getApplication());
        return manager;
    }

    @Test
    public void whiteListAdmitsListedHostsAndTheirSubdomainsOnly() {
        DomainWhiteListManager manager = newManager();
        assertTrue(manager.isUrlAllowed("https://m.marketplace.example/item?id=1"));
        assertTrue(manager.isUrlAllowed("//shop.example/cart"));
        assertTrue(manager.isUrlAllowed("file:///android_asset/www/index.html"));
        // The name only ends with a listed host, with no dot before it, so it must not count as a
        // subdomain.
        assertFalse(manager.isUrlAllowed("https://badmarketplace.example/"));
        // The host itself is allowed (see the next test), so here the user-info part alone gets
        // the URL refused.
        assertFalse(manager.isUrlAllowed("https://user@marketplace.example/"));
        assertFalse(manager.isUrlAllowed("javascript:alert(1)"));
        assertFalse(manager.isUrlAllowed(""));
    }

    @Test
    public void savedWhiteListIsReadBackByTheNextManager() {
        // Saved through one manager and then dropped. The fresh manager below must still admit
        // this host and its subdomains, and the built-in hosts must stay allowed alongside it.
        newManager().setWhiteList(Collections.singleton("partner.example"));
        DomainWhiteListManager next = newManager();
        assertTrue(next.isUrlAllowed("https://pay.partner.example/checkout"));
        assertTrue(next.isUrlAllowed("https://marketplace.example/"));
        assertFalse(next.isUrlAllowed("https://other.example/"));
    }

    @Test
    public void mappedDomainFallsBackToTheDefault() {
        DomainWhiteListManager manager = newManager();
        assertNull(manager.getMappedDomain("https://shop.example/"));
        // Once a host is on the mapping list, any URL on it maps to DEFAULT_DOMAIN. Hosts off the
        // list keep giving null.
        manager.setDomainMapping(Arrays.asList("legacy.example"));
        assertEquals(DomainWhiteListManager.DEFAULT_DOMAIN, manager.getMappedDomain("https://legacy.example/a"));
        assertNull(manager.getMappedDomain("https://shop.example/"));
    }

    @Test
    public void firstTransformThatAnswersRewritesWebUrlsOnly() {
        UrlTransformChain chain = new UrlTransformChain();
        IUrlTransform none = (url, uri) -> null;
        IUrlTransform toRoute = (url, uri) -> "enalibaba://page?path=" + Uri.parse(url).getPath();
        IUrlTransform never = (url, uri) -> "never";
        chain.addTransform(none);
        chain.addTransform(never);
        // Added last but flagged true, so it must be asked before never; that is the only way its
        // answer can win. The null from none does not end the search.
        chain.addTransform(toRoute, true);
        assertEquals("enalibaba://page?path=/detail", chain.transformWebUrl("https://shop.example/detail"));
        // Gives null for a custom-scheme link even though never would answer any input, so the
        // chain does not run on non-web URLs; mailto is refused too.
        assertNull(chain.transformWebUrl("enalibaba://home"));
        assertFalse(chain.canTransform("mailto:a@b.example"));
    }
}
