package com.alibaba.hermes.im.util;

import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.alibaba.track.base.model.TrackFrom;

import com.alibaba.im.common.utils.ImIdHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.gateway.GatewayServer;
import stubs.gateway.ImAccountIdsApi;

/**
 * A chat partner's login id is turned into the IM ali id through the gateway's id lookup, and
 * the pair is then known both ways without asking again; an unknown login id gives no ali id.
 */
@RunWith(RobolectricTestRunner.class)
public class ImIdLookupTest {
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = startGateway();
        ImAccountIdsApi ids = gateway.api(ImAccountIdsApi.NAME);
        ids.addAccount("supplier01", "2200001", "m-1");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void loginIdResolvesOnceAndIsThenKnownBothWays() {
        TrackFrom from = new TrackFrom("test");
        assertEquals("2200001", LoginIdToAliIdUtil.getAliIdByLoginIdWithIOBlock("supplier01", from));

        gateway.stop();
        assertEquals("2200001", LoginIdToAliIdUtil.getAliIdByLoginIdFromMemCache("supplier01"));
        assertEquals("supplier01", ImIdHelper.getInstance().loginIdByAliIdWithIOBlock("2200001", from));
    }

    @Test
    public void unknownLoginIdHasNoAliId() {
        assertNull(LoginIdToAliIdUtil.getAliIdByLoginIdWithIOBlock("nobody", new TrackFrom("test")));
    }
}
