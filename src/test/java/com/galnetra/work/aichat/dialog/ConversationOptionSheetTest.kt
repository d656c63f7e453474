package com.galnetra.work.aichat.dialog

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J057: the conversation-option sheet lists the available options and hands back the one picked. */
@RunWith(RobolectricTestRunner::class)
class ConversationOptionSheetTest {

    private fun option(id: String, name: String, available: Boolean = true) = AccioWorkConversationOption(
        id = id, displayName = name, description = "", avatar = "", isAvailable = available,
        isDefault = false, sources = emptyList(), prompts = emptyList(),
    )

    private fun activity(): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_MaterialComponents_Light)
        return activity
    }

    @Test
    fun picksAnAvailableOptionAndCloses() {
        val activity = activity()
        var picked: AccioWorkConversationOption? = null
        ConversationOptionSheetFragment.show(
            activity.supportFragmentManager, "Presets",
            listOf(option("a", "Daily report"), option("b", "Retired", available = false), option("c", "Weekly review")),
            selectedOptionId = "c",
        ) { picked = it }
        shadowOf(Looper.getMainLooper()).idle()

        val sheet = activity.supportFragmentManager.findFragmentByTag("ConversationOptionSheetFragment") as ConversationOptionSheetFragment
        val root = sheet.requireView()
        assertEquals("Presets", root.findViewById<TextView>(R.id.conversation_option_sheet_title).text.toString())
        val rv = root.findViewById<RecyclerView>(R.id.conversation_option_sheet_rv)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 1920)
        assertEquals(2, rv.adapter!!.itemCount)

        val second = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Weekly review", second.findViewById<TextView>(R.id.item_conversation_option_name).text.toString())
        second.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("c", picked?.id)
        assertTrue(!sheet.isAdded)
    }

    @Test
    fun noAvailableOptionShowsNoSheet() {
        val activity = activity()
        ConversationOptionSheetFragment.show(activity.supportFragmentManager, "Presets",
            listOf(option("b", "Retired", available = false)), "") { }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("ConversationOptionSheetFragment"))
    }
}
