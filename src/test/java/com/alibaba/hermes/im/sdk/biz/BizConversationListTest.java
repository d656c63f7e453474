package com.alibaba.hermes.im.sdk.biz;

import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import stubs.gateway.ConversationListApi;
import stubs.gateway.GatewayServer;

/**
 * The conversation list's lookups: product pictures come back keyed by partner, partners without
 * one are left out; an account uid maps to its bound ali id, a blank uid to none.
 */
@RunWith(RobolectricTestRunner.class)
public class BizConversationListTest {
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = startGateway();
        ConversationListApi server = gateway.api(ConversationListApi.PRODUCT_INFO);
        server.setProductPic("2200002", "https://img.invalid/p2.jpg");
        server.bind("77", "2200001");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void productPicturesAndBoundAccount() throws Exception {
        Map<String, String> pics = BizConversationList.getInstance()
                .fetchChatProductInfo(Arrays.asList("2200002", "2200003"), "2200001");

        assertEquals(1, pics.size());
        assertEquals("https://img.invalid/p2.jpg", pics.get("2200002"));
        assertEquals("2200001", BizConversationList.getInstance().queryBoundAlibabaAliId(" 77 "));
        assertNull(BizConversationList.getInstance().queryBoundAlibabaAliId("  "));
    }
}
