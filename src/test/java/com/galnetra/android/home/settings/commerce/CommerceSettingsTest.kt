/*
 * Robolectric tests for CommerceSettings, driven through its currency and deliver-to rows, whose
 * clicks open a picker dialog. Host is a fragment that builds the views CommerceSettings finds by
 * id, creates it in onViewCreated and refreshes it in onResume. The first test swaps
 * MemberInterface's static instance for SignedIn by reflection, so picks land in an in-memory
 * preferences object. The second test uses MemberTestSession and reads the stub gateway's stored
 * preferences. pick() clicks a row, finds the option with a given code in the dialog's list and
 * clicks it.
 */
package com.galnetra.android.home.settings.commerce

import android.alibaba.member.MemberTestSession
import android.alibaba.member.base.CommercePreferencesCallback
import android.alibaba.member.base.MemberInterface
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.intl.android.picture.widget.LoadableImageView
import com.galnetra.android.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.gateway.CommercePreferencesApi
import unnamed.AccountPreferences
import unnamed.CommerceManager

/**
 * J020: the settings screen's commerce rows open the country and currency pickers; a pick is saved
 * to the signed-in account's commerce preferences and shown in its row; with the member module
 * (J034) they are the account's preferences on the gateway.
 */
@RunWith(RobolectricTestRunner::class)
class CommerceSettingsTest {

    /** The member module's part: one signed-in account whose preferences live in memory. */
    private class SignedIn : MemberInterface() {
        /**
         * Starts as account 2001 with currency USD and country US, the values the first test reads
         * before any pick. The constructor order is account, currency, country.
         */
        var stored = AccountPreferences("2001", "USD", "US")
        override fun init(application: Application) {}
        override fun isLoggedIn() = true
        /**
         * Only account 2001 counts as signed in, which matches getAliId.
         */
        override fun isLoggedInForAccount(accId: String?) = accId == "2001"
        override fun getAliId() = "2001"
        override fun getLoginId() = "buyer-2001"
        override fun getMemberId() = "2001"
        override fun getSid() = "sid"
        override fun getAccessToken() = "token"
        override fun getEmail() = "2001@example.invalid"
        override fun getLoginIdByAliId(aliId: String?) = null
        override fun getAliIdByLoginId(loginId: String?) = null
        override fun startMemberSignInPage(context: Context?) {}
        override fun startMemberSignInPageWithBundle(options: Bundle?) {}
        override fun invokeMemberSignIn(intent: Intent?) {}
        override fun logout(context: Context?) {}
        override fun getCommercePreferences() = stored
        /**
         * Answers at once on the calling thread, so the first test sees results without waiting.
         */
        override fun fetchCommercePreferences(callback: CommercePreferencesCallback) = callback.onSuccess(stored, true)
        override fun updateCommercePreferences(
            preferences: AccountPreferences, currency: String?, country: String?, callback: CommercePreferencesCallback,
        ) {
            // A null currency or country keeps the stored value. After picking DE and then EUR,
            // stored holds EUR as currency and DE as deliverTo.
            stored = AccountPreferences(stored.accountId, currency ?: stored.currency, country ?: stored.deliverTo)
            callback.onSuccess(stored, true)
        }
    }

    /** Holds the rows the settings sheet gives CommerceSettings, and refreshes it on resume as the sheet does. */
    class Host : Fragment() {
        /**
         * Null until onViewCreated; onResume refreshes only once it exists.
         */
        private var settings: CommerceSettings? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = inflater.context
            return LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Pairs each row id with the id of its value TextView, which is nested inside that
                // row.
                for (row in listOf(R.id.ll_currency to R.id.tv_currency_value, R.id.ll_deliver_to to R.id.tv_deliver_to_value)) {
                    addView(LinearLayout(context).apply {
                        id = row.first
                        addView(TextView(context).apply { id = row.second })
                    })
                }
                // The dividers and the flag image are added so that lookups by these ids find a
                // view; they need no content.
                addView(View(context).apply { id = R.id.divider_currency })
                addView(View(context).apply { id = R.id.divider_deliver_to })
                addView(LoadableImageView(context).apply { id = R.id.iv_deliver_to_flag })
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            settings = CommerceSettings(this, view)
        }

        override fun onResume() {
            super.onResume()
            settings?.refreshAccount()
        }
    }

    private val member = SignedIn()

    private fun setMember(value: MemberInterface?) {
        // Writes the private static sInstance field of MemberInterface directly; null clears it.
        MemberInterface::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, value)
    }

    @After
    fun tearDown() = setMember(null)

    private fun pick(row: Int, code: String, host: Host) {
        host.requireView().findViewById<View>(row).performClick()
        // Lets the click's posted work run so that the picker dialog is showing before it is
        // looked up.
        ShadowLooper.idleMainLooper()
        val options = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.commerce_options)
        // first() throws NoSuchElementException if no option has the code, which fails the test at
        // the pick.
        val position = (0 until options.adapter.count).first {
            (options.adapter.getItem(it) as CountryOptions.Option).code == code
        }
        // A null view is passed, and the option's index serves as both position and id.
        options.performItemClick(null, position, position.toLong())
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pickedCountryAndCurrencyAreSavedAndShown() {
        setMember(member)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The activity gets the bottom-sheet dialog theme before the fragment and its dialogs are
        // created.
        activity.setTheme(R.style.CustomBottomSheetDialog)
        val host = Host()
        // commitNow adds the fragment synchronously, so its view exists when the call returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        ShadowLooper.idleMainLooper()
        val view = host.requireView()
        // US is the deliver-to value SignedIn starts with.
        assertEquals("US", view.findViewById<TextView>(R.id.tv_deliver_to_value).text.toString())

        pick(R.id.ll_deliver_to, "DE", host)
        assertEquals("DE", member.stored.deliverTo)
        assertEquals("DE", view.findViewById<TextView>(R.id.tv_deliver_to_value).text.toString())
        // A successful switch is also reported by a toast with the commerce_switch_success string.
        assertEquals(activity.getString(R.string.commerce_switch_success), ShadowToast.getTextOfLatestToast())

        pick(R.id.ll_currency, "EUR", host)
        assertEquals("EUR", member.stored.currency)
        // Picking a currency leaves the earlier country pick in place.
        assertEquals("DE", member.stored.deliverTo)
        assertEquals("EUR", view.findViewById<TextView>(R.id.tv_currency_value).text.toString())
    }

    @Test
    fun pickedCountryIsSavedToTheAccountOnTheGateway() {
        val session = MemberTestSession()
        try {
            MemberInterface.getInstance().init(RuntimeEnvironment.getApplication())
            session.signIn()
            // A handle on the stub gateway's preferences API, read later to see what the account
            // holds.
            val store = session.gateway.api<CommercePreferencesApi>(CommercePreferencesApi.QUERY)
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            activity.setTheme(R.style.CustomBottomSheetDialog)
            val host = Host()
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
            // Waits until CommerceManager holds loaded preferences before any pick is tried.
            MemberTestSession.await { CommerceManager.getInstance().preferences != null }

            // a pick made while the account's defaults still load is refused; the next one is saved
            val deadline = System.currentTimeMillis() + 10_000
            // Repeats the pick every 50 ms until the gateway holds DE or ten seconds pass; each
            // repeat reopens the picker.
            while (store.preferencesOf(session.aliId).getString("deliverTo") != "DE" && System.currentTimeMillis() < deadline) {
                pick(R.id.ll_deliver_to, "DE", host)
                Thread.sleep(50)
            }
            val shown = host.requireView().findViewById<TextView>(R.id.tv_deliver_to_value)
            // The row updates after the gateway answer, so the test waits for the text as well.
            MemberTestSession.await { shown.text.toString() == "DE" }
            assertEquals("DE", store.preferencesOf(session.aliId).getString("deliverTo"))
            assertEquals("DE", shown.text.toString())
        } finally {
            session.close()
        }
    }
}
