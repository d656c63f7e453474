/*
 * Exercises AppSpaceManager's saved-space and switch rules, with team lists supplied by lambdas.
 * loadAccountCatalog keeps a saved team only while the list still contains it. selectSpaceByUser
 * accepts only a listed team together with the token from the latest beginSpaceSwitch. The manager
 * is initialised with the test application before each test, and its active space is cleared
 * after.
 */
package unnamed

import org.robolectric.RuntimeEnvironment
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.AvailableTeam
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The space rules the personal/team switch rests on: a saved team survives only while listed, a switch needs a listed team and a current token. */
@RunWith(RobolectricTestRunner::class)
class AppSpaceSwitchRulesTest {

    /**
     * Only the id varies between teams; every other field is fixed.
     */
    private fun team(id: String) = AvailableTeam(id, "t", "Team $id", "T", null, "MEMBER", null)

    @Before
    fun setUp() = AppSpaceManager.init(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = AppSpaceManager.clearActiveSpace()

    @Test
    fun catalogKeepsSavedTeamOnlyWhileListed() {
        AppSpaceManager.saveSelectedSpace("u1", AppSpaceId.team("t1"))
        // The list contains t1, so the saved t1 comes back selected.
        val kept = AppSpaceManager.loadAccountCatalog("u1", false) { listOf(team("t1"), team("t2")) }.getOrThrow()
        assertTrue(kept.isSelected)
        assertEquals(AppSpaceId.team("t1"), kept.space)

        // Cleared between accounts, so u2's catalog starts with no active space.
        AppSpaceManager.clearActiveSpace()
        AppSpaceManager.saveSelectedSpace("u2", AppSpaceId.team("gone"))
        val dropped = AppSpaceManager.loadAccountCatalog("u2", true) { listOf(team("t2")) }.getOrThrow()
        // The dropped team is forgotten; with teams listed the user has to choose.
        assertFalse(dropped.isSelected)
        assertTrue(dropped.canAdopt)
        // The saved entry for the missing team is removed from storage as well.
        assertNull(AppSpaceManager.getSavedSpace("u2"))
    }

    @Test
    fun switchNeedsListedTeamAndCurrentToken() {
        AppSpaceManager.loadAccountCatalog("u3", false) { listOf(team("t1")) }.getOrThrow()
        // A team missing from u3's catalog is refused as soon as the switch begins.
        assertThrows(IllegalStateException::class.java) { AppSpaceManager.beginSpaceSwitch("u3", AppSpaceId.team("other")) }
        // A later beginSpaceSwitch makes this token stale, even though it was issued for t1.
        val stale = AppSpaceManager.beginSpaceSwitch("u3", AppSpaceId.team("t1"))
        val token = AppSpaceManager.beginSpaceSwitch("u3", AppSpaceId.personal)
        assertThrows(IllegalStateException::class.java) {
            AppSpaceManager.selectSpaceByUser("u3", stale, AppSpaceId.team("t1"))
        }
        // The token has to be the latest, not the one for the target: the token issued for the
        // personal space still selects t1, which is then saved.
        AppSpaceManager.selectSpaceByUser("u3", token, AppSpaceId.team("t1"))
        assertTrue(AppSpaceManager.state.value.isSelected)
        assertEquals(AppSpaceId.team("t1"), AppSpaceManager.getSavedSpace("u3"))
    }
}
