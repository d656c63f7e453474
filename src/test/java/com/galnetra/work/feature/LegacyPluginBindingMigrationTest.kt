/*
 * Backs LegacyPluginBindingMigration with an in-memory map of string sets. migrate runs with
 * lambdas that list the plugins and enable one, and failures are collected. In the first test p2
 * fails once, and the conversation stays unmarked until a retry that enables only p2. The second
 * test checks that a revision lower than the current one counts as unconfirmed. It also checks
 * that protocol-1 bindings come back unchanged without the plugin list being read.
 */
package com.galnetra.work.feature

import com.galnetra.work.feature.selection.LegacyPluginBindingMigration
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LegacyPluginBindingMigrationTest {

    private val sets = mutableMapOf<String, Set<String>>()
    /**
     * Reads and writes go to the sets map, which isBound is later queried against with keys such
     * as "plugins:s" and "conversations:s".
     */
    private val migration = LegacyPluginBindingMigration({ sets[it].orEmpty() }, { key, value -> sets[key] = value })

    @Test
    fun failedPluginKeepsConversationUnmigratedAndRetryEnablesOnlyTheRest() = runBlocking {
        // p0 is already in the initial bindings, so only p1 and p2 are enabled. p2 throws, which
        // is reported once and leaves c1 unmarked, while p0 is recorded as bound.
        val initial = AgentPluginBindings("a1", listOf("p0"), 1L, 2)
        val enabled = mutableListOf<String>()
        var failP2 = true
        val failures = mutableListOf<Exception>()
        val enable: suspend (String) -> AgentPluginBindings = { id ->
            enabled += id
            if (id == "p2" && failP2) error("offline")
            AgentPluginBindings("a1", listOf("p0", id), 2L, 2)
        }
        migration.migrate("s", "c1", initial, {}, { listOf("p0", "p1", "p2") }, enable) { failures += it }
        assertEquals(listOf("p1", "p2"), enabled)
        assertEquals(1, failures.size)
        assertFalse(migration.isBound("conversations:s", "c1"))
        assertTrue(migration.isBound("plugins:s", "p0"))

        failP2 = false
        enabled.clear()
        // On the retry only p2 is enabled, so p1's earlier success is kept. The result carries
        // revision 2 from the enable call.
        val result = migration.migrate("s", "c1", initial, {}, { listOf("p0", "p1", "p2") }, enable) { failures += it }
        assertEquals(listOf("p2"), enabled)
        assertTrue(migration.isBound("conversations:s", "c1"))
        assertEquals(2L, result.revision)
    }

    @Test
    fun unconfirmedEnableIsReportedAndOldProtocolIsLeftAlone() = runBlocking {
        val failures = mutableListOf<Exception>()
        val initial = AgentPluginBindings("a1", emptyList(), 5L, 2)
        // A lower revision than the current one is not a confirmation.
        migration.migrate("s", "c1", initial, {}, { listOf("p1") }, { AgentPluginBindings("a1", listOf("p1"), 4L, 2) }) { failures += it }
        assertEquals("Plugin migration was not confirmed", failures.single().message)

        // Bindings with a null revision and protocol 1 come back equal to the input, and the
        // plugin-list lambda never runs.
        val legacy = AgentPluginBindings("a1", emptyList(), null, 1)
        var read = false
        val out = migration.migrate("s", "c2", legacy, {}, { read = true; listOf("p1") }, { error("unused") }) {}
        assertEquals(legacy, out)
        assertFalse(read)
    }
}
