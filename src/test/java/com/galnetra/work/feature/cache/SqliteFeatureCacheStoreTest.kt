/*
 * Runs SqliteFeatureCacheStore on a database file in the app cache, with a clock the test controls
 * and tight limits: 1000 ms retention and entries of at most 64 bytes. One agent-list key is
 * written and read back. Writes are then refused for bad JSON and for size. The key is read again
 * after the clock passes the retention.
 */
package com.galnetra.work.feature.cache

import com.galnetra.work.feature.FeatureEnvironment
import com.galnetra.work.feature.FeatureLinkType
import com.galnetra.work.feature.FeatureSource
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.FeatureCacheEntry
import unnamed.FeatureCacheKey
import unnamed.StorageLimits

@RunWith(RobolectricTestRunner::class)
class SqliteFeatureCacheStoreTest {

    @Test
    fun agentListSurvivesOnDiskUntilItsRetentionEndsAndOversizeOrBadPayloadsAreRefused() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        var now = 1_000L
        val limits = StorageLimits.defaults().copy(retentionMillis = 1_000L, maxEntryBytes = 64L)
        // The clock lambda reads the local now, so advancing now moves the store's time without
        // any waiting.
        val store = SqliteFeatureCacheStore(app, File(app.cacheDir, "feature.db"), limits, clock = { now })
        val key = FeatureCacheKey.forAgent("u1", FeatureLinkType.PC, FeatureEnvironment.PcEnvironment("d1"))
        fun entry(json: String) = FeatureCacheEntry(1, FeatureSource.COMMAND, json.toByteArray(), now, now)

        assertEquals(FeatureCacheWriteResult.WRITTEN, store.write(key, entry("""[{"id":"a1"}]""")))
        assertEquals("""[{"id":"a1"}]""", String(store.read(key, 1)!!.payload))
        assertEquals(FeatureCacheWriteResult.INVALID_PAYLOAD, store.write(key, entry("{oops")))
        // This payload is 83 bytes, "[" plus 40 copies of "1," plus "1]", which is over the
        // 64-byte limit.
        assertEquals(FeatureCacheWriteResult.ENTRY_OVERSIZE, store.write(key, entry("[" + "1,".repeat(40) + "1]")))

        // 1001 ms after the write, one past the 1000 ms retention, the entry is no longer
        // returned.
        now += 1_001L
        assertNull(store.read(key, 1))
    }
}
