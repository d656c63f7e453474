/*
 * Tests the gallery's save-to-cloud-drive action for chat pictures, with a signed-in member
 * session whose gateway serves cloud-disk calls. One case registers a supplier's file and opens
 * the gallery through the image route, with a NormalImageActionProvider for the buyer–supplier
 * chat. It finds the action in the long-press menu's list, clicks it and waits until the buyer's
 * disk holds the file. The other case checks the provider directly: a drive URL is supported until
 * the picture's extra data names a drive file. setUp signs in and sets the member; tearDown clears
 * both.
 */
package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.member.MemberTestSession;
import android.alibaba.support.base.activity.toolbox.ActivityGalleryBrowserExt;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import com.alibaba.hermes.im.model.NormalImageActionProvider;
import com.alibaba.openatm.model.ImTarget;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.gateway.CloudDiskApis;
import unnamed.ContextMenuDialog;

/**
 * J041 (chat images): a chat picture opened in the gallery the way the image row opens it, with the
 * chat's NormalImageActionProvider, offers "save to cloud drive" in its long-press menu; a picture
 * of a supplier's cloud disk chosen there is saved into the buyer's own disk. A picture the cloud
 * drive's preview marked as a drive file is not offered the action.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatImageSaveToDiskTest {
    private static final String SUPPLIER = "2200531";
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
    public void supplierDiskPictureIsSavedToTheBuyersDisk() throws Exception {
        CloudDiskApis disk = CloudDiskApis.registerAll(session.gateway);
        long id = disk.addFile(SUPPLIER, "sample-photo.jpg", 2048, System.currentTimeMillis());
        // The id from addFile goes into the picture URL; the name check below passes only if the
        // save resolves that id to the supplier's file.
        String url = "https://clouddisk.example/file/redirectFileUrl.htm?appkey=YOUR_APP_KEY&id=" + id + "&parentId=7";

        ActivityGalleryBrowserExt gallery = openGallery(url);
        gallery.findViewById(R.id.image_more).performClick();
        ContextMenuDialog menu = (ContextMenuDialog) ShadowDialog.getLatestDialog();
        String action = gallery.getString(R.string.alicloud_driver_preview_save_to_alicloud);
        ListView items = findList(menu.getWindow().getDecorView());
        // Stays -1 when the action is missing; if the action appears more than once, the last
        // position wins.
        int position = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (action.equals(menu.getItem(i))) {
                position = i;
            }
        }
        assertTrue("the menu offers " + action, position >= 0);
        // With a null view, performItemClick still calls the list's item-click listener for that
        // position, as a tap would.
        items.performItemClick(null, position, position);

        // Polls until the file's name appears in the buyer's disk, then checks that only one file
        // was saved there.
        waitFor(() -> disk.namesOf(session.aliId).contains("sample-photo.jpg"));
        assertEquals(1, disk.namesOf(session.aliId).size());
    }

    @Test
    public void driveFilePictureIsNotOffered() {
        NormalImageActionProvider provider = new NormalImageActionProvider(ImTarget.create(session.aliId, SUPPLIER, null));
        CacheFile file = new CacheFile();
        file.setFullImageUrl("https://clouddisk.example/file/redirectFileUrl.htm?appkey=YOUR_APP_KEY&id=5&parentId=7");
        assertTrue(provider.isActionSupported(file));
        // Extra data in this form marks the picture as opened from the drive's preview; once it is
        // set, the same URL is no longer offered the action.
        file.setExtraData("CloudDriveFileName:sample-photo.jpg");
        assertFalse(provider.isActionSupported(file));
    }

    /**
     * Starts the gallery the way the chat image row does, with one file at index 0 and one
     * provider. The shadow records the started intent instead of launching it, so the gallery is
     * built from that intent and the main looper is drained before it is returned.
     */
    private ActivityGalleryBrowserExt openGallery(String url) {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        CacheFile file = new CacheFile();
        file.setUri(url);
        file.setFullImageUrl(url);
        ArrayList<CacheFile> files = new ArrayList<>();
        files.add(file);
        ArrayList<NormalImageActionProvider> providers = new ArrayList<>();
        providers.add(new NormalImageActionProvider(ImTarget.create(session.aliId, SUPPLIER, null)));
        ImageRouteInterface.getInstance().startGalleryBrowserExtWithProviders(chat, files, providers, 0, false);
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(ActivityGalleryBrowserExt.class.getName(), started.getComponent().getClassName());
        ActivityGalleryBrowserExt gallery = Robolectric.buildActivity(ActivityGalleryBrowserExt.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    /**
     * Searches the view tree depth first and returns the first ListView found, or null when there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
