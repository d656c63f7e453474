/*
 * Checks the chat's translation pieces against a loopback gateway that is started and stopped
 * around each test. Agreeing in the guide dialog runs the given callback, which turns receive
 * translation on with French as the target for SELF. The test then polls the translation config
 * stub until both fields arrive, and checks them in the local manager and again in a fresh fetch
 * from the server. Input text goes through the presenter, and its viewer collects whatever is
 * shown. The test then checks that shown text and the detected source language.
 */
package com.alibaba.hermes.im.control.translate;

import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.translate.dialog.TranslateOpenGuideDialog;
import com.alibaba.hermes.im.control.translate.model.LanguageModelHelper;
import com.alibaba.hermes.im.presenter.InputTranslatePresenter;
import com.alibaba.hermes.im.presenter.InputTranslatePresenterImpl;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.biz.BizTranslation;
import com.alibaba.hermes.im.sdk.pojo.translate.LanguageTranslateConfig;
import com.alibaba.intl.android.material.dialog.DialogAction;
import com.alibaba.intl.android.material.dialog.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.GatewayServer;
import stubs.gateway.TranslationConfigApi;

/**
 * J042: the chat asks before translating received messages; agreeing to the terms and turning it
 * on stores the switch and target language for the account, locally and on the server, from where
 * the account's settings can be read back. Text typed in the chat's input is translated for sending.
 * The chat's list of languages translation supports is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateOpenGuideTest {
    /**
     * The one account whose local and server settings the guide test writes and reads back.
     */
    private static final String SELF = "2200001";
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = startGateway();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void agreeingTurnsReceiveTranslationOnForTheAccount() throws Exception {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        TranslateManager.ReceiveTranslateManager receive =
                TranslateManagerFactory.defaultManager(SELF).getReceiveTranslateManager();
        assertFalse(receive.isReceiveTranslationEnable());

        // The callback is what the dialog's positive button is expected to run. It sets both the
        // switch and the French target, so both server fields below can change.
        new TranslateOpenGuideDialog(chat).show(SELF, "en", "fr", true, () -> {
            receive.setReceiveTranslationEnable(true, true);
            receive.setReceiveTranslateConfig(LanguageModelHelper.newLanguageModel(chat, "fr"), true);
        });
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // The stub behind the LIST API holds the model that the account's settings were written
        // to.
        TranslationConfigApi server = gateway.api(TranslationConfigApi.LIST);
        // Polls up to 200 times, 20 ms apart, idling the looper each time, until the stub holds
        // switch "1" and target "fr". It does not fail by itself; the assertions below fail if the
        // data never arrives.
        for (int i = 0; i < 200 && !stored(server.model(SELF)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(receive.isReceiveTranslationEnable());
        assertEquals("fr", receive.getReceiveTranslateTargetLang().getLanguageCode());
        // Read back from the server, so this checks the full round trip and not just the local
        // copy.
        LanguageTranslateConfig config = BizTranslation.getInstance().fetchLanguageTranslateConfigList(SELF);
        assertEquals("1", config.model.receiveMsgTranslateSwitch);
        assertEquals("fr", config.model.receiveMsgLanguageTranslateTarget);
    }

    /**
     * A null model means nothing has been written yet, which counts as not stored; both fields
     * must match.
     */
    private static boolean stored(JSONObject model) {
        return model != null && "1".equals(model.getString("receiveMsgTranslateSwitch"))
                && "fr".equals(model.getString("receiveMsgLanguageTranslateTarget"));
    }

    @Test
    public void typedTextIsTranslatedForSending() throws Exception {
        List<String> shown = new CopyOnWriteArrayList<>();
        InputTranslatePresenterImpl input = new InputTranslatePresenterImpl(new InputTranslatePresenter.InputViewer() {
            public void onStartTranslate() {
            }

            public void onEndTranslate() {
            }

            public void showTranslateText(String text) {
                shown.add(text);
            }

            public String getConversationId() {
                return "c1";
            }
        });

        // Source "auto" leaves detection to the server; the last argument is the account the
        // translation is asked for.
        input.translateInputText(new SpannableStringBuilder("Привет"), "auto", "en", "2200002");
        for (int i = 0; i < 200 && shown.isEmpty(); i++) {
            Thread.sleep(20);
            // idleFor moves the main looper's clock on by 100 ms each round, so delayed posts from
            // the presenter also run; idle alone would run only tasks that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The stub's answer is expected exactly once, and the input is detected as "ru".
        assertEquals(List.of("[en] Привет"), shown);
        assertEquals("ru", input.getTranslateResult().getSourceLang());
    }

    @Test
    public void supportedLanguagesAreAnswered() throws Exception {
        // Only checks that some answer comes back, not what it contains.
        assertNotNull(BizChat.getInstance().getLanguageTranslateSupport());
    }
}
