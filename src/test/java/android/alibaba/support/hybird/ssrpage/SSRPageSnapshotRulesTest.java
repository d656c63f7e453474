/*
 * Exercises the snapshot cache for server-rendered pages and the web view client that serves from
 * it; both tests use shared singletons. The first test derives a page key from an address with
 * tracking parts and stores one snapshot under that key. It then checks the status for page
 * indexes whose version time is ahead of or behind now. The second test applies a host-matching
 * config to the index manager and gives the page a version time one minute ahead. It stores a
 * snapshot, swaps in a white list, and checks that interceptSsrPage returns the stored body. The
 * second test restores the white list and clears the index manager in finally.
 */
package android.alibaba.support.hybird.ssrpage;

import static org.junit.Assert.assertEquals;

import android.alibaba.support.hybird.HybridWebViewClient;
import android.alibaba.support.hybird.ssrpage.base.BaseSSRPageIndexConfig;
import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.SSRPageIndexType;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshot;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshotStatus;
import android.alibaba.support.hybird.ssrpage.base.SSRPageUrlMatch;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageUtil;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.uc.webview.export.WebResourceResponse;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PageIndexManager;
import unnamed.SSRPageSnapshotCache;
import unnamed.UcWebViewConfig;

/** Server-rendered page snapshots: a stored page is valid until its version time, then expired; tracking query and hash do not change the page key; a white-listed page's valid snapshot is served to the web view. */
@RunWith(RobolectricTestRunner.class)
public class SSRPageSnapshotRulesTest {

    @Test
    public void storedSnapshotIsValidUntilItsVersionTimeAndKeyIgnoresTracking() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        SSRPageSnapshotCache cache = SSRPageSnapshotCache.getInstance();
        // The cache is initialised before any put or lookup.
        cache.ensureInit();
        // The spm parameter and the #top fragment are dropped while id=7 stays, so tracked and
        // untracked links share one key.
        String key = SSRPageUtil.getRealKey("https://m.example.test/page?id=7&spm=a.b.c#top");
        assertEquals("https://m.example.test/page?id=7", key);

        // Both indexes share the key: fresh expires one minute from now, old expired 1 ms ago.
        SSRPageIndex fresh = new SSRPageIndex(key, System.currentTimeMillis() + 60000);
        SSRPageIndex old = new SSRPageIndex(key, System.currentTimeMillis() - 1);
        // Before anything is stored, a fresh index alone gives HAVE_SSR_PAGE_INDEX.
        assertEquals(SSRPageSnapshotStatus.HAVE_SSR_PAGE_INDEX, SSRPageUtil.getSnapshotStatus(fresh));

        cache.putSnapshot(fresh, new SSRPageSnapshot(
                Collections.singletonMap("Content-Type", Collections.singletonList("text/html")), "<p>7</p>", key));
        assertEquals(SSRPageSnapshotStatus.VALID, SSRPageUtil.getSnapshotStatus(fresh));
        // The stored snapshot belongs to the key, so the old index finds it too, but its past
        // version time makes it EXISTING_BUT_EXPIRED, though its body can still be read.
        assertEquals(SSRPageSnapshotStatus.EXISTING_BUT_EXPIRED, SSRPageUtil.getSnapshotStatus(old));
        assertEquals("<p>7</p>", cache.getSnapshot(old).getResponseBody());
        // A null index gives NONE.
        assertEquals(SSRPageSnapshotStatus.NONE, SSRPageUtil.getSnapshotStatus(null));
    }

    @Test
    public void webViewServesTheValidSnapshotOfAWhiteListedPage() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        SSRPageSnapshotCache.getInstance().ensureInit();
        BaseSSRPageIndexConfig config = new BaseSSRPageIndexConfig();
        config.urlMatch = new SSRPageUrlMatch();
        // The config matches pages by host, so the target address below falls under it.
        config.urlMatch.components.host.add("m.example.test");
        config.targetUrl = "https://m.example.test/offer";
        PageIndexManager pages = PageIndexManager.getInstance();
        pages.applyConfigs(Collections.singletonList(config), SSRPageIndexType.api, "test");
        // Version "v1" with a time 60 s ahead makes the snapshot stored next count as valid.
        SSRPageIndex index = pages.updatePageIndex(pages.getPageIndex(config.targetUrl), "v1", System.currentTimeMillis() + 60000);
        SSRPageSnapshotCache.getInstance().putSnapshot(index, new SSRPageSnapshot(
                Collections.singletonMap("Content-Type", Collections.singletonList("text/html")), "<p>8</p>", config.targetUrl));
        // The previous list is kept so the finally block can restore the singleton's setting for
        // other tests.
        CopyOnWriteArrayList<String> whiteList = UcWebViewConfig.getInstance().ssrPageWhiteList;
        // The single entry is the page host's parent domain, and the page is still served.
        UcWebViewConfig.getInstance().ssrPageWhiteList = new CopyOnWriteArrayList<>(Collections.singletonList("example.test"));
        try {
            WebResourceResponse page = new HybridWebViewClient(RuntimeEnvironment.getApplication()).interceptSsrPage(config.targetUrl);
            assertEquals("<p>8</p>", new String(page.getData().readAllBytes(), "utf-8"));
        } finally {
            UcWebViewConfig.getInstance().ssrPageWhiteList = whiteList;
            // Clears the configs and indexes applied above from the shared index manager.
            pages.clear();
        }
    }
}
