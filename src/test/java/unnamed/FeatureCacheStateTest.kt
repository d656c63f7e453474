/*
 * Tests two parts of a feature cache. FeatureCacheKey factories build a scope string from a user
 * id, link type, feature kind and environment. FeatureStateStore decides whether a ResourceState
 * write replaces the stored state. The key tests check which environment fields change the key and
 * which inputs make the factories throw IllegalArgumentException. The store test runs one key
 * through a fixed order of writes, a version bump and a removal, so each assertion depends on the
 * calls before it.
 */
package unnamed

import com.galnetra.work.feature.FeatureEnvironment
import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureLinkType
import com.galnetra.work.feature.FeatureSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FeatureCacheStateTest {

    @Test
    fun agentKeyFollowsPcEpochButNotVpsEpoch() {
        // The two PC keys differ only by epoch, so unequal cacheKeys show that the PC epoch is
        // part of the scope.
        val pc1 = FeatureCacheKey.forAgent("u1", FeatureLinkType.PC, FeatureEnvironment.PcEnvironment("d1", epoch = 1))
        val pc2 = FeatureCacheKey.forAgent("u1", FeatureLinkType.PC, FeatureEnvironment.PcEnvironment("d1", epoch = 2))
        assertNotEquals(pc1.cacheKey, pc2.cacheKey)
        // This is the same pairing for VPS. Equal keys here show that the VPS epoch is left out of
        // the scope.
        val vps1 = FeatureCacheKey.forAgent("u1", FeatureLinkType.VPS, FeatureEnvironment.VpsEnvironment("t1", epoch = 1))
        val vps2 = FeatureCacheKey.forAgent("u1", FeatureLinkType.VPS, FeatureEnvironment.VpsEnvironment("t1", epoch = 2))
        assertEquals(vps1.cacheKey, vps2.cacheKey)
        // Trimmed ids give the same scope.
        val trimmed = FeatureCacheKey.forFeature("u1", FeatureLinkType.PC, FeatureKind.MODEL, FeatureEnvironment.PcEnvironment(" d1 "))
        val plain = FeatureCacheKey.forFeature("u1", FeatureLinkType.PC, FeatureKind.MODEL, FeatureEnvironment.PcEnvironment("d1"))
        assertEquals(plain.cacheKey, trimmed.cacheKey)
        // This pins the key length at 64 characters for these ids, so any change to how the key
        // string is built shows up here.
        assertEquals(64, plain.cacheKey.length)
    }

    @Test
    fun keyFactoriesRejectWrongKindsEnvironmentsAndBlankIds() {
        // forFeature throws for SKILL, and for a VPS link given a PC environment. It also throws
        // for a user id of one space. forSkill throws for an empty final string.
        assertThrows { FeatureCacheKey.forFeature("u1", FeatureLinkType.PC, FeatureKind.SKILL, FeatureEnvironment.PcEnvironment("d1")) }
        assertThrows { FeatureCacheKey.forFeature("u1", FeatureLinkType.VPS, FeatureKind.AGENT, FeatureEnvironment.PcEnvironment("d1")) }
        assertThrows { FeatureCacheKey.forFeature(" ", FeatureLinkType.PC, FeatureKind.AGENT, FeatureEnvironment.PcEnvironment("d1")) }
        assertThrows { FeatureCacheKey.forSkill("u1", FeatureLinkType.PC, FeatureEnvironment.PcEnvironment("d1"), "") }
    }

    @Test
    fun stateStoreDropsStaleGenerationsAndLowerPrioritySources() {
        val store = FeatureStateStore()
        val key = FeatureCacheKey.forDevice("u1")
        // Both writes are in generation 0. CACHE is stored into an empty slot and COMMAND then
        // replaces it; update returns whether the write was stored.
        assertTrue(store.update(key, state("cache", FeatureSource.CACHE, 0L)))
        assertTrue(store.update(key, state("command", FeatureSource.COMMAND, 0L)))
        // META ranks below COMMAND within the same generation.
        assertFalse(store.update(key, state("meta", FeatureSource.META, 0L)))
        assertEquals("command", store.require<String>(key).value)

        // incrementVersion returns the new generation, which is 1 after starting from 0.
        assertEquals(1L, store.incrementVersion(key))
        // A write started before the bump is dropped; one for the new generation replaces any source.
        assertFalse(store.update(key, state("late", FeatureSource.USER_SELECTION, 0L)))
        assertTrue(store.update(key, state("fresh", FeatureSource.AGENT_DEFAULT, 1L)))
        assertEquals("fresh", store.snapshotOrNull<String>(key)?.value)

        // Removal takes the key's accountKey rather than the key itself. The test then checks that
        // this key's entry reads back as null.
        store.removeByAccountKey(key.accountKey)
        assertEquals(null, store.snapshotOrNull<String>(key))
    }

    /**
     * Builds a state where only value, source and generation vary. The other three constructor
     * arguments are fixed at 0L, false and null.
     */
    private fun state(value: String, source: FeatureSource, generation: Long) =
        ResourceState(value, source, 0L, false, null, generation)

    /**
     * Passes only when the block throws IllegalArgumentException. A block that returns normally
     * gives a null exception and fails the assertion.
     */
    private fun assertThrows(block: () -> Unit) {
        val failed = runCatching(block).exceptionOrNull()
        assertTrue(failed is IllegalArgumentException)
    }
}
