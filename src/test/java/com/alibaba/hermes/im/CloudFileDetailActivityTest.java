/*
 * Checks the cloud file detail screen, with a MemberTestSession supplying the signed-in buyer and
 * a gateway that serves disk and chat-file APIs. The page is opened either with a ready
 * CloudFileDetail in its intent, as the chat's file list does, or through the disk list's jump,
 * which leaves the page to fetch the detail itself. A page given neither must finish. The save
 * tests tap the bottom bar's button and then poll the gateway's disk until the file's name is
 * listed under the buyer.
 */
package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.layOut;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.shows;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.intl.android.routes.AccioHermesRouteProvider;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.gateway.ChatFileApis;
import stubs.gateway.CloudDiskApis;

/**
 * J047: a cloud file's detail page, opened the way the chat's file list opens it once it has the
 * file's detail, shows the file, and its bottom bar's save puts the file into the signed-in
 * buyer's own cloud disk, a file sent in a chat as well; opened by the file's ids from the disk list, it asks the gateway
 * for the detail of the file in the signed-in user's disk; a page given neither a file nor its ids
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileDetailActivityTest {
    /**
     * Signed in by setUp and closed by tearDown; its gateway holds the files and its aliId is the
     * buyer.
     */
    private MemberTestSession session;
    /**
     * The buyer's id owns the disk files the tests add and is passed as selfAliId to the pages.
     */
    private String buyer;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.signIn();
        buyer = session.aliId;
        setMember(new SignedIn(buyer));
    }

    @After
    public void tearDown() throws Exception {
        setMember(null);
        session.close();
    }

    /** The disk list of the signed-in user, opened by its route, once it shows its files. */
    private CloudFileListActivity openDiskList(String shownName) throws Exception {
        // Registers the routes so the cloudDiskFileList link resolves; a bare Activity serves only
        // as the page the jump starts from.
        AccioHermesRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://cloudDiskFileList");
        // Builds the list from the intent the route recorded, made visible so its views attach and
        // can be laid out.
        CloudFileListActivity list = Robolectric.buildActivity(CloudFileListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().visible().get();
        View root = list.getWindow().getDecorView();
        // Each poll lays the window out again, because list rows are bound only during layout, and
        // stops once the expected name shows.
        waitFor(() -> {
            layOut(root);
            return shows(root, shownName);
        });
        return list;
    }

    @Test
    public void fileOpenedByItsIdsFromTheDiskListShowsItsDetail() throws Exception {
        CloudDiskApis disk = session.gateway.api(CloudDiskApis.PERSON_LIST);
        disk.addFile(buyer, "spec-sheet.pdf", 2048, System.currentTimeMillis());
        CloudFileListActivity list = openDiskList("spec-sheet.pdf");

        // Opens the detail of the first listed file; the shadow records the intent instead of
        // starting it.
        list.jump2CloudFileDetail(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(CloudFileDetailActivity.class.getName(), open.getComponent().getClassName());
        CloudFileDetailActivity page = Robolectric.buildActivity(CloudFileDetailActivity.class, open).setup().get();
        // The page has to fetch the detail from the gateway, so the test waits for both the loaded
        // detail and its title view.
        waitFor(() -> page.mCloudFileDetail != null && page.findViewById(R.id.id_tv_title_cloud_file_detail) != null);

        TextView title = page.findViewById(R.id.id_tv_title_cloud_file_detail);
        assertEquals("spec-sheet.pdf", title.getText().toString());
        // The size must be the 2048 bytes the file was added with, which shows the detail came
        // from the gateway's disk.
        assertEquals(2048, page.mCloudFileDetail.fileInfo.nodeSize);
        assertTrue(!page.isFinishing());
    }

    @Test
    public void fileFromTheChatListShowsItsDetail() {
        // A complete detail is put in the intent, so the page needs no gateway call to show it.
        CloudFileDetail detail = new CloudFileDetail();
        detail.fileInfo = new CloudFile();
        detail.fileInfo.nodeName = "price-list.pdf";
        detail.fileInfo.nodeSize = 4096;
        detail.fileInfo.materialType = "pdf";
        detail.fileInfo.id = 71;
        detail.fileInfo.parentId = 7;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudFileDetailActivity.class);
        intent.putExtra(CloudFileDetailActivity.INTENT_EXTRA_DOCUMENT, detail);
        intent.putExtra("selfAliId", buyer);

        CloudFileDetailActivity page = Robolectric.buildActivity(CloudFileDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = page.findViewById(R.id.id_tv_title_cloud_file_detail);
        assertEquals("price-list.pdf", title.getText().toString());
        TextView subtitle = page.findViewById(R.id.id_tv_subtitle_cloud_file_detail);
        // A pdf's subtitle is expected to be the alicloud_driver_preview_online_preview_no_tip
        // string.
        assertEquals(page.getString(R.string.alicloud_driver_preview_online_preview_no_tip), subtitle.getText().toString());
    }

    @Test
    public void pageWithoutFileOrIdsCloses() {
        // The intent carries no extras at all: no detail and no ids.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudFileDetailActivity.class);
        CloudFileDetailActivity page = Robolectric.buildActivity(CloudFileDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page.isFinishing());
    }

    @Test
    public void saveFromTheBottomBarPutsTheFileIntoTheBuyersDisk() throws Exception {
        CloudDiskApis disk = session.gateway.api(CloudDiskApis.PERSON_LIST);
        // The id returned by addFile is placed in the page's detail, so the save refers to a file
        // the gateway knows, here under parent 7.
        long id = disk.addFile(buyer, "price-list.pdf", 4096, System.currentTimeMillis());
        saveFromTheBottomBar("price-list.pdf", id, 7);

        waitFor(() -> disk.namesOf(buyer).contains("price-list.pdf"));
    }

    @Test
    public void saveOfAFileSentInAChatPutsItIntoTheBuyersDisk() throws Exception {
        ChatFileApis chats = session.gateway.api(ChatFileApis.CHAT_LIST);
        // A file that seller-7 sent to the buyer in a chat; its detail is opened with parent id 1.
        long id = chats.addFile("seller-7", buyer, "quote.pdf", "file", System.currentTimeMillis());
        CloudDiskApis disk = session.gateway.api(CloudDiskApis.PERSON_LIST);
        saveFromTheBottomBar("quote.pdf", id, 1);

        waitFor(() -> disk.namesOf(buyer).contains("quote.pdf"));
        assertTrue(disk.namesOf(buyer).contains("quote.pdf"));
    }

    /** The detail page of the file (as the chat's file list opens it), its bottom bar's save tapped. */
    private void saveFromTheBottomBar(String name, long id, long parentId) {
        CloudFileDetail detail = new CloudFileDetail();
        detail.fileInfo = new CloudFile();
        detail.fileInfo.nodeName = name;
        detail.fileInfo.nodeSize = 4096;
        detail.fileInfo.materialType = "pdf";
        // Id and parentId are the only link between this hand-built detail and the gateway's
        // records.
        detail.fileInfo.id = id;
        detail.fileInfo.parentId = parentId;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudFileDetailActivity.class);
        intent.putExtra(CloudFileDetailActivity.INTENT_EXTRA_DOCUMENT, detail);
        intent.putExtra("selfAliId", buyer);
        CloudFileDetailActivity page = Robolectric.buildActivity(CloudFileDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Only taps save; callers poll the disk afterwards because the result is not awaited here.
        page.findViewById(R.id.id_bt_save_bottom_cloud_file_detail).performClick();
    }
}
