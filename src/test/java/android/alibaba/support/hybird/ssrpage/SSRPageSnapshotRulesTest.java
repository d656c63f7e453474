package android.alibaba.support.hybird.ssrpage;

import static org.junit.Assert.assertEquals;

import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshot;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshotStatus;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageUtil;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SSRPageSnapshotCache;

/** Server-rendered page snapshots: a stored page is valid until its version time, then expired; tracking query and hash do not change the page key. */
@RunWith(RobolectricTestRunner.class)
public class SSRPageSnapshotRulesTest {

    @Test
    public void storedSnapshotIsValidUntilItsVersionTimeAndKeyIgnoresTracking() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        SSRPageSnapshotCache cache = SSRPageSnapshotCache.getInstance();
        cache.ensureInit();
        String key = SSRPageUtil.getRealKey("https://m.example.test/page?id=7&spm=a.b.c#top");
        assertEquals("https://m.example.test/page?id=7", key);

        SSRPageIndex fresh = new SSRPageIndex(key, System.currentTimeMillis() + 60000);
        SSRPageIndex old = new SSRPageIndex(key, System.currentTimeMillis() - 1);
        assertEquals(SSRPageSnapshotStatus.HAVE_SSR_PAGE_INDEX, SSRPageUtil.getSnapshotStatus(fresh));

        cache.putSnapshot(fresh, new SSRPageSnapshot(
                Collections.singletonMap("Content-Type", Collections.singletonList("text/html")), "<p>7</p>", key));
        assertEquals(SSRPageSnapshotStatus.VALID, SSRPageUtil.getSnapshotStatus(fresh));
        assertEquals(SSRPageSnapshotStatus.EXISTING_BUT_EXPIRED, SSRPageUtil.getSnapshotStatus(old));
        assertEquals("<p>7</p>", cache.getSnapshot(old).getResponseBody());
        assertEquals(SSRPageSnapshotStatus.NONE, SSRPageUtil.getSnapshotStatus(null));
    }
}
