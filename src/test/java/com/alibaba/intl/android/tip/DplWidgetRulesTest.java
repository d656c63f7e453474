package com.alibaba.intl.android.tip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.alibaba.intl.android.font.FontCompat;
import com.alibaba.intl.android.tip.strategy.CalcUtil;
import com.alibaba.intl.android.toggle.DPLSwitch;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Rules of the DPL widgets: tip placement, font weights, switch state changes. */
@RunWith(RobolectricTestRunner.class)
public class DplWidgetRulesTest {

    @Test
    public void placesTheTipBoxAndArrowAroundTheTarget() {
        // Target at (100,500), 60x40; box 200x80; no scroll.
        assertArrayEquals(new int[] {30, 420, 130, 500},
            CalcUtil.calcLocationTriangleDown(200, 80, 60, 40, new int[] {100, 500}, 0, 0));
        assertArrayEquals(new int[] {30, 540, 130, 540},
            CalcUtil.calcLocationTriangleUp(200, 80, 60, 40, new int[] {100, 500}, 0, 0));
        assertArrayEquals(new int[] {0, 0, 0, 0}, CalcUtil.calcLocationTriangleDown(200, 80, 60, 40, null, 0, 0));
    }

    @Test
    public void mapsFontWeightCodesToTextStyles() {
        assertEquals(Typeface.BOLD, FontCompat.getTextStyleByWeight(2, Typeface.NORMAL));
        assertEquals(Typeface.ITALIC, FontCompat.getTextStyleByWeight(3, Typeface.NORMAL));
        assertEquals(Typeface.BOLD_ITALIC, FontCompat.getTextStyleByWeight(5, Typeface.NORMAL));
        assertEquals(Typeface.NORMAL, FontCompat.getTextStyleByWeight(9, Typeface.NORMAL));
    }

    @Test
    public void buildsATipWithItsArrowContentAndCloseIcon() {
        DPLTipLayout tip = new DPLTipLayout(RuntimeEnvironment.getApplication(), TipTriangleDirection.DOWN);
        assertEquals(TipTriangleDirection.DOWN, tip.getTriangleDirection());
        assertNotNull(tip.getImageViewClose());
        assertNotNull(tip.findViewById(R.id.tip_triangle_view));
        assertNotNull(tip.findViewById(R.id.fl_content));
    }

    @Test
    public void switchReportsOnlyRealStateChangesEvenWhenDisabled() {
        DPLSwitch dplSwitch = new DPLSwitch(RuntimeEnvironment.getApplication());
        List<Boolean> reported = new ArrayList<>();
        dplSwitch.setOnCheckedChangedListener((view, checked) -> reported.add(checked));
        dplSwitch.setChecked(true, false);
        dplSwitch.setChecked(true, false);
        dplSwitch.setDisabled(true);
        dplSwitch.toggle();
        assertEquals(List.of(true, false), reported);
        assertTrue(dplSwitch.isDisabled() && !dplSwitch.isClickable());
    }
}
