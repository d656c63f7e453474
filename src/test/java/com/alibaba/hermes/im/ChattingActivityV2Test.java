/*
 * Drives the chat screen under Robolectric against a gateway started for each test, with the buyer
 * set as the signed-in member and both accounts logged into the IM engine. Each test opens
 * ChattingActivityV2 from a deep link that jumpTo turns into an intent, then works the real views:
 * input bar, send button, plus panel, media sheet and message menu. Delivery is checked by a push
 * listener on the supplier's engine, and on-screen results by polling the window with showsSoon.
 * Picker and chooser results are handed back through the shadow activity, so no other activity
 * ever runs.
 */
package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.createConversation;
import static com.alibaba.hermes.im.ImTestAccounts.jumpTo;
import static com.alibaba.hermes.im.ImTestAccounts.login;
import static com.alibaba.hermes.im.ImTestAccounts.sendText;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.showsSoon;
import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import android.app.Activity;
import android.graphics.Bitmap;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.hermes.HermesModule;
import com.alibaba.hermes.im.fragment.ChattingFragmentV2;
import com.alibaba.hermes.im.fragment.MediaSelectBottomFragment;
import com.alibaba.hermes.im.model.impl.VideoChattingItem;
import com.alibaba.hermes.im.ui.filechooser.FileChooserActivity;
import com.alibaba.hermes.im.control.translate.model.ChatMessageMenuItem;
import com.alibaba.hermes.im.view.ChatMessageMenuDialog;
import com.alibaba.hermes.im.view.SizeChangeListenerView;
import com.alibaba.im.common.model.media.FileChooserItem;
import com.alibaba.im.common.ImEngine;
import com.alibaba.intl.android.material.dialog.DialogAction;
import com.alibaba.intl.android.material.dialog.MaterialDialog;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.openim.model.AtmImageMessageElement;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.GatewayServer;

/**
 * J041: the im_chatting route opens the chat with a supplier; text typed into the input bar and
 * sent with the send button reaches the supplier; so does a text sent in the chat opened by its link
 * (atmTalking), which finds the conversation itself. J050: the plus panel's album entry opens the media sheet, whose
 * album choice opens the image picker, and the picture (or video, which also shows in the chat) picked there reaches
 * the supplier; its file entry opens the file chooser, and the file picked there is sent to the supplier as a file card
 * naming it. J042: agreeing to the chat's guide to translate received messages shows the supplier's message translated;
 * so does the Translate of the menu a long press on the received text opens, after which the chat offers, in a system
 * row, to translate received messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityV2Test {
    /**
     * Ali ids of the two accounts; the buyer's chat screen is the one opened, and the supplier's
     * engine is where sent messages are observed.
     */
    private static final String BUYER = "2200041";
    private static final String SUPPLIER = "2200042";
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own; its host is the prefix
     * that uploaded media addresses are checked against.
     */
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // The gateway is started before the member is set, and tearDown undoes the two steps in
        // reverse order.
        gateway = startGateway();
        setMember(new SignedIn(BUYER));
    }

    @After
    public void tearDown() throws Exception {
        // Clears the signed-in member before the gateway stops, so the next test starts with
        // neither in place.
        setMember(null);
        gateway.stop();
    }

    @Test
    public void routeOpensChatAndTextReachesSupplier() throws Exception {
        // Every test repeats the module start-up on the Robolectric application before any login,
        // since setUp does not do it.
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        // A CopyOnWriteArrayList lets the push listener add messages while waitFor streams over
        // the list, without a ConcurrentModificationException.
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        // Every message pushed to the supplier lands in received, which is how delivery is checked
        // rather than by reading the buyer's screen.
        ImEngine.withAliId(SUPPLIER).getLoginService().registerMessagePushListener(received::add);
        // The conversation id returned here is URI-encoded before it goes into the link's query
        // string, because it is passed as a parameter value.
        String cid = createConversation(BUYER, SUPPLIER);

        Intent started = jumpTo("enalibaba://im_chatting?selfAliId=" + BUYER
                + "&targetAliId=" + SUPPLIER + "&conversationId=" + android.net.Uri.encode(cid), ChattingActivityV2.class);
        ChattingActivityV2 page = Robolectric.buildActivity(ChattingActivityV2.class, started).setup().get();
        // Runs the tasks that setup posted to the main looper, so the input bar and send button
        // are in place before they are used.
        shadowOf(Looper.getMainLooper()).idle();

        EditText input = page.findViewById(R.id.id_edit_view_input);
        input.setText("hello supplier");
        page.findViewById(R.id.id_messenge_send).performClick();
        // Polls until the supplier has a message whose content is exactly the typed text; a send
        // that never arrives makes waitFor fail.
        waitFor(() -> received.stream().anyMatch(m -> "hello supplier".equals(m.getMessageElement().content())));
    }

    @Test
    public void chatLinkOpensChatAndTextReachesSupplier() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getLoginService().registerMessagePushListener(received::add);

        // The atmTalking link carries only the two ids and no conversationId, so the screen has to
        // find the conversation itself.
        Intent started = jumpTo("enalibaba://atmTalking?targetAliId=" + SUPPLIER + "&selfAliId=" + BUYER, ChattingActivityV2.class);
        ChattingActivityV2 page = Robolectric.buildActivity(ChattingActivityV2.class, started).setup().get();
        // The test waits for the input view instead of idling once, because it may appear only
        // after the conversation has been looked up.
        waitFor(() -> page.findViewById(R.id.id_edit_view_input) != null);
        ((EditText) page.findViewById(R.id.id_edit_view_input)).setText("hello by link");
        page.findViewById(R.id.id_messenge_send).performClick();
        waitFor(() -> received.stream().anyMatch(m -> "hello by link".equals(m.getMessageElement().content())));
    }

    @Test
    public void chatLinkWithNonNumericMessageTimeOpensChat() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getLoginService().registerMessagePushListener(received::add);

        // msgTime is deliberately not a number; the test only requires that the chat still opens
        // and sends, so parsing it must not break the screen.
        Intent started = jumpTo("enalibaba://atmTalking?targetAliId=" + SUPPLIER + "&selfAliId=" + BUYER
                + "&msgTime=undefined", ChattingActivityV2.class);
        ChattingActivityV2 page = Robolectric.buildActivity(ChattingActivityV2.class, started).setup().get();
        waitFor(() -> page.findViewById(R.id.id_edit_view_input) != null);
        ((EditText) page.findViewById(R.id.id_edit_view_input)).setText("hello despite the time");
        page.findViewById(R.id.id_messenge_send).performClick();
        waitFor(() -> received.stream().anyMatch(m -> "hello despite the time".equals(m.getMessageElement().content())));
    }

    @Test
    public void orderTextOfAProductChatsExtraMessageReachesSupplier() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getLoginService().registerMessagePushListener(received::add);
        String cid = createConversation(BUYER, SUPPLIER);
        // The order payload sent through _ext_msg: customInfoType "1" with an orderId and a
        // content, and the content is what the supplier is expected to receive.
        String order = "{\"customInfoType\":\"1\",\"customOrderInfo\":{\"orderId\":\"9001\",\"content\":\"about my order\"}}";

        // Nothing is typed or clicked: setup alone, with autoSendCard=true and a product id, must
        // make the screen send the order text.
        Robolectric.buildActivity(ChattingActivityV2.class, jumpTo("enalibaba://im_chatting?selfAliId=" + BUYER
                + "&targetAliId=" + SUPPLIER + "&conversationId=" + android.net.Uri.encode(cid) + "&_product_id=42"
                + "&autoSendCard=true&_ext_msg=" + android.net.Uri.encode(order), ChattingActivityV2.class)).setup();
        waitFor(() -> received.stream().anyMatch(m -> "about my order".equals(m.getMessageElement().content())));
    }

    @Test
    public void plusPanelAlbumImageIsSentToSupplier() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getLoginService().registerMessagePushListener(received::add);
        String cid = createConversation(BUYER, SUPPLIER);
        ChattingActivityV2 page = Robolectric.buildActivity(ChattingActivityV2.class, jumpTo("enalibaba://im_chatting?selfAliId=" + BUYER
                + "&targetAliId=" + SUPPLIER + "&conversationId=" + android.net.Uri.encode(cid), ChattingActivityV2.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Opens the input panel and then its album entry; idle lets the bottom sheet's fragment
        // commit so it can be found by its tag.
        page.findViewById(R.id.id_card_view_input).performClick();
        page.findViewById(R.id.id_input_panel_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast and getView assume the sheet was added under the tag "MediaSelectBottomDialog";
        // if it is missing, this line throws.
        MediaSelectBottomFragment sheet = (MediaSelectBottomFragment) page.getSupportFragmentManager().findFragmentByTag("MediaSelectBottomDialog");
        sheet.getView().findViewById(R.id.id_from_local_album).performClick();
        // Choosing the local album starts the picker for a result; the shadow records that intent
        // instead of launching the picker.
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // A real 40x30 PNG is written into the app's files directory, so the send has an actual
        // image file to upload.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the recorded request with RESULT_OK and the file path under _name_image_picked;
        // reusing the same intent keeps the request code matched.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("_name_image_picked", new ArrayList<>(Collections.singletonList(image.getPath()))));
        // Only the first received message is checked, so this relies on nothing else reaching the
        // supplier before the image.
        waitFor(() -> !received.isEmpty());
        // the picked picture goes to the supplier as the buyer's image, at its uploaded address
        assertEquals(BUYER, received.get(0).getAuthor().getAliId());
        assertEquals(ImMessageElement.MessageType._TYPE_IMAGE, received.get(0).getMessageElement().getType());
        // The image address must sit under the gateway's /files/ path, which shows the file was
        // uploaded before the message was sent.
        assertTrue(((AtmImageMessageElement) received.get(0).getMessageElement()).getImageUrl().startsWith("http://" + gateway.getHost() + "/files/"));
    }

    @Test
    public void plusPanelAlbumVideoIsSentToSupplierAndShown() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getLoginService().registerMessagePushListener(received::add);
        String cid = createConversation(BUYER, SUPPLIER);
        ChattingActivityV2 page = Robolectric.buildActivity(ChattingActivityV2.class, jumpTo("enalibaba://im_chatting?selfAliId=" + BUYER
                + "&targetAliId=" + SUPPLIER + "&conversationId=" + android.net.Uri.encode(cid), ChattingActivityV2.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        page.findViewById(R.id.id_card_view_input).performClick();
        page.findViewById(R.id.id_input_panel_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaSelectBottomFragment sheet = (MediaSelectBottomFragment) page.getSupportFragmentManager().findFragmentByTag("MediaSelectBottomDialog");
        sheet.getView().findViewById(R.id.id_from_local_album).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        // The .mp4 holds only a short text, yet it goes through the same picker extra and the
        // assertions below expect a video message.
        Files.write(video.toPath(), "sample video".getBytes(StandardCharsets.UTF_8));
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("_name_image_picked", new ArrayList<>(Collections.singletonList(video.getPath()))));
        waitFor(() -> !received.isEmpty());
        // the picked video goes to the supplier as the buyer's video, at its uploaded address, and shows in the chat
        assertEquals(BUYER, received.get(0).getAuthor().getAliId());
        assertEquals(ImMessageElement.MessageType._TYPE_VIDEO, received.get(0).getMessageElement().getType());
        // For a video, the element's content rather than an image URL carries the uploaded address
        // under the gateway's /files/ path.
        assertTrue(received.get(0).getMessageElement().content().startsWith("http://" + gateway.getHost() + "/files/"));
        // Takes the first ChattingFragmentV2 among the activity's fragments; get() throws if the
        // screen has none.
        ChattingFragmentV2 chat = (ChattingFragmentV2) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChattingFragmentV2).findFirst().get();
        // Polls the chat adapter's data until a VideoChattingItem appears, which is the sent video
        // shown on the buyer's side.
        waitFor(() -> chat.getAdapter().getDataList().stream().anyMatch(item -> item instanceof VideoChattingItem));
    }

    @Test
    public void plusPanelFileIsSentToSupplier() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getLoginService().registerMessagePushListener(received::add);
        String cid = createConversation(BUYER, SUPPLIER);
        ChattingActivityV2 page = Robolectric.buildActivity(ChattingActivityV2.class, jumpTo("enalibaba://im_chatting?selfAliId=" + BUYER
                + "&targetAliId=" + SUPPLIER + "&conversationId=" + android.net.Uri.encode(cid), ChattingActivityV2.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        page.findViewById(R.id.id_card_view_input).performClick();
        page.findViewById(R.id.id_input_panel_file).performClick();
        // The file entry starts an activity for a result, and the assertion pins it to
        // FileChooserActivity.
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "quote.pdf");
        Files.write(file.toPath(), "price list".getBytes(StandardCharsets.UTF_8));
        // The chosen file goes back as a parcelable list under REQUEST_NAME_LOCAL_FILE_CARD,
        // holding one FileChooserItem built from the written file.
        ArrayList<FileChooserItem> picked = new ArrayList<>(Collections.singletonList(FileChooserItem.of(file)));
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("REQUEST_NAME_LOCAL_FILE_CARD", picked));
        waitFor(() -> !received.isEmpty());
        // the uploaded file goes to the supplier as the buyer's file card, naming the file
        assertEquals(BUYER, received.get(0).getAuthor().getAliId());
        // A file goes out as a card: its content holds "/card?type=12", and the name is read from
        // the message's original data under params.
        assertTrue(received.get(0).getMessageElement().content().contains("/card?type=12"));
        assertEquals("quote.pdf", ((Map<?, ?>) PaasMessageUtils.getOriginalData(received.get(0)).get("params")).get("name"));
    }

    @Test
    public void receivedSupplierTextIsTranslatedInChat() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        String cid = createConversation(BUYER, SUPPLIER);
        // The supplier's text is sent before the screen opens, so the chat must load it as an
        // existing received message.
        sendText(SUPPLIER, BUYER, cid, "你好，有现货");
        ChattingActivityV2 page = Robolectric.buildActivity(ChattingActivityV2.class, jumpTo("enalibaba://im_chatting?selfAliId=" + BUYER
                + "&targetAliId=" + SUPPLIER + "&conversationId=" + android.net.Uri.encode(cid), ChattingActivityV2.class)).setup().get();
        assertTrue(showsSoon(page.getWindow().getDecorView(), "你好，有现货"));

        ChattingFragmentV2 chat = (ChattingFragmentV2) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChattingFragmentV2).findFirst().get();
        // The fragment's guide hook is called directly with source zh and target en, not waited
        // for; idle then lets its dialog show.
        chat.onOpenReceiveAutoTranslateTip("zh", "en");
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The translated form that is expected is the original text prefixed with "[en] ".
        assertTrue(showsSoon(page.getWindow().getDecorView(), "[en] 你好，有现货"));
    }

    @Test
    public void longPressedReceivedTextIsTranslatedFromItsMenu() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        String cid = createConversation(BUYER, SUPPLIER);
        sendText(SUPPLIER, BUYER, cid, "你好，有现货吗");
        ChattingActivityV2 page = Robolectric.buildActivity(ChattingActivityV2.class, jumpTo("enalibaba://im_chatting?selfAliId=" + BUYER
                + "&targetAliId=" + SUPPLIER + "&conversationId=" + android.net.Uri.encode(cid), ChattingActivityV2.class)).setup().get();
        View root = page.getWindow().getDecorView();
        assertTrue(showsSoon(root, "你好，有现货吗"));

        // Finds the TextView that shows the received text, then climbs its parents to the
        // enclosing SizeChangeListenerView, the row that takes the long press.
        View row = find(root, v -> v instanceof TextView && "你好，有现货吗".contentEquals(((TextView) v).getText()));
        // The climb assumes such an ancestor exists; otherwise it runs past the root.
        while (!(row instanceof SizeChangeListenerView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // The long press must leave the message menu as the latest dialog, or the cast fails.
        ChatMessageMenuDialog menu = (ChatMessageMenuDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) find(menu.getWindow().getDecorView(), v -> v instanceof ListView);
        String translate = page.getString(ChatMessageMenuItem.TRANSLATE.titleRes);
        // Clicks the menu entry whose title equals the Translate string; each row is compared
        // through menu.getItem, not through the list's own views.
        for (int i = 0; i < list.getCount(); i++) {
            if (translate.equals(menu.getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        assertTrue(showsSoon(root, "[en] 你好，有现货吗"));
        // After translating from the menu, the chat also has to show the system row that offers
        // translation of received messages.
        assertTrue(showsSoon(root, page.getString(R.string.im_translate_open_guide_tips_msg)));
    }

    @Test
    public void openingTheKeyboardScrollsTheChatToItsLastMessage() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        String cid = createConversation(BUYER, SUPPLIER);
        // Fifteen received lines make the chat long enough that the top and the last message do
        // not show together.
        for (int i = 0; i < 15; i++) {
            sendText(SUPPLIER, BUYER, cid, "line " + i);
        }
        ChattingActivityV2 page = Robolectric.buildActivity(ChattingActivityV2.class, jumpTo("enalibaba://im_chatting?selfAliId=" + BUYER
                + "&targetAliId=" + SUPPLIER + "&conversationId=" + android.net.Uri.encode(cid), ChattingActivityV2.class)).setup().get();
        View root = page.getWindow().getDecorView();
        assertTrue(showsSoon(root, "line 14"));
        RecyclerView list = page.findViewById(R.id.id_list_view_fragment_hermes_chatting);
        int width = page.getResources().getDisplayMetrics().widthPixels;
        int height = page.getResources().getDisplayMetrics().heightPixels;
        // Scrolls to the top and lays out at full screen height first, so the later shrink starts
        // away from the last message.
        list.scrollToPosition(0);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // the keyboard takes the lower third of the screen
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height * 2 / 3, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height * 2 / 3);
        // The shrink must bring the list down to its last item, which is position itemCount - 1,
        // e.g. 14 if only the fifteen lines were present.
        assertEquals(list.getAdapter().getItemCount() - 1, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }

    /**
     * A depth-first search that checks a view before its children and returns the first match in
     * child order, or null if nothing matches.
     */
    private static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // The instanceof test inside the loop condition means a plain view simply has no children
        // to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
