/*
 * Drives the change-language flow against a GatewayServer on a free local port that answers the
 * supported-languages call with two entries. The route opens ActivityChangeLanguage, and the test
 * waits for its list to fill. It then clicks a language other than the current one and checks that
 * the choice is saved, that MainActivity is started and that the screen finishes. The app language
 * is read before and restored in finally, because it is kept process-wide.
 */
package com.galnetra.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.widget.ListView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.i18n.language.LanguageEnum;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.galnetra.android.app.R;
import com.galnetra.android.routes.AccioMainRouteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import stubs.gateway.GatewayServer;
import stubs.gateway.SupportLanguagesApi;

/** J008: "change_language" lists the languages the gateway offers; choosing another one saves it as the app language and restarts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ActivityChangeLanguageTest {

    /**
     * In PAUSED mode, posted main-looper work runs only when the test idles the looper, so each
     * wait below idles explicitly.
     */
    @Test
    public void routeListsLanguagesAndChoiceSwitchesAppLanguage() throws Exception {
        // an app started earlier in this JVM left its language filter on the process-wide table; a fresh process has none
        LanguageEnum.getInstance().setFilter(null);
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the server take any free port, and getHost then gives the address MtopClient
        // is pointed at.
        GatewayServer gateway = GatewayServer.withAllApis().start(0);
        LanguageSetModel before = LanguageInterface.getInstance().getAppLanguageSetting();
        try {
            MtopRuntime runtime = new MtopRuntime();
            runtime.onlineDomain = gateway.getHost();
            MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
            SupportLanguagesApi languages = gateway.api(SupportLanguagesApi.NAME);
            // Added in this order, so the list shows English at 0 and zh-Hans at 1.
            languages.addLanguage("en", "English");
            languages.addLanguage("zh-Hans", "简体中文");
            pickLanguage();
        } finally {
            // the language is saved process-wide: later classes in this JVM start in the one they had
            LanguageInterface.getInstance().setAppLanguage(RuntimeEnvironment.getApplication(), before);
            gateway.stop();
        }
    }

    private static void pickLanguage() throws Exception {
        AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://change_language");
        // The router starts the screen from the plain activity, so the intent is read back from
        // that activity's shadow and used to build the screen with the same extras.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityChangeLanguage.class.getName(), started.getComponent().getClassName());

        ActivityChangeLanguage screen = Robolectric.buildActivity(ActivityChangeLanguage.class, started).setup().get();
        ListView list = screen.findViewById(R.id.id_list_support_language);
        // Polls up to 200 times, 50 ms apart, about 10 s in all, idling the looper each time,
        // until the adapter holds items from the gateway's answer.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("zh-Hans", ((LanguageSetModel) list.getAdapter().getItem(1)).getLanguage());

        String current = LanguageInterface.getInstance().getAppLanguageSetting().getLanguage();
        // Takes the first item whose language differs from the current one. With current en, index
        // 0 is skipped and pick becomes 1; with any other current language, pick stays 0.
        int pick = 0;
        while (current.equals(((LanguageSetModel) list.getAdapter().getItem(pick)).getLanguage())) {
            pick++;
        }
        LanguageSetModel chosen = (LanguageSetModel) list.getAdapter().getItem(pick);
        // Passes pick as both position and id, with no child view.
        list.performItemClick(null, pick, pick);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(chosen.getLanguage(), LanguageInterface.getInstance().getAppLanguageSetting().getLanguage());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
