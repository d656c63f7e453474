/*
 * Drives the two matches sheets under Robolectric. Each test builds a real activity, shows a
 * dialog, drains the main looper so queued work runs, and then reads views by id. The
 * MatchesDialog tests pass a MatchesParams with matched, unmatched and supplier-feature lists.
 * They check the title count, the main list's size and which feature sections are visible. The
 * SupplierMatchesDialog test checks the title and the row order. Each view-holder check goes
 * through laidOut first, because RecyclerView rows exist only after a measure and layout pass.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.matches

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.LoopSellingPoint
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier.SupplierMatchesDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.alibaba.android.sourcingbase.SourcingBase
import org.robolectric.Shadows.shadowOf
import unnamed.MatchesParams

/** J064: the matches sheets of sourcing cards list the requirements a product or supplier meets. */
@RunWith(RobolectricTestRunner::class)
class MatchesDialogTest {

    /**
     * SourcingBase gets the application context before the activity is built, and the Material
     * light theme is set on the activity that the dialogs are built with.
     */
    private fun activity(): FragmentActivity {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_MaterialComponents_Light)
        return activity
    }

    /**
     * Measures the list to exactly 1080 pixels wide and at most 1920 tall, then lays it out there.
     * Without this pass the RecyclerView binds no rows, and findViewHolderForAdapterPosition
     * returns null.
     */
    private fun RecyclerView.laidOut(): RecyclerView = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun productMatchesShowMatchedCountAndKeepFeaturesApart() {
        // Two matched requirements and one unmatched give a title ending in " 2/3", matched over
        // all requirements. The list holds three rows, with the unmatched one last at position 2.
        val dialog = MatchesDialog(
            activity(),
            MatchesParams(
                matchedRequirements = listOf("MOQ 100", "CE certified"),
                notMatchedRequirements = listOf("Ships in 3 days"),
                supplierFeatures = listOf(LoopSellingPoint("Verified supplier")),
            ),
            isProductSearch = true,
        )
        dialog.show()
        // Idling the main looper runs the work that show queued, so the views are filled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(dialog.findViewById<TextView>(R.id.tv_matches_title)!!.text.endsWith(" 2/3"))
        val list = dialog.findViewById<RecyclerView>(R.id.recycler_view)!!.laidOut()
        assertEquals(3, list.adapter!!.itemCount)
        val unmatched = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("Ships in 3 days", unmatched.findViewById<TextView>(R.id.tv_content).text.toString())
        // Supplier features get their own section while matches fill the main list.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ll_supplier_features)!!.visibility)
        // With matches present, the supplier-features block shows while the more-features block
        // stays hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ll_more_features)!!.visibility)
    }

    @Test
    fun withoutMatchesSupplierFeaturesTakeTheMainList() {
        val activity = activity()
        // With a null matched list and an empty unmatched list, the title falls back to the
        // supplier-features string. The two features become the main list's rows, and the separate
        // supplier section is hidden.
        val dialog = MatchesDialog(
            activity,
            MatchesParams(
                matchedRequirements = null,
                notMatchedRequirements = emptyList(),
                supplierFeatures = listOf(LoopSellingPoint("Verified supplier"), LoopSellingPoint("10 years")),
            ),
            isProductSearch = false,
        )
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(activity.getString(R.string.work_ai_search_supplier_features), dialog.findViewById<TextView>(R.id.tv_matches_title)!!.text.toString())
        val list = dialog.findViewById<RecyclerView>(R.id.recycler_view)!!
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ll_supplier_features)!!.visibility)
    }

    @Test
    fun supplierMatchesListMatchedBeforeUnmatched() {
        // One matched and one unmatched item give two rows, and the test expects the matched one
        // first.
        val dialog = SupplierMatchesDialog(activity(), R.style.AppHomeBottomSheet, "Why this supplier", listOf("Audited factory"), listOf("No samples"))
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Why this supplier", dialog.findViewById<TextView>(R.id.tv_professional_customization)!!.text.toString())
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerview)!!.laidOut()
        assertEquals(2, list.adapter!!.itemCount)
        // Row text is trimmed before the comparison, so padding around the text does not fail the
        // check.
        assertEquals("Audited factory", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_content).text.toString().trim())
        assertEquals("No samples", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_content).text.toString().trim())
    }
}
