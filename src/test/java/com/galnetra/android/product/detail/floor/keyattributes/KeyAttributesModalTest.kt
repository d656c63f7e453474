/*
 * Checks two floor sheets in a bare FragmentActivity. The first builds a key-attributes floor,
 * puts it in the activity's FloorViewModel, creates and binds its holder through
 * KeyAttributeAdapter, taps the header and reads the "key_attributes_modal" sheet's section
 * titles, keys and values with texts. The second shows a TitleInfoModalFragment, recreates the
 * activity and expects the restored sheet to show the same title and content.
 */
package com.galnetra.android.product.detail.floor.keyattributes

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.galnetra.android.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.alibaba.support.analytics.PageTrackInfo
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import unnamed.Attribute
import unnamed.FloorContext
import unnamed.FloorViewModel
import unnamed.KeyAttributeAdapter
import unnamed.KeyAttributesItemModel
import unnamed.SupplierFloorModel
import com.galnetra.android.product.detail.floor.supplier.TitleInfoModalFragment

/** J082: tapping the key-attributes floor opens its sheet, one section per kind of data, in a fixed order; a floor's sheet outlives a rotation. */
@RunWith(RobolectricTestRunner::class)
class KeyAttributesModalTest {

    /**
     * Depth-first walk collecting, in layout order, the text of each visible TextView with the
     * given id; the order matters because the assertions compare ordered lists.
     */
    private fun texts(view: View, id: Int): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.id == id && v is TextView && v.visibility == View.VISIBLE) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    @Test
    fun sheetListsAttributesCapabilitiesAndDeliveryUnderTheirHeaders() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Gives the activity an AppCompat theme before any floor view is inflated from it.
        activity.setTheme(R.style.Theme_AppCompat_Light)
        val floor = KeyAttributesItemModel(
            "keyAttributes", "Specs",
            attributes = listOf(Attribute("Material", "Steel")),
            capabilityTags = listOf("OEM"),
            deliveryAttrs = listOf(Attribute("Lead time", "7 days")),
        )
        // The same floor goes into the activity-scoped FloorViewModel, which outlives recreation,
        // and is bound to the holder below.
        ViewModelProvider(activity).get(FloorViewModel::class.java).setFloorModels(listOf(floor))
        // Suppresses the warning on the unchecked cast of createViewHolder's result to a typed
        // holder.
        @Suppress("UNCHECKED_CAST")
        val holder = KeyAttributeAdapter(FloorContext(productId = "p1"))
            .createViewHolder(activity, FrameLayout(activity), PageTrackInfo("productDetail")) as unnamed.BindableViewHolder<KeyAttributesItemModel>
        holder.bind(floor)
        holder.itemView.findViewById<View>(R.id.key_attributes_header).performClick()
        // Idles so the sheet's show transaction commits before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()

        val sheet = activity.supportFragmentManager.findFragmentByTag("key_attributes_modal") as DialogFragment

        val root = sheet.requireView()
        assertEquals("Specs", root.findViewById<TextView>(R.id.tv_modal_title).text.toString())
        // Three sections in this order: key attributes, capabilities, delivery.
        assertEquals(
            listOf(activity.getString(R.string.detail_product_key_attributes), activity.getString(R.string.detail_product_capabilities),
                activity.getString(R.string.detail_delivery_attributes)),
            texts(root, R.id.tv_section_title))
        // The capability tag has no key, so keys list only Material and Lead time while values
        // list three, with OEM between them.
        assertEquals(listOf("Material", "Lead time"), texts(root, R.id.tv_attribute_key))
        assertEquals(listOf("Steel", "OEM", "7 days"), texts(root, R.id.tv_attribute_value))
    }

    @Test
    fun supplierInfoSheetIsShownAgainAfterARotation() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // A supplier floor is placed in the FloorViewModel before the sheet is shown.
        ViewModelProvider(controller.get()).get(FloorViewModel::class.java).setFloorModels(listOf(SupplierFloorModel("supplier")))
        TitleInfoModalFragment("Response rate", "Replies within a day").show(controller.get().supportFragmentManager, "TitleInfoModal")
        shadowOf(Looper.getMainLooper()).idle()

        // recreate() destroys and rebuilds the activity; the fragment manager restores the dialog,
        // which must come back with the same texts.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()

        val root = (controller.get().supportFragmentManager.findFragmentByTag("TitleInfoModal") as DialogFragment).requireView()
        assertEquals("Response rate", root.findViewById<TextView>(R.id.tv_modal_title).text.toString())
        assertEquals("Replies within a day", root.findViewById<TextView>(R.id.tv_content).text.toString())
    }
}
