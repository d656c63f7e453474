/*
 * Checks under Robolectric that the detector finds no hook framework on the test device: the
 * yes/no check is false and it reports no framework name.
 */
package com.alibaba.android.sourcingbase.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XposedDetectorTest {
    @Test
    public void cleanDeviceHasNoHookFramework() {
        assertFalse(XposedDetector.isXposedOrSandhookRom());
        assertNull(XposedDetector.getCurrentXposedName());
    }
}
