/*
 * Checks the cloud disk list screen opened from its route for a signed-in member, using a disk-API
 * handle on the session's gateway to add files before the page opens. One test expects the added
 * file to be listed; the other scrolls far past the first page and expects the next page to be
 * appended exactly once.
 */
package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.jumpTo;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.showsSoon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.gateway.CloudDiskApis;

/**
 * J046: the cloudDiskFileList route opens the signed-in user's cloud disk and lists its files.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileListActivityTest {
    /**
     * Signed in by setUp and closed by tearDown; its aliId owns the files and its gateway serves
     * the disk.
     */
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.signIn();
        setMember(new SignedIn(session.aliId));
    }

    @After
    public void tearDown() throws Exception {
        setMember(null);
        session.close();
    }

    @Test
    public void routeListsTheDiskFiles() throws Exception {
        // registerAll puts the disk APIs on the session's gateway and returns the handle used to
        // add files.
        CloudDiskApis disk = CloudDiskApis.registerAll(session.gateway);
        disk.addFile(session.aliId, "spec-sheet.pdf", 2048, System.currentTimeMillis());

        Intent started = jumpTo("enalibaba://cloudDiskFileList", CloudFileListActivity.class);
        CloudFileListActivity page = Robolectric.buildActivity(CloudFileListActivity.class, started).setup().visible().get();

        View root = page.getWindow().getDecorView();
        assertTrue("the disk's file is listed", showsSoon(root, "spec-sheet.pdf"));
    }

    @Test
    public void scrollingOnWhileTheNextPageLoadsAsksForItOnce() throws Exception {
        CloudDiskApis disk = CloudDiskApis.registerAll(session.gateway);
        // Forty-five files with times falling by one second each, so file-0 is newest; file-44,
        // for example, gets 1_700_000_000_000 - 44_000.
        for (int i = 0; i < 45; i++) {
            disk.addFile(session.aliId, "file-" + i + ".pdf", 2048, 1_700_000_000_000L - i * 1000L);
        }
        Intent started = jumpTo("enalibaba://cloudDiskFileList", CloudFileListActivity.class);
        CloudFileListActivity page = Robolectric.buildActivity(CloudFileListActivity.class, started).setup().visible().get();
        assertTrue(showsSoon(page.getWindow().getDecorView(), "file-0.pdf"));

        RecyclerView list = page.findViewById(R.id.id_recycler_in_cloud_file_list);
        // Four hundred scrolls of 10 pixels each, 4000 pixels in all, keep asking for more while
        // the next page is still loading.
        for (int i = 0; i < 400; i++) {
            list.scrollBy(0, 10);
        }
        // Idles for up to 200 rounds of 25 ms, about five seconds, until at least 40 items are
        // present.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A further wait and idle give any second, duplicate request time to land before the count
        // is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly 40 of the 45 files must show; a higher count would mean the next page was
        // requested and appended more than once.
        assertEquals(40, list.getAdapter().getItemCount());
    }
}
