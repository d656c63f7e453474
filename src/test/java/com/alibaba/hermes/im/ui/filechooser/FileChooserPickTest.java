package com.alibaba.hermes.im.ui.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.model.media.FileChooserItem;
import com.alibaba.intl.android.routes.AccioHermesMediaRouteProvider;
import com.alibaba.intl.core.compat.EnvironmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * J050: "enalibaba://FileChooser" opens the file chooser, which hands over to the system's
 * document explorer; the document picked there comes back to the chat as a local file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserPickTest {

    @Test
    public void documentPickedInTheSystemExplorerIsReturnedAsALocalFile() throws Exception {
        // There is no @Before, so each test repeats this global context and file-provider setup
        // before any routing starts.
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        EnvironmentCompat.init(RuntimeEnvironment.getApplication(), true, "test.file.provider");
        File document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "quote.pdf");
        // The content "price list" is what the last assertion reads back from the returned path,
        // so the test shows that the returned file holds the picked bytes and not only a matching
        // name.
        try (FileOutputStream out = new FileOutputStream(document)) {
            out.write("price list".getBytes(StandardCharsets.UTF_8));
        }
        // The media routes are registered on the shared RouteConfig before jumpPage, so the link
        // has a target; the assertion below checks that it lands on FileChooserActivity.
        AccioHermesMediaRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        // A plain Activity serves as the launching screen; Robolectric records the started intent
        // instead of launching it, so the test fetches it with getNextStartedActivity.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

        RouteConfig.getInstance().getRouter().jumpPage(chat, "enalibaba://FileChooser?maxCount=3");
        Intent route = shadowOf(chat).getNextStartedActivity();
        assertEquals(FileChooserActivity.class.getName(), route.getComponent().getClassName());
        // Building from the recorded intent and calling setup() takes the chooser through its
        // start-up callbacks, and the picker request checked next is recorded during them.
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, route).setup().get();

        // The recorded request keeps its intent, and receiveResult matches on it to deliver the
        // fake result to the chooser's onActivityResult.
        ShadowActivity.IntentForResult explorer = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, explorer.intent.getAction());
        // A single pick comes back as the result intent's data Uri.
        shadowOf(chooser).receiveResult(explorer.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(document)));
        // The loop sleeps as well as draining the main looper, so it also allows for work done off
        // the main thread. It gives up after 200 rounds of 20 ms, about 4 s, and the assertTrue
        // below then fails if the chooser never finished.
        for (int i = 0; i < 200 && !chooser.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The picked files come back as a parcelable list under "REQUEST_NAME_LOCAL_FILE_CARD"; if
        // that extra is missing the list is null and size() throws.
        ArrayList<FileChooserItem> picked = shadowOf(chooser).getResultIntent()
                .getParcelableArrayListExtra("REQUEST_NAME_LOCAL_FILE_CARD");
        assertEquals(1, picked.size());
        assertEquals("quote.pdf", picked.get(0).getName());
        assertEquals("price list", new String(Files.readAllBytes(new File(picked.get(0).getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void twoDocumentsWithTheSameNameAreBothReturned() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        EnvironmentCompat.init(RuntimeEnvironment.getApplication(), true, "test.file.provider");
        // Both files are named quote.pdf but sit in different folders, and each holds its folder
        // name as content, so the last two assertions can tell the returned files apart and show
        // that neither overwrote the other.
        File first = new File(RuntimeEnvironment.getApplication().getFilesDir(), "spring/quote.pdf");
        File second = new File(RuntimeEnvironment.getApplication().getFilesDir(), "autumn/quote.pdf");
        for (File document : new File[]{first, second}) {
            // The subfolders do not exist in a fresh files directory, so they must be created
            // before writing.
            document.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(document)) {
                out.write(document.getParentFile().getName().getBytes(StandardCharsets.UTF_8));
            }
        }
        AccioHermesMediaRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

        RouteConfig.getInstance().getRouter().jumpPage(chat, "enalibaba://FileChooser?maxCount=3");
        Intent route = shadowOf(chat).getNextStartedActivity();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, route).setup().get();

        ShadowActivity.IntentForResult explorer = shadowOf(chooser).getNextStartedActivityForResult();
        // Several picks come back in ClipData rather than in the data Uri; newRawUri holds the
        // first and addItem appends the second.
        ClipData picks = ClipData.newRawUri("documents", Uri.fromFile(first));
        picks.addItem(new ClipData.Item(Uri.fromFile(second)));
        Intent result = new Intent();
        result.setClipData(picks);
        shadowOf(chooser).receiveResult(explorer.intent, Activity.RESULT_OK, result);
        for (int i = 0; i < 200 && !chooser.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(chooser.isFinishing());
        ArrayList<FileChooserItem> picked = shadowOf(chooser).getResultIntent()
                .getParcelableArrayListExtra("REQUEST_NAME_LOCAL_FILE_CARD");
        // The two results are expected in pick order: "spring" first, then "autumn".
        assertEquals(2, picked.size());
        assertEquals("quote.pdf", picked.get(0).getName());
        assertEquals("quote.pdf", picked.get(1).getName());
        assertEquals("spring", new String(Files.readAllBytes(new File(picked.get(0).getPath()).toPath()), StandardCharsets.UTF_8));
        assertEquals("autumn", new String(Files.readAllBytes(new File(picked.get(1).getPath()).toPath()), StandardCharsets.UTF_8));
    }
}
