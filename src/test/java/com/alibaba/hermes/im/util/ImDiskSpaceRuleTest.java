/*
 * Checks ImDiskCheckHelper's result pair against the remote config in namespace NS, changing the
 * config between calls within one test. With no config the result is false. With the switch on and
 * no size set it is true and records "200". With size "0" it is false with an empty map.
 */
package com.alibaba.hermes.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.orange.OrangeConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The low-storage warning of the chat: off unless the remote switch says "true"; when on, it fires
 * below the remote threshold (200 MB when none is set) and carries the numbers it compared.
 */
@RunWith(RobolectricTestRunner.class)
public class ImDiskSpaceRuleTest {
    private static final String NS = "getCommunicationDomainConfig";

    @Before
    public void setUp() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // OrangeConfig is a process-wide singleton, so the namespace is emptied to keep this
        // test's switch out of later tests.
        OrangeConfig.getInstance().setConfigs(NS, Collections.<String, String>emptyMap());
    }

    @Test
    public void warnsOnlyWhenSwitchedOnAndBelowThreshold() {
        assertFalse(ImDiskCheckHelper.checkDiskSpaceAndToastIfNecessary().first);

        Map<String, String> on = new HashMap<>();
        on.put("freeSpaceNotifyOn", "true");
        OrangeConfig.getInstance().setConfigs(NS, on);
        Pair<Boolean, HashMap<String, String>> result = ImDiskCheckHelper.checkDiskSpaceAndToastIfNecessary();
        assertTrue(result.first);
        // No freeSpaceNotifySize is set here, so the default threshold is the one compared and
        // reported.
        assertEquals("200", result.second.get("freeSpaceNotifySize"));

        // With a threshold of 0 the free space cannot fall below it, so the check returns false
        // and, as asserted, reports no numbers.
        on.put("freeSpaceNotifySize", "0");
        OrangeConfig.getInstance().setConfigs(NS, on);
        result = ImDiskCheckHelper.checkDiskSpaceAndToastIfNecessary();
        assertFalse(result.first);
        assertTrue(result.second.isEmpty());
    }
}
