/*
 * Exercises AccioDPLSwitch directly: its width from the switchWidth attribute, the paths onDraw
 * draws after a mix of setChecked and toggle calls, and whether a non-animated setChecked
 * invalidates an attached switch. It also checks mTickAnimationControlVal after an animated
 * turn-on is cut short. Animations advance only as the tests idle the main looper, so the waits
 * follow the switch's timings.
 */
package com.galnetra.android.toggle

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.galnetra.android.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Two switches laid out with different sizes each keep their own; a switch draws the look of its state. */
@RunWith(RobolectricTestRunner::class)
class AccioDPLSwitchTest {

    @Test
    fun eachSwitchIsMeasuredAtItsOwnLayoutSize() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun switch(width: String) =
            AccioDPLSwitch(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.switchWidth, width).build())
        val small = switch("40px")
        // This switch is built and dropped; it only has to come after small, so a width kept
        // across instances would show as 90.
        switch("90px")
        // measure(0, 0) is UNSPECIFIED on both sides, so the width comes from the attribute alone.
        small.measure(0, 0)
        assertEquals(40, small.measuredWidth)
    }

    @Test
    fun switchTurnedOnWithoutAnimationAfterAnAnimatedTurnOffDrawsItsTick() {
        val switch = AccioDPLSwitch(Robolectric.buildActivity(Activity::class.java).setup().get())
        switch.setChecked(true, false)
        switch.toggle()
        // 300 ms of looper time lets the animated turn-off run before the switch is set on again.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        switch.setChecked(true, false)
        var paths = 0
        // A Canvas whose drawPath only counts calls, so nothing is painted and only the number of
        // paths is checked.
        switch.onDraw(object : Canvas(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)) {
            override fun drawPath(path: Path, paint: Paint) {
                paths++
            }
        })
        // Track, thumb shadow, thumb and the tick's two strokes.
        assertEquals(5, paths)
    }

    @Test
    fun switchSetWithoutAnimationOnScreenIsRedrawn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val switch = AccioDPLSwitch(activity)
        activity.setContentView(switch)
        // Attaching already invalidated the switch; clearing the flag leaves only what setChecked
        // causes.
        shadowOf(switch).clearWasInvalidated()
        switch.setChecked(true, false)
        assertTrue(shadowOf(switch).wasInvalidated())
    }

    @Test
    fun switchSetOnAgainWithoutAnimationDuringAnAnimatedTurnOnKeepsItsWholeTick() {
        ShadowChoreographer.setPaused(true)
        val switch = AccioDPLSwitch(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Set again before the tick starts growing (100 ms in), then while it grows.
        for (wait in listOf(50, 120)) {
            switch.setChecked(false, false)
            switch.toggle()
            // The looper moves in ten-millisecond steps: 50 ms stops before the tick starts
            // growing at 100 ms, and 120 ms stops while it grows.
            repeat(wait / 10) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS) }
            switch.setChecked(false, false)
            switch.setChecked(true, false)
            repeat(6) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS) }
            assertEquals(1f, switch.mTickAnimationControlVal)
        }
    }
}
