package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.jumpTo;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.showsSoon;
import static org.junit.Assert.assertTrue;

import android.alibaba.member.MemberTestSession;
import android.content.Intent;
import android.view.View;

import com.alibaba.hermes.im.ImTestAccounts.SignedIn;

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
        CloudDiskApis disk = CloudDiskApis.registerAll(session.gateway);
        disk.addFile(session.aliId, "spec-sheet.pdf", 2048, System.currentTimeMillis());

        Intent started = jumpTo("enalibaba://cloudDiskFileList", CloudFileListActivity.class);
        CloudFileListActivity page = Robolectric.buildActivity(CloudFileListActivity.class, started).setup().visible().get();

        View root = page.getWindow().getDecorView();
        assertTrue("the disk's file is listed", showsSoon(root, "spec-sheet.pdf"));
    }
}
