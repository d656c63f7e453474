/*
 * Checks CallbackUriParser. A page counts as the gateway callback only over https on the gateway
 * host, matched regardless of letter case, under the /partner/callback path. Credentials read from
 * the query win over those in the fragment.
 */
package unnamed

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The authorization callback page: which pages count as the gateway's callback and what credentials they carry. */
@RunWith(RobolectricTestRunner::class)
class CallbackUriParserTest {

    @Test
    fun onlyTheGatewayCallbackPageCountsAndQueryCredentialsWin() {
        assertTrue(CallbackUriParser.isGatewayCallback(Uri.parse("HTTPS://Auth-GW.example/partner/callback/done?code=1")))
        assertFalse(CallbackUriParser.isGatewayCallback(Uri.parse("http://auth-gw.example/partner/callback?code=1")))
        assertFalse(CallbackUriParser.isGatewayCallback(Uri.parse("https://evil.example/partner/callback?code=1")))

        val params = CallbackUriParser.parseAuthResult(
            Uri.parse("https://auth-gw.example/partner/callback?accessToken=q&state=s#x?access_token=f&code=c"),
        )
        assertEquals(AuthCallbackParams("q", "c", "s"), params)
        assertTrue(params.hasCredentials())
        // A state on its own does not count as credentials.
        assertFalse(CallbackUriParser.parseAuthResult(Uri.parse("https://auth-gw.example/partner/callback?state=s")).hasCredentials())
    }
}
