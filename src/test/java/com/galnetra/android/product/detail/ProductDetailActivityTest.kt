/*
 * Checks the product detail page against a local GatewayServer: setup points MtopClient at the
 * stub, registers the app's routes with RouteConfig and publishes p-9 with a product floor and a
 * supplier floor. Each test opens the page from a plain AppCompatActivity, builds the started
 * ProductDetailActivity with openStarted, then polls the main looper for up to 8 seconds until the
 * floors, view holder or text it checks appear. Products p-10 to p-12 are published in their own
 * tests for the picture, product info and empty review cases.
 */
package com.galnetra.android.product.detail

import android.app.Activity
import android.nirvana.core.bus.route.RouteConfig
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import com.galnetra.android.app.R
import com.galnetra.android.product.base.ProductInterface
import com.galnetra.android.routes.AccioMainRouteProvider
import com.galnetra.android.product.base.model.DetailPassModel
import com.galnetra.android.product.detail.floor.product.info.ProductInfoView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer
import stubs.gateway.ProductDetailApi

/** J081: a product card opens the product detail page, which shows the product's floors from the gateway. */
@RunWith(RobolectricTestRunner::class)
class ProductDetailActivityTest {
    private lateinit var gateway: GatewayServer

    @Before
    fun setUp() {
        com.alibaba.android.sourcingbase.SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
        gateway = GatewayServer.withAllApis().start(0)
        MtopClient.init(RuntimeEnvironment.getApplication(), MtopRuntime().apply { onlineDomain = gateway.host })
        // Registers this app's routes so the router behind goToProductDetail can resolve the
        // detail page.
        AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance())
        gateway.api<ProductDetailApi>(ProductDetailApi.FIRST_SCREEN).publish(
            "p-9",
            JSON.parseArray("""[{"key":"product","data":{"picUrl":["https://img.example/p9.png"],"productName":"Steel bolt","moq":"100"}}]"""),
            JSON.parseArray("""[{"key":"supplier","hasSkeleton":true}]"""),
            5005L, "Acme Supply", "acme01",
        )
    }

    @After
    fun tearDown() = gateway.stop()

    @Test
    fun productCardOpensTheDetailPageWithItsFloors() {
        val card = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ProductInterface.getInstance().goToProductDetail(
            "supplierCard", card, "p-9", "", passModel = DetailPassModel(dataSource = "Alibaba.com", productName = "Steel bolt"),
        )
        val page = openStarted(card) as ProductDetailActivity
        val list = page.findViewById<RecyclerView>(R.id.product_detail_recycler_view)
        // The floors arrive asynchronously; the loop sleeps 20 ms and idles the looper until two
        // items exist or 8 seconds pass, and the assertion after it reports any shortfall.
        val deadline = System.currentTimeMillis() + 8000
        while (list.adapter!!.itemCount < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(2, list.adapter!!.itemCount)
        // product and supplier floors, each with the holder registered for its model (type 0: unregistered)
        val kinds = (0 until 2).map { list.adapter!!.getItemViewType(it) }.filter { it != 0 }.toSet()
        assertEquals(2, kinds.size)
        // For this product and data source the page shows Chat now and hides Visit site.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.btn_chat_now).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.btn_visit_site).visibility)
    }

    @Test
    fun pictureCardOpensThePictureModal() {
        gateway.api<ProductDetailApi>(ProductDetailApi.FIRST_SCREEN).publish(
            "p-10",
            JSON.parseArray("""[{"key":"picture","title":"More pictures","data":{"pictureList":["https://img.example/a.png","https://img.example/b.png"]}}]"""),
            JSON.parseArray("[]"), 5005L, "Acme Supply", "acme01",
        )
        val card = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ProductInterface.getInstance().goToProductDetail("supplierCard", card, "p-10", "", passModel = DetailPassModel(dataSource = "Alibaba.com"))
        val page = openStarted(card) as ProductDetailActivity
        val list = page.findViewById<RecyclerView>(R.id.product_detail_recycler_view)
        val deadline = System.currentTimeMillis() + 8000
        // Waits until the first floor's view holder exists, since the click needs its item view.
        while (list.findViewHolderForAdapterPosition(0) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The click posts the fragment transaction; idling commits it so the "picture" modal can
        // be found by tag.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(page.supportFragmentManager.findFragmentByTag("picture"))
    }

    @Test
    fun productFloorShowsTheCountryOnceAndTheVideoTabOnADarkStrip() {
        gateway.api<ProductDetailApi>(ProductDetailApi.FIRST_SCREEN).publish(
            "p-11",
            JSON.parseArray("""[{"key":"product","data":{"picUrl":["https://img.example/a.png","https://img.example/b.png"],"videoUrl":"https://img.example/v.mp4","productName":"Steel bolt","companyName":"Acme Supply","country":"CN"}}]"""),
            JSON.parseArray("[]"), 5005L, "Acme Supply", "acme01",
        )
        val card = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ProductInterface.getInstance().goToProductDetail("supplierCard", card, "p-11", "", passModel = DetailPassModel(dataSource = "Alibaba.com"))
        val page = openStarted(card) as ProductDetailActivity
        val deadline = System.currentTimeMillis() + 8000
        // Re-reads the supplier line on each call, since the info view may not exist until the
        // product floor is bound; orEmpty turns a missing view or text into "".
        fun supplier() = page.findViewById<ProductInfoView?>(R.id.product_info_view)?.tvSupplierInfo?.text?.toString().orEmpty()
        while (!supplier().endsWith("CN") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Keeps idling about 400 ms more, 20 rounds of 20 ms, so a repeated country would be
        // caught by the exact match below, "Acme Supply · CN" rather than "Acme Supply · CN · CN".
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("Acme Supply · CN", supplier())
        // The media tab indicator must have a background, the dark strip behind the video tab.
        assertNotNull(page.findViewById<View>(R.id.media_tab_indicator).background)
    }

    @Test
    fun aReviewFloorWithoutReviewsIsLeftOut() {
        // The second screen carries a supplier floor and a review floor with totalCount 0 and an
        // empty reviewData.
        gateway.api<ProductDetailApi>(ProductDetailApi.FIRST_SCREEN).publish(
            "p-12",
            JSON.parseArray("""[{"key":"product","data":{"productName":"Steel bolt"}}]"""),
            JSON.parseArray("""[{"key":"supplier","hasSkeleton":true},{"key":"review","data":{"productReviews":{"totalCount":0,"reviewData":[]}}}]"""),
            5005L, "Acme Supply", "acme01",
        )
        val card = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ProductInterface.getInstance().goToProductDetail("supplierCard", card, "p-12", "", passModel = DetailPassModel(dataSource = "Alibaba.com"))
        val list = (openStarted(card) as ProductDetailActivity).findViewById<RecyclerView>(R.id.product_detail_recycler_view)
        val deadline = System.currentTimeMillis() + 8000
        while (list.adapter!!.itemCount < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // the product and supplier floors only
        assertEquals(2, list.adapter!!.itemCount)
    }

    /** The router may pass through its trampoline page before the target. */
    private fun openStarted(from: Activity): Activity {
        // Starting at the caller, each of at most 3 rounds idles the looper, takes the next intent
        // from the current page or the application and builds that activity; it returns as soon as
        // a ProductDetailActivity is built, otherwise the last page built, which the callers'
        // casts then reject.
        var top = from
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(top).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            // nextStartedActivity is platform-typed, so a round with no started intent throws a
            // NullPointerException here.
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            top = Robolectric.buildActivity(cls, next).setup().get()
            if (top is ProductDetailActivity) return top
        }
        return top
    }
}
