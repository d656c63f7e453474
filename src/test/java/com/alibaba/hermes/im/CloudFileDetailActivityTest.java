package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.gateway.CloudDiskApis;
import stubs.gateway.GatewayServer;

/**
 * J047: a cloud file's detail page, opened the way the chat's file list opens it once it has the
 * file's detail, shows the file, and its bottom bar's save puts the file into the signed-in
 * buyer's own cloud disk; a page given neither a file nor its ids closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileDetailActivityTest {
    private static final String BUYER = "2200471";
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
        setMember(new SignedIn(BUYER));
    }

    @After
    public void tearDown() throws Exception {
        setMember(null);
        gateway.stop();
    }

    @Test
    public void fileFromTheChatListShowsItsDetail() {
        CloudFileDetail detail = new CloudFileDetail();
        detail.fileInfo = new CloudFile();
        detail.fileInfo.nodeName = "price-list.pdf";
        detail.fileInfo.nodeSize = 4096;
        detail.fileInfo.materialType = "pdf";
        detail.fileInfo.id = 71;
        detail.fileInfo.parentId = 7;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudFileDetailActivity.class);
        intent.putExtra(CloudFileDetailActivity.INTENT_EXTRA_DOCUMENT, detail);
        intent.putExtra("selfAliId", BUYER);

        CloudFileDetailActivity page = Robolectric.buildActivity(CloudFileDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = page.findViewById(R.id.id_tv_title_cloud_file_detail);
        assertEquals("price-list.pdf", title.getText().toString());
        TextView subtitle = page.findViewById(R.id.id_tv_subtitle_cloud_file_detail);
        assertEquals(page.getString(R.string.alicloud_driver_preview_online_preview_no_tip), subtitle.getText().toString());
    }

    @Test
    public void saveFromTheBottomBarPutsTheFileIntoTheBuyersDisk() throws Exception {
        MemberTestSession session = new MemberTestSession();
        try {
            session.signIn();
            setMember(new SignedIn(session.aliId));
            CloudDiskApis disk = CloudDiskApis.registerAll(session.gateway);
            long id = disk.addFile("2200472", "price-list.pdf", 4096, System.currentTimeMillis());
            CloudFileDetail detail = new CloudFileDetail();
            detail.fileInfo = new CloudFile();
            detail.fileInfo.nodeName = "price-list.pdf";
            detail.fileInfo.nodeSize = 4096;
            detail.fileInfo.materialType = "pdf";
            detail.fileInfo.id = id;
            detail.fileInfo.parentId = 7;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudFileDetailActivity.class);
            intent.putExtra(CloudFileDetailActivity.INTENT_EXTRA_DOCUMENT, detail);
            intent.putExtra("selfAliId", session.aliId);
            CloudFileDetailActivity page = Robolectric.buildActivity(CloudFileDetailActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            page.findViewById(R.id.id_bt_save_bottom_cloud_file_detail).performClick();

            waitFor(() -> disk.namesOf(session.aliId).contains("price-list.pdf"));
        } finally {
            session.close();
        }
    }

    @Test
    public void pageWithoutFileOrIdsCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudFileDetailActivity.class);
        CloudFileDetailActivity page = Robolectric.buildActivity(CloudFileDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page.isFinishing());
    }
}
