/*
 * Each test starts a stub gateway and stops it afterwards. It calls the singleton GetTokenManager
 * with callbacks that append either the token or the exception to a shared list and count down a
 * latch. The first test sends two requests before either is answered, then makes a third and
 * expects it answered inside the call. The gateway's issued count shows a single fetch.
 */
package com.alibaba.openatm.openim.token;

import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.im.common.api.pojo.DTAuthTokenPojo;
import com.alibaba.intl.android.mtop.MtopException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.gateway.GatewayServer;
import stubs.gateway.ImTokenApi;

/**
 * J051 (IM login): the engine's token is fetched once for callers that ask together and then
 * served from memory; a refused request reaches every waiting caller as a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class GetTokenManagerTest {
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
    public void callersShareOneFetchThenMemory() throws Exception {
        ImTokenApi server = gateway.api(ImTokenApi.NAME);
        // The list tolerates callbacks arriving on other threads while the test thread reads it.
        List<Object> results = new CopyOnWriteArrayList<>();
        CountDownLatch together = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            // Both requests go out back to back, so the second one arrives while the first fetch
            // is pending.
            GetTokenManager.INSTANCE.request("2200001", callback(results, together));
        }
        assertTrue(together.await(5, TimeUnit.SECONDS));
        CountDownLatch later = new CountDownLatch(1);
        GetTokenManager.INSTANCE.request("2200001", callback(results, later));

        // There is no await here, so the third callback must have run inside request() itself,
        // served from memory.
        assertEquals(0, later.getCount());
        // Three callers were answered, yet the gateway issued one token.
        assertEquals(1, server.issuedCount());
        DTAuthTokenPojo token = (DTAuthTokenPojo) results.get(0);
        assertTrue(server.isValid("2200001", token.result.accessToken));
        // Index 2 is the answer served from memory; it must equal the fetched token.
        assertEquals(token, results.get(2));
    }

    @Test
    public void refusedRequestFails() throws Exception {
        List<Object> results = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // The gateway refuses this id, and the refusal must reach the callback as an MtopException
        // carrying the server's message.
        GetTokenManager.INSTANCE.request("not-an-id", callback(results, done));
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertNotNull(results.get(0));
        assertTrue(((MtopException) results.get(0)).getErrorMsg().contains("aliId must be digits"));
    }

    /**
     * Each callback counts down once, whether it succeeds or fails, so a latch sized to the number
     * of requests waits for every answer.
     */
    private static GetTokenCallback callback(List<Object> results, CountDownLatch done) {
        return new GetTokenCallback() {
            @Override
            public void success(DTAuthTokenPojo authTokenPojo) {
                results.add(authTokenPojo);
                done.countDown();
            }

            @Override
            public void failed(MtopException e) {
                results.add(e);
                done.countDown();
            }
        };
    }
}
