/*
 * Loads teams with TeamCatalogLoader against a stub gateway server, with the Mtop client pointed
 * at its host. The test seeds two teams and one membership through the stub's teams API. It then
 * calls the loader first with no session and then with a session registered for the member.
 */
package unnamed

import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.gateway.GatewayServer
import stubs.gateway.TeamsApi

@RunWith(RobolectricTestRunner::class)
class TeamCatalogGatewayTest {
    private lateinit var gateway: GatewayServer

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port; the gateway is stopped after each test.
        gateway = GatewayServer.withAllApis().start(0)
        MtopClient.init(RuntimeEnvironment.getApplication(), MtopRuntime().apply { onlineDomain = gateway.host })
    }

    @After
    fun tearDown() = gateway.stop()

    @Test
    fun signedInUserGetsTheTeamsHeBelongsToAndASignedOutOneIsRefused() {
        val teams = gateway.api<TeamsApi>(TeamsApi.NAME)
        teams.createTeam("t1", "T-001", "Buying team", "BT")
        teams.createTeam("t2", "T-002", "Other team", "OT")
        teams.join("4001", "t1", "OWNER")

        // Without a session the loader throws IllegalStateException rather than returning an empty
        // list.
        val signedOut = runCatching { TeamCatalogLoader().loadTeams() }
        assertTrue(signedOut.exceptionOrNull() is IllegalStateException)

        MtopClient.registerMultiAccountSession(gateway.sessions().open("4001"), "4001")
        val loaded = TeamCatalogLoader().loadTeams()
        // Only t1 comes back, with the role and short name from the seeded data; t2 exists, but
        // member 4001 never joined it.
        assertEquals(listOf("t1"), loaded.map { it.teamId })
        assertEquals("OWNER", loaded[0].role)
        assertEquals("BT", loaded[0].teamShortName)
    }
}
