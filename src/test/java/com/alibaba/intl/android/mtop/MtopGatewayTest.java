/*
 * Drives the app's request layer end to end against a gateway server on a free loopback port,
 * started before each test and stopped after it. setUp points a fresh MtopRuntime's online domain
 * at that server and initialises MtopClient with it, so every worker call and syncRequest in a
 * test reaches this server. Each test first seeds server-side state, such as published releases,
 * registered handlers or opened sessions. It then reads back success flags, ret codes, response
 * codes, data or the error code of a thrown MtopException. Client-side state such as default
 * params and the login session is set through static calls inside the tests.
 */
package com.alibaba.intl.android.mtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.alibaba.intl.android.tc.attribution.sdk.api.TcApi_ApiWorker;
import com.galnetra.android.home.settings.appupdate.sdk.pojo.AppUpdateInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.gateway.AppUpdateApi;
import stubs.gateway.AttributionApi;
import stubs.gateway.GatewayServer;
import unnamed.AppUpdateApiWorker;

/**
 * Calls made through the app's API workers and MtopClient reach the stand-in gateway on loopback,
 * and its answers, failures included, come back the way the callers read them.
 */
@RunWith(RobolectricTestRunner.class)
public class MtopGatewayTest {
    /**
     * Server for the current test; its host is what the client runtime is pointed at.
     */
    private GatewayServer gateway;
    private MtopRuntime runtime;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so repeated runs do not collide on a fixed one.
        gateway = GatewayServer.withAllApis().start(0);
        runtime = new MtopRuntime();
        // The domain is set on the runtime before MtopClient.init receives it, so requests in this
        // test reach the local server.
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
    }

    @After
    public void tearDown() {
        // Runs after every test, including the network-failure test that has already stopped the
        // server itself.
        gateway.stop();
    }

    @Test
    public void attributionAtStartIsKeptPerInstall() {
        TcApi_ApiWorker api = new TcApi_ApiWorker();
        // The referrer's utm_source=ads is what the gateway reports back as the channel.
        MtopResponseWrapper first = attribute(api, "install-1", "1000", "utm_source=ads&utm_medium=cpc");
        MtopResponseWrapper again = attribute(api, "install-1", "2000", "");

        assertTrue(first.isApiSuccess());
        // Result data sits under the "result" key and is parsed with fastjson.
        JSONObject firstResult = JSON.parseObject(first.getDataAsJsonStringByDataKey("result"));
        JSONObject againResult = JSON.parseObject(again.getDataAsJsonStringByDataKey("result"));
        assertEquals("ads", firstResult.getString("channel"));
        // 1000, not 2000: the second call gets back the first call's activation time and channel,
        // so the first attribution for an install is kept.
        assertEquals("1000", againResult.getString("activateTimestamp"));
        assertEquals("ads", againResult.getString("channel"));
        assertEquals(AttributionApi.NAME, again.getApiName());
    }

    @Test
    public void updateCheckParsesTheNewestReleaseAboveTheInstalledOne() throws Exception {
        // Releases are published on the server before any check, so the worker's answer depends
        // only on the installed version sent.
        AppUpdateApi updates = gateway.api(AppUpdateApi.NAME);
        updates.publish(110, "1.1.0", "https://downloads.invalid/app-110.apk", false, "fixes");
        // Release 120 is the newest and is published with the force flag set.
        updates.publish(120, "1.2.0", "https://downloads.invalid/app-120.apk", true, "new chat");

        // Installed 100 has both 110 and 120 above it and gets the newest, 120. Installed 120 has
        // nothing newer, so verCode stays null.
        AppUpdateInfo info = new AppUpdateApiWorker()
                .onVersionUpdateCheck("100", "en", "device", "14", "34", "gp")
                .parseResponseDataAsObject(AppUpdateInfo.class);
        AppUpdateInfo upToDate = new AppUpdateApiWorker()
                .onVersionUpdateCheck("120", "en", "device", "14", "34", "gp")
                .parseResponseDataAsObject(AppUpdateInfo.class);

        assertEquals("120", info.verCode);
        // "1" comes from the true force flag of release 120.
        assertEquals("1", info.forceUpdate);
        assertNull(upToDate.verCode);
    }

    @Test
    public void gatewayErrorComesBackAsRetCodeAndAsMtopException() throws Exception {
        // On the worker path, a version code that is not a number comes back as a failed response
        // with a business ret code, not as an exception.
        MtopResponseWrapper answer = new AppUpdateApiWorker()
                .onVersionUpdateCheck("not-a-number", "en", "device", "14", "34", "gp");
        assertFalse(answer.isApiSuccess());
        assertEquals("FAIL_BIZ_PARAM_INVALID", answer.getRetCode());

        // Nothing is registered under this API name, so the gateway answers
        // FAIL_SYS_API_NOT_FOUNDED.
        MtopRequestWrapper unknown = MtopRequestWrapper.build("mtop.unknown.api", "1.0", "POST");
        try {
            // syncRequest with a result class throws MtopException for a failed call, and the
            // gateway's ret code becomes the exception's error code.
            MtopClient.syncRequest(unknown, AppUpdateInfo.class);
            fail("an API the gateway does not serve must fail");
        } catch (MtopException e) {
            assertEquals("FAIL_SYS_API_NOT_FOUNDED", e.getErrorCode());
        }
    }

    @Test
    public void networkFailureComesBackAsNetworkErrorCode() throws Exception {
        // With the server stopped before the call, the request cannot connect at all.
        gateway.stop();

        MtopResponseWrapper answer = new AppUpdateApiWorker()
                .onVersionUpdateCheck("100", "en", "device", "14", "34", "gp");
        // The worker returns a failed wrapper instead of throwing, with the network error ret code
        // and a response code of -1.
        assertFalse(answer.isApiSuccess());
        assertEquals("ANDROID_SYS_NETWORK_ERROR", answer.getRetCode());
        assertEquals(-1, answer.getResponseCode());
        try {
            // Parsing the data of a failed call throws, carrying the same network error code.
            answer.parseResponseDataAsObject(AppUpdateInfo.class);
            fail("a failed call has no data to parse");
        } catch (MtopException e) {
            assertEquals("ANDROID_SYS_NETWORK_ERROR", e.getErrorCode());
        }
    }

    @Test
    public void loginSessionIsCarriedUntilLogout() throws Exception {
        // The handler answers with the user the session belongs to. Without a valid session the
        // call ends in FAIL_SYS_SESSION_EXPIRED, as asserted below.
        gateway.register("mtop.test.session.owner", call -> {
            JSONObject data = new JSONObject();
            data.put("userId", call.requireUser());
            return data;
        });
        // Opens a server-side session for user 1001 and returns its sid.
        String sid = gateway.sessions().open("1001");
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.test.session.owner", "1.0", "POST");
        // Only requests marked as needing login are expected to carry the session.
        request.setNeedLogin(true);

        // After registration the client sends this sid, and the login context reports it as the
        // current sid.
        MtopClient.registerMultiAccountSession(sid, "1001");
        MtopResponseWrapper signedIn = MtopClient.syncRequest(request);
        String localSid = MtopClient.getLoginContextProvider().getCurrentLoginInfo().sid;
        // A null sid for the same user signs out locally, so the next identical request goes
        // without a valid session.
        MtopClient.registerMultiAccountSession(null, "1001");
        MtopResponseWrapper signedOut = MtopClient.syncRequest(request);

        assertEquals("1001", signedIn.getDataJsonObject().getString("userId"));
        assertEquals(sid, localSid);
        assertEquals("FAIL_SYS_SESSION_EXPIRED", signedOut.getRetCode());
    }

    @Test
    public void defaultParamsGoOnlyWithRequestsThatAskForThem() throws Exception {
        // The echo handler returns the received params as data, so the assertions see exactly what
        // the client sent.
        gateway.register("mtop.test.params.echo", call -> call.params);
        // Changes country and currency and adds channelId as an extra default param.
        DefaultParamsUtil.changeAppCountry("DE");
        DefaultParamsUtil.changeCurrency("EUR");
        DefaultParamsUtil.addParam("channelId", "gp");

        MtopRequestWrapper simplified = MtopRequestWrapper.build("mtop.test.params.echo", "1.0", "POST");
        // With only appendDefaultParams set, the simplified set is sent: appCountry and currency
        // go but the extra channelId does not, and the explicit USD overrides the default EUR.
        simplified.appendDefaultParams = true;
        simplified.addRequestParameters("currency", "USD");
        MtopRequestWrapper full = MtopRequestWrapper.build("mtop.test.params.echo", "1.0", "GET");
        full.appendDefaultParams = true;
        // Turning simplification off sends the full default set, which includes the added
        // channelId.
        full.setWithSimplifyDefaultParams(false);
        // Without appendDefaultParams no defaults are sent, so appCountry is absent.
        MtopRequestWrapper bare = MtopRequestWrapper.build("mtop.test.params.echo", "1.0", "POST");

        org.json.JSONObject sentSimplified = MtopClient.syncRequest(simplified).getDataJsonObject();
        org.json.JSONObject sentFull = MtopClient.syncRequest(full).getDataJsonObject();
        org.json.JSONObject sentBare = MtopClient.syncRequest(bare).getDataJsonObject();

        assertEquals("DE", sentSimplified.getString("appCountry"));
        assertEquals("USD", sentSimplified.getString("currency"));
        assertFalse(sentSimplified.has("channelId"));
        assertEquals("gp", sentFull.getString("channelId"));
        assertFalse(sentBare.has("appCountry"));
    }

    /**
     * Passes fixed values for every argument except launch time, referrer and install id. The
     * launch time is parsed to a long, so "1000" goes out as 1000L and comes back as the
     * activateTimestamp string "1000".
     */
    private static MtopResponseWrapper attribute(TcApi_ApiWorker api, String installId, String launchTime, String referrer) {
        return api.attribution("start", "organic", "cold", Long.parseLong(launchTime), 0L, "ad", false, "umid",
                "ua", "uuid-1", "0", referrer, installId, "{}", "s1", "1", "", true, "US", "af", "android-id",
                "oaid", "src", "");
    }
}
