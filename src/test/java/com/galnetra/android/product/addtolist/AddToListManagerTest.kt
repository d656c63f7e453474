/*
 * Checks the sign-in gate of AddToListManager: with a recording ProductAddToListHandler installed
 * and no buyer signed in, handleAddToList must start AliUserLoginActivity and leave the handler
 * uncalled. Teardown passes null to setLoginAppreanceExtions so nothing set on the login side
 * carries into other tests.
 */
package com.galnetra.android.product.addtolist

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.ali.user.mobile.common.api.AliUserLogin
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity
import com.alibaba.android.sourcingbase.SourcingBase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J085: saving a product to a list asks a buyer who is not signed in to sign in first; the list handler is not reached. */
@RunWith(RobolectricTestRunner::class)
class AddToListManagerTest {

    @After
    fun tearDown() = AliUserLogin.setLoginAppreanceExtions(null)

    @Test
    fun signedOutBuyerIsSentToSignInInsteadOfTheListHandler() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
        val handled = mutableListOf<String>()
        // The handler only records product ids, so an empty list afterwards shows it was never
        // called.
        AddToListManager.setHandler(object : ProductAddToListHandler {
            override fun handleAddToList(activity: FragmentActivity, productId: String, dataSource: String, conversationId: String, requestId: String, onSuccess: (() -> Unit)?, onError: ((String) -> Unit)?) {
                handled += productId
            }
        })
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        AddToListManager.handleAddToList(activity, "p-7", "alibaba", "c1", "r1")

        // The intent is read from the application's shadow; it may not be there yet, so the loop
        // polls up to 100 rounds, idling the looper and sleeping 20 ms, about 2 seconds.
        var login = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        for (i in 0 until 100) {
            if (login != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            login = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        // A null intent after the loop fails here on the non-null assertion rather than on the
        // class name.
        assertEquals(AliUserLoginActivity::class.java.name, login!!.component!!.className)
        assertTrue(handled.isEmpty())
    }
}
