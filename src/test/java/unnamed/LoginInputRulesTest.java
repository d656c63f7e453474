/*
 * Pins small login rules as plain cases: when a mobile number allows login, when guided
 * verification is needed, and how SessionTimeUnits turns session timestamps into milliseconds and
 * ages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ali.user.mobile.icbu.login.policy.SessionTimeUnits;

import org.junit.Test;

public class LoginInputRulesTest {

    @Test
    public void mobileLoginNeedsElevenDigitsStartingWithOneUnlessSmsReadIsOn() {
        // With the first flag on, eleven digits starting with 1 pass, while a leading 2 or only
        // ten digits fail. With the flag off the same number fails. A true third argument still
        // allows login even with a null number.
        assertTrue(MobileValidator.allowsLogin(true, "13800000000", false));
        assertFalse(MobileValidator.allowsLogin(true, "23800000000", false));
        assertFalse(MobileValidator.allowsLogin(true, "1380000000", false));
        assertFalse(MobileValidator.allowsLogin(false, "13800000000", false));
        assertTrue(MobileValidator.allowsLogin(false, null, true));
    }

    @Test
    public void guidedVerificationOnlyForEmailOrMobileWhenNotVerified() {
        // The third argument must be exactly "email" in lower case and not null. A true fourth
        // argument gives false even for "mobile".
        assertTrue(MobileValidator.needsVerification(true, true, "email", false));
        assertFalse(MobileValidator.needsVerification(true, true, "Email", false));
        assertFalse(MobileValidator.needsVerification(true, true, "mobile", true));
        assertFalse(MobileValidator.needsVerification(true, true, null, false));
    }

    @Test
    public void sessionTimestampsInSecondsAreReadAsMillisAndFutureOnesAreTooOld() {
        // 1,700,000,000 is taken as seconds and multiplied by 1000. A value already in
        // milliseconds passes unchanged.
        assertEquals(1_700_000_000_000L, SessionTimeUnits.toMillis(1_700_000_000L));
        assertEquals(1_700_000_000_000L, SessionTimeUnits.toMillis(1_700_000_000_000L));
        assertEquals(5_000L, SessionTimeUnits.ageMillis(1_700_000_000L, 1_700_000_005_000L));
        // A timestamp 5 seconds after now gives Long.MAX_VALUE, as does zero, so both read as
        // older than any limit.
        assertEquals(Long.MAX_VALUE, SessionTimeUnits.ageMillis(1_700_000_010L, 1_700_000_005_000L));
        assertEquals(Long.MAX_VALUE, SessionTimeUnits.ageMillis(0L, 1_700_000_005_000L));
    }
}
