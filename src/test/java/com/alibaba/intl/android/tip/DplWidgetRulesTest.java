/*
 * Checks CalcUtil's tip-box arithmetic, FontCompat's weight mapping, DPLTipLayout's child views
 * and DPLSwitch's state reports and drawing. The animation tests pause the choreographer and
 * advance the main looper clock in 10 ms steps through runFrames. They then call onDraw on a
 * canvas that only records the bounds of each drawn path, and judge the switch by the count and
 * position of those paths.
 */
package com.alibaba.intl.android.tip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.alibaba.intl.android.font.FontCompat;
import com.alibaba.intl.android.tip.strategy.CalcUtil;
import com.alibaba.intl.android.toggle.DPLSwitch;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Rules of the DPL widgets: tip placement, font weights, switch state changes. */
@RunWith(RobolectricTestRunner.class)
public class DplWidgetRulesTest {

    @Test
    public void placesTheTipBoxAndArrowAroundTheTarget() {
        // Target at (100,500), 60x40; box 200x80; no scroll.
        assertArrayEquals(new int[] {30, 420, 130, 500},
            CalcUtil.calcLocationTriangleDown(200, 80, 60, 40, new int[] {100, 500}, 0, 0));
        // The expected values match this arithmetic. Box left is 100 + 60/2 − 200/2 = 30. Pointing
        // down, the box top is 500 − 80 = 420, and the arrow sits at the target's centre x 130 and
        // its top edge 500. Pointing up, both the box and the arrow start at the target's bottom,
        // 500 + 40 = 540.
        assertArrayEquals(new int[] {30, 540, 130, 540},
            CalcUtil.calcLocationTriangleUp(200, 80, 60, 40, new int[] {100, 500}, 0, 0));
        // With a null target location, all four coordinates come back as 0.
        assertArrayEquals(new int[] {0, 0, 0, 0}, CalcUtil.calcLocationTriangleDown(200, 80, 60, 40, null, 0, 0));
    }

    @Test
    public void mapsFontWeightCodesToTextStyles() {
        // Codes 2, 3 and 5 map to bold, italic and bold-italic.
        assertEquals(Typeface.BOLD, FontCompat.getTextStyleByWeight(2, Typeface.NORMAL));
        assertEquals(Typeface.ITALIC, FontCompat.getTextStyleByWeight(3, Typeface.NORMAL));
        assertEquals(Typeface.BOLD_ITALIC, FontCompat.getTextStyleByWeight(5, Typeface.NORMAL));
        // Code 9 gives NORMAL, which is also the value passed as the second argument.
        assertEquals(Typeface.NORMAL, FontCompat.getTextStyleByWeight(9, Typeface.NORMAL));
    }

    @Test
    public void buildsATipWithItsArrowContentAndCloseIcon() {
        // The direction given to the constructor is read back unchanged.
        DPLTipLayout tip = new DPLTipLayout(RuntimeEnvironment.getApplication(), TipTriangleDirection.DOWN);
        assertEquals(TipTriangleDirection.DOWN, tip.getTriangleDirection());
        assertNotNull(tip.getImageViewClose());
        // Both ids must exist among the layout's children.
        assertNotNull(tip.findViewById(R.id.tip_triangle_view));
        assertNotNull(tip.findViewById(R.id.fl_content));
    }

    @Test
    public void switchReportsOnlyRealStateChangesEvenWhenDisabled() {
        DPLSwitch dplSwitch = new DPLSwitch(RuntimeEnvironment.getApplication());
        List<Boolean> reported = new ArrayList<>();
        dplSwitch.setOnCheckedChangedListener((view, checked) -> reported.add(checked));
        // The second setChecked(true, …) repeats the current state, so it adds no report.
        dplSwitch.setChecked(true, false);
        dplSwitch.setChecked(true, false);
        dplSwitch.setDisabled(true);
        // toggle() still flips a disabled switch and reports false, so the list ends as [true,
        // false].
        dplSwitch.toggle();
        assertEquals(List.of(true, false), reported);
        // Disabling also clears clickable, even though code can still toggle the switch.
        assertTrue(dplSwitch.isDisabled() && !dplSwitch.isClickable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void switchTurnedBackOnDuringItsOffAnimationDrawsTheKnobOnTheRight() {
        // With the choreographer paused, animation frames run only as runFrames advances the
        // looper clock.
        ShadowChoreographer.setPaused(true);
        DPLSwitch dplSwitch = new DPLSwitch(RuntimeEnvironment.getApplication());
        dplSwitch.setChecked(true, false);
        // The switch is turned off, then turned back on 20 ms into the off animation. It gets 150
        // ms to settle.
        dplSwitch.toggle();
        runFrames(20);
        dplSwitch.toggle();
        runFrames(150);
        // The third recorded path is the knob. Its centre to the right of the track's centre means
        // the switch is drawn in the on position.
        List<RectF> paths = drawnPaths(dplSwitch);
        // Track, knob shadow, knob.
        assertTrue(paths.get(2).centerX() > paths.get(0).centerX());
    }

    @Test
    public void switchHiddenDuringItsOnAnimationDrawsItsTickWhenShownAgain() {
        ShadowChoreographer.setPaused(true);
        // The switch sits in an activity's content view, so setVisibility acts on an attached
        // view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPLSwitch dplSwitch = new DPLSwitch(activity);
        activity.setContentView(dplSwitch);
        dplSwitch.toggle();
        runFrames(50);
        // The switch is hidden 50 ms into its on animation and stays hidden for 300 ms.
        dplSwitch.setVisibility(View.INVISIBLE);
        runFrames(300);
        dplSwitch.setVisibility(View.VISIBLE);
        // Track, knob shadow, knob and the tick's two strokes.
        assertEquals(5, drawnPaths(dplSwitch).size());
    }

    @Test
    public void switchTurnedOnAgainSoonAfterAnOnOffTogglesKeepsItsTickUntilTheKnobArrives() {
        ShadowChoreographer.setPaused(true);
        DPLSwitch dplSwitch = new DPLSwitch(RuntimeEnvironment.getApplication());
        // The sequence is on, off after 50 ms, and on again after 10 ms. Only 60 ms then pass, so
        // the knob is still travelling.
        dplSwitch.toggle();
        runFrames(50);
        dplSwitch.toggle();
        runFrames(10);
        dplSwitch.toggle();
        runFrames(60);
        // Track, knob shadow and knob: the first turn-on's tick start does not fire into this one.
        assertEquals(3, drawnPaths(dplSwitch).size());
    }

    /** Lets the given time pass in 10 ms steps, so the switch's animations run frame by frame. */
    private static void runFrames(int millis) {
        // This takes millis/10 steps, rounding up. For example 150 gives 15 steps, and 15 gives 2
        // steps, which is 20 ms.
        for (int i = 0; i < millis; i += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * onDraw is called directly, so only what the switch draws itself is captured.
     */
    private static List<RectF> drawnPaths(DPLSwitch dplSwitch) {
        List<RectF> paths = new ArrayList<>();
        // Only drawPath is overridden, so other draw calls still paint the 60x40 bitmap and are
        // not recorded. Each path adds just its exact bounds.
        dplSwitch.onDraw(new Canvas(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                paths.add(bounds);
            }
        });
        return paths;
    }
}
