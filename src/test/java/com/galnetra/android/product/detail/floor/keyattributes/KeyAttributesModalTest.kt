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
import unnamed.Attribute
import unnamed.FloorViewModel
import unnamed.KeyAttributesItemModel

/** J082: the key-attributes sheet shows the page's key-attributes floor, one section per kind of data, in a fixed order. */
@RunWith(RobolectricTestRunner::class)
class KeyAttributesModalTest {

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
        activity.setTheme(R.style.Theme_AppCompat_Light)
        ViewModelProvider(activity).get(FloorViewModel::class.java).setFloorModels(listOf(
            KeyAttributesItemModel(
                "keyAttributes", "Specs",
                attributes = listOf(Attribute("Material", "Steel")),
                capabilityTags = listOf("OEM"),
                deliveryAttrs = listOf(Attribute("Lead time", "7 days")),
            )))

        val sheet = KeyAttributesModalFragment()
        sheet.show(activity.supportFragmentManager, "keyAttributes")
        shadowOf(Looper.getMainLooper()).idle()

        val root = sheet.requireView()
        assertEquals("Specs", root.findViewById<TextView>(R.id.tv_modal_title).text.toString())
        assertEquals(
            listOf(activity.getString(R.string.detail_product_key_attributes), activity.getString(R.string.detail_product_capabilities),
                activity.getString(R.string.detail_delivery_attributes)),
            texts(root, R.id.tv_section_title))
        assertEquals(listOf("Material", "Lead time"), texts(root, R.id.tv_attribute_key))
        assertEquals(listOf("Steel", "OEM", "7 days"), texts(root, R.id.tv_attribute_value))
    }
}
