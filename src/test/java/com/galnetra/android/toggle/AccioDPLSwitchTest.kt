package com.galnetra.android.toggle

import android.app.Activity
import com.galnetra.android.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Two switches laid out with different sizes each keep their own. */
@RunWith(RobolectricTestRunner::class)
class AccioDPLSwitchTest {

    @Test
    fun eachSwitchIsMeasuredAtItsOwnLayoutSize() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun switch(width: String) =
            AccioDPLSwitch(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.switchWidth, width).build())
        val small = switch("40px")
        switch("90px")
        small.measure(0, 0)
        assertEquals(40, small.measuredWidth)
    }
}
