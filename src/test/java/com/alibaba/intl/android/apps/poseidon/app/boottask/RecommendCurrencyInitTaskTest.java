/*
 * Points MtopClient at a local gateway stub and registers a recommended country for whatever
 * country the device locale gives. It then runs the currency task directly and checks that
 * BizAppUtil reports a recommendation and that the selected-country cache holds the stub's name
 * and phone code. Because the key comes from getSystemLocale, the test does not depend on the
 * locale the runner sets.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.app.sdk.biz.BizAppUtil;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.gateway.GatewayServer;
import stubs.gateway.RecommendCurrencyApi;
import com.alibaba.intl.android.i18n.language.cache.InternalCountryCache;
import unnamed.PreferenceHelper;

/** The start's currency task takes the country the gateway recommends for the device's country. */
@RunWith(RobolectricTestRunner.class)
public class RecommendCurrencyInitTaskTest {

    private GatewayServer gateway;

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void recommendedCountryBecomesTheAppCountry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        // PreferenceHelper keeps an earlier application's prefs in a static, so it is reset before
        // this test's application is used.
        PreferenceHelper.resetCache();
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        // Setting onlineDomain to the stub's host before MtopClient.init makes the task's mtop
        // calls reach the stub.
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(app, runtime);
        String deviceCountry = RecommendCurrencyInitTask.getSystemLocale().getCountry();
        RecommendCurrencyApi currencies = gateway.api(RecommendCurrencyApi.NAME);
        // The stub answers only for deviceCountry, the same key the task reads from the system
        // locale.
        currencies.addCountry(deviceCountry, "Recommended land", "https://flags.invalid/r.png", "+99");

        // run() is called directly on the test thread, outside any TaskManager, and the assertions
        // read its results as soon as it returns.
        new RecommendCurrencyInitTask().run();

        assertTrue(BizAppUtil.hasRecommendCurrency(app));
        assertEquals("Recommended land", InternalCountryCache.getSelectedCountryModel(app).name);
        assertEquals("+99", InternalCountryCache.getSelectedCountryModel(app).phoneCode);
    }
}
