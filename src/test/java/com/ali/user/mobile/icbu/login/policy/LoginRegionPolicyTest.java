/*
 * Pins LoginRegionPolicy's answers case by case, with no Android runtime involved. The cases show
 * that the region is trimmed and compared without regard to case (" cn " passes for true), that a
 * mismatch in either direction is blocked, that a blank region is allowed, and that the
 * three-argument form with true in the middle lets a mismatch through.
 */
package com.ali.user.mobile.icbu.login.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ali.user.mobile.icbu.login.policy.LoginRegionPolicy.Decision;

import org.junit.Test;

/** The CN/global account region gate a finished login passes through. */
public class LoginRegionPolicyTest {

    @Test
    public void packageRegionMustMatchAccountRegion() {
        assertEquals(Decision.ALLOWED, LoginRegionPolicy.check(true, " cn "));
        assertEquals(Decision.BLOCKED, LoginRegionPolicy.check(true, "US"));
        assertEquals(Decision.BLOCKED, LoginRegionPolicy.check(false, "CN"));
        assertEquals(Decision.ALLOWED, LoginRegionPolicy.check(false, "  "));
        // This is the same as the blocked "US" case above, except that the added middle argument
        // is true.
        assertEquals(Decision.ALLOWED, LoginRegionPolicy.check(false, true, "US"));
    }

    @Test
    public void legacySessionRefreshNeedsSessionAndMismatch() {
        assertTrue(LoginRegionPolicy.shouldRefreshLegacySession(true, 29, 0, "sid", "US"));
        // An empty session id is enough to rule out a refresh, even with the same other arguments
        // as the true case above.
        assertFalse(LoginRegionPolicy.shouldRefreshLegacySession(true, 29, 0, "", "US"));
        // With the two numbers changed from 29, 0 to 1, 1, the same sid and region give no
        // refresh.
        assertFalse(LoginRegionPolicy.shouldRefreshLegacySession(true, 1, 1, "sid", "US"));
        // A capitalized "True" does not turn the region check on.
        assertFalse(LoginRegionPolicy.isRegionCheckEnabled("True"));
    }
}
