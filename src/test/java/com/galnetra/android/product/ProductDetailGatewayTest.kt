/*
 * Checks ProductDetailGateway's screen fetches and chat distribution against a local
 * GatewayServer. Setup sets the application context, starts the stub on a free port, points
 * MtopClient at it and publishes product p-7 with two first-screen floors, one second-screen floor
 * and supplier 5005 "Acme Supply". Tests call the gateway synchronously and compare its JSON or
 * response fields with what was published.
 */
package com.galnetra.android.product

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.gateway.GatewayServer
import stubs.gateway.ProductDetailApi
import unnamed.ProductDetailGateway

/** J081: the detail screens of a product come from the gateway; J084: chat-now hands the buyer to its supplier. */
@RunWith(RobolectricTestRunner::class)
class ProductDetailGatewayTest {
    private lateinit var gateway: GatewayServer

    @Before
    fun setUp() {
        com.alibaba.android.sourcingbase.SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
        gateway = GatewayServer.withAllApis().start(0)
        MtopClient.init(RuntimeEnvironment.getApplication(), MtopRuntime().apply { onlineDomain = gateway.host })
        gateway.api<ProductDetailApi>(ProductDetailApi.FIRST_SCREEN).publish(
            "p-7",
            JSON.parseArray("""[{"floorType":"gallery"},{"floorType":"price"}]"""),
            JSON.parseArray("""[{"floorType":"reviews"}]"""),
            5005L, "Acme Supply", "acme01",
        )
    }

    @After
    fun tearDown() = gateway.stop()

    @Test
    fun productScreensLoadAndAnUnknownProductFails() {
        val service = ProductDetailGateway.getInstance()
        val first = service.fetchFirstScreen("aiChat", "p-7", "", "alibaba")
        // Two floors, gallery and price, were published for the first screen.
        assertEquals(2, first.getJSONArray("floorViews").size)
        assertEquals("reviews", service.fetchSecondScreen("aiChat", "p-7", "", "alibaba")
            .getJSONArray("floorViews").getJSONObject(0).getString("floorType"))
        // p-404 was never published; runCatching captures the thrown error, whose message must
        // begin with "API call failed".
        val missing = runCatching { service.fetchFirstScreen("aiChat", "p-404", "", "alibaba") }
        assertTrue(missing.exceptionOrNull()!!.message!!.startsWith("API call failed"))
    }

    @Test
    fun chatDistributionNeedsASignedInBuyerAndNamesTheSupplier() {
        val service = ProductDetailGateway.getInstance()
        // No session is registered yet, so distributing the chat must fail.
        assertTrue(runCatching { service.distributeChat("c1", "r1", "US", "p-7", 6001L) }.isFailure)
        // Opens a stub session for buyer 6001 and registers it with MtopClient, so the next call
        // runs as that signed-in buyer.
        MtopClient.registerMultiAccountSession(gateway.sessions().open("6001"), "6001")
        val response = service.distributeChat("c1", "r1", "US", "p-7", 6001L)
        // 5005 and "Acme Supply" are the supplier values published in setUp.
        assertEquals(5005L, response.supplierAliId)
        assertEquals("Acme Supply", response.supplierName)
        assertNotNull(response.chatToken)
        // The test expects the token to stay the same when only the request id changes, r1 to r2.
        assertEquals(response.chatToken, service.distributeChat("c1", "r2", "US", "p-7", 6001L).chatToken)
    }
}
