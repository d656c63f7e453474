/*
 * Exercises the favorite-list path against a local GatewayServer: each test starts the stub with
 * all its APIs on a free port, points MtopClient's online domain at it, and afterwards signs out
 * and stops it. The first test drives ProductDetailGateway and ProductBizApiWorker directly and
 * reads items back from the ADD_TO_GROUP stub by buyer and group id. The other two go through
 * ProductInterface.handleAddToListClick in a Robolectric activity and poll the main looper until
 * the save's callback or the new-list dialog appears.
 */
package com.galnetra.android.product

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import com.galnetra.android.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.galnetra.android.product.base.ProductInterface
import com.galnetra.work.signIn
import com.galnetra.work.signOut
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer
import stubs.gateway.ProductApis
import unnamed.FavoriteGroupCacheManager
import unnamed.ProductBizApiWorker
import unnamed.ProductDetailGateway

@RunWith(RobolectricTestRunner::class)
class FavoriteListGatewayTest {
    private lateinit var gateway: GatewayServer

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port; the started server's host becomes MtopClient's
        // online domain, so requests in the test reach the stub.
        gateway = GatewayServer.withAllApis().start(0)
        MtopClient.init(RuntimeEnvironment.getApplication(), MtopRuntime().apply { onlineDomain = gateway.host })
    }

    @After
    fun tearDown() {
        // Signing out before stopping keeps a session opened by one test from carrying into the
        // next.
        signOut()
        gateway.stop()
    }

    @Test
    fun productGoesToTheDefaultListOnceAListExistsAndCanBeRemoved() {
        val service = ProductDetailGateway.getInstance()
        // No list yet: the default group does not exist and the add fails.
        assertFalse(service.addProductToList("buyer-1", "c1", "p-100", "alibaba", "", "r1"))

        // The new group's id is read from the "data" JSON of the create response and used below to
        // read that group's stored items.
        val created = ProductBizApiWorker().createFavoriteGroup("buyer-1", "Sourcing")
        val groupId = JSON.parseObject(created.getDataAsJsonStringByDataKey("data")).getString("groupId")
        // With a group now existing, the same add that failed above succeeds and lands in it.
        assertTrue(service.addProductToList("buyer-1", "c1", "p-100", "alibaba", "", "r1"))
        val store = gateway.api<ProductApis>(ProductApis.ADD_TO_GROUP)
        assertEquals(listOf("p-100"), store.items("buyer-1", groupId))

        val groups = ProductBizApiWorker().queryFavoriteGroups("buyer-1", "0")
        val row = JSON.parseObject(groups.getDataAsJsonStringByDataKey("data")).getJSONArray("groups").getJSONObject(0)
        // The group row's itemCount reflects the one product added above.
        assertEquals(1, row.getIntValue("itemCount"))

        assertTrue(service.removeProductFromList("buyer-1", "p-100"))
        // Removal is checked by reading the buyer's items with an empty group id, which must now
        // give an empty list.
        assertEquals(emptyList<String>(), store.items("buyer-1", ""))
        // The test expects a name differing from the existing "Sourcing" only in case and
        // surrounding spaces to be rejected as a duplicate.
        assertFalse(ProductBizApiWorker().createFavoriteGroup("buyer-1", " sourcing ").isApiSuccess)
    }

    /** J085: a signed-in buyer's add-to-list click puts the product in their list and tells the caller. */
    @Test
    fun addToListClickSavesTheProductToTheBuyersList() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
        // Opens a gateway session for buyer 8501 so the click takes the signed-in path.
        signIn(gateway, "8501")
        val created = ProductBizApiWorker().createFavoriteGroup("8501", "Sourcing")
        val groupId = JSON.parseObject(created.getDataAsJsonStringByDataKey("data")).getString("groupId")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        // Flipped by onSuccess; the loop below waits for it.
        var saved = false
        ProductInterface.getInstance().handleAddToListClick(activity, "p-7", "alibaba", "c1", "r1", onSuccess = { saved = true })

        val store = gateway.api<ProductApis>(ProductApis.ADD_TO_GROUP)
        // Polls up to 250 rounds with 20 ms sleeps, about 5 seconds, idling the main looper each
        // round so posted callbacks run, and stops as soon as onSuccess has fired.
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (saved) break
            Thread.sleep(20)
        }
        assertEquals(listOf("p-7"), store.items("8501", groupId))
        assertTrue(saved)
    }

    /** A buyer with no list names a new one in the dialog, after the system has recreated the dialog (a rotation). */
    @Test
    fun newListNamedInARecreatedDialogHoldsTheProduct() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
        signIn(gateway, "7201")
        // Clears groups cached by earlier tests, so the click works from this buyer's gateway
        // state, where no group exists yet.
        FavoriteGroupCacheManager.instance.clearCache()
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        ProductInterface.getInstance().handleAddToListClick(controller.get(), "p-72", "alibaba", "c1", "r1")
        // A lambda rather than a value, because recreate() replaces the activity and its fragment
        // manager; each call looks the dialog up in the current one.
        val dialog = { controller.get().supportFragmentManager.findFragmentByTag("AddToNewListDialog") as DialogFragment? }
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (dialog() != null) break
            Thread.sleep(20)
        }
        // recreate() destroys and rebuilds the activity as a rotation would; the name is typed
        // into the dialog restored afterwards.
        controller.recreate()
        dialog()!!.dialog!!.findViewById<EditText>(R.id.add_to_new_list_name).setText("Bolts")
        dialog()!!.dialog!!.findViewById<View>(R.id.add_to_new_list_confirm).performClick()

        val store = gateway.api<ProductApis>(ProductApis.ADD_TO_GROUP)
        // Re-queries the buyer's groups on each call and returns the id of the one named "Bolts",
        // or null while it does not exist yet.
        val groupId = {
            val groups = ProductBizApiWorker().queryFavoriteGroups("7201", "0")
            JSON.parseObject(groups.getDataAsJsonStringByDataKey("data")).getJSONArray("groups")
                .map { it as com.alibaba.fastjson.JSONObject }.firstOrNull { it.getString("name") == "Bolts" }?.getString("groupId")
        }
        // Polls, as above, until the Bolts group exists and holds exactly p-72, or about 5 seconds
        // pass; the assertion then falls back to an empty group id if none was found.
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (groupId()?.let { store.items("7201", it) } == listOf("p-72")) break
            Thread.sleep(20)
        }
        assertEquals(listOf("p-72"), store.items("7201", groupId() ?: ""))
    }
}
