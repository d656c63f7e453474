/*
 * Tests PendingReferenceStore, a shared object holding one pending Reference and the ids issued
 * from it. setPending stores a reference. issueReference turns a fresh reference with matching
 * text and scope into an id. consumeIssued and consumeHomeTaskCard check a sent message against
 * that id and scope. Every check takes its time as now, measured from the reference's createdAt,
 * and tearDown clears the pending reference.
 */
package com.galnetra.work.session

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PendingReferenceStoreTest {

    @After
    fun tearDown() = PendingReferenceStore.clearPending()

    /**
     * createdAt defaults to 1,000 ms, the point the freshness checks count from; the tracking
     * params always carry actionId a1.
     */
    private fun reference(text: String, scope: String? = null, createdAt: Long = 1_000L) =
        PendingReferenceStore.Reference(
            queryText = text,
            source = "home_task_card",
            category = "c",
            samplePosition = 0,
            createdAt = createdAt,
            trackingParams = mapOf("actionId" to "a1"),
            scope = scope,
        )

    @Test
    fun issuedReferenceMatchesMessageWithoutMentionOrQuotationOnce() {
        // The stored text has surrounding spaces, yet issueReference matches it with "hello", so
        // the text is compared without them.
        PendingReferenceStore.setPending(reference("  hello  ", scope = "s1"))
        val id = PendingReferenceStore.issueReference("hello", "s1", now = 2_000L)
        assertNotNull(id)
        // The message starts with a mention and a skill quotation; matching ignores both and
        // compares only the trailing "hello".
        val message = "@[Bot](plugin:p1) <skill_quotation x>q</skill_quotation>hello"
        // The scope differs from the issued one, so nothing is returned.
        assertNull(PendingReferenceStore.consumeIssued(message, "other", id, now = 3_000L))
        // A failed consume still removes the issued entry.
        assertNull(PendingReferenceStore.consumeIssued(message, "s1", id, now = 3_000L))

        // The first id was removed by the failed consume, so a new pending reference and a new id
        // are needed.
        PendingReferenceStore.setPending(reference("hello", scope = "s1"))
        val second = PendingReferenceStore.issueReference("hello", "s1", now = 2_000L)
        // With the right scope and id, the stripped message matches and the consume hands back the
        // reference.
        assertEquals("hello", PendingReferenceStore.consumeHomeTaskCard(message, "s1", second, now = 3_000L)?.queryText)
    }

    @Test
    fun pendingExpiresAfterFiveMinutesAndBlankTextClearsIt() {
        PendingReferenceStore.setPending(reference("hi"))
        // The reference stays fresh through exactly 300,000 ms after createdAt (1,000 + 300,000)
        // and goes stale one millisecond later.
        assertTrue(PendingReferenceStore.isPendingFresh("hi", now = 1_000L + 300_000L))
        assertFalse(PendingReferenceStore.isPendingFresh("hi", now = 1_000L + 300_001L))
        assertNull(PendingReferenceStore.issueReference("hi", now = 1_000L))

        PendingReferenceStore.setPending(reference("hi"))
        // A blank text replaces the earlier reference rather than keeping it, so no action id is
        // left pending.
        PendingReferenceStore.setPending(reference("   "))
        assertNull(PendingReferenceStore.pendingHomeTaskCardActionId())

        PendingReferenceStore.setPending(reference("hi", scope = "s1"))
        // Consuming the action hands back the pending reference with its tracking params.
        assertEquals("a1", PendingReferenceStore.consumeHomeTaskCardAction("hi", "s1", now = 2_000L)?.trackingParams?.get("actionId"))
        // The consume also clears the pending reference, so no action id remains afterwards.
        assertNull(PendingReferenceStore.pendingHomeTaskCardActionId())
    }
}
