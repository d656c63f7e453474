/*
 * Holds at most one pending reference, a query text with its source and tracking data, and checks
 * it against the message that is later sent. A reference counts only within five minutes of
 * creation, and only when its text equals the sent message after normalize strips skill quotation
 * blocks and a leading plugin mention. Callers either consume the pending reference directly, or
 * issue it under a random id and later consume or release that id. Clears of the single pending
 * slot use compare-and-set, so they take effect only if the slot still holds the reference that
 * was examined.
 */
package com.galnetra.work.session

import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

object PendingReferenceStore {
    /**
     * This is five minutes, or 300000 ms. Any age outside 0..MAX_AGE_MS, including a negative one,
     * counts as expired.
     */
    private const val MAX_AGE_MS = 5 * 60 * 1000L

    data class Reference(
        val queryText: String,
        val source: String,
        val category: String,
        val samplePosition: Int,
        val createdAt: Long = SystemClock.elapsedRealtime(),
        val trackingParams: Map<String, String> = emptyMap(),
        val scope: String? = null,
    )

    private val pending = AtomicReference<Reference?>()
    private val issuedReferences = ConcurrentHashMap<String, Reference>()

    fun setPending(reference: Reference) {
        /**
         * The stored text is only trimmed, while incoming messages go through normalize before
         * comparison. Blank text empties the slot.
         */
        val normalized = reference.queryText.trim()
        if (normalized.isEmpty()) {
            pending.set(null)
        } else {
            pending.set(reference.copy(queryText = normalized))
        }
    }

    fun clearPending() {
        pending.set(null)
    }

    fun issueReference(message: String, scope: String? = null, now: Long = SystemClock.elapsedRealtime()): String? {
        // Expired issued entries are pruned on each issue, since otherwise they leave only through
        // consume or release.
        issuedReferences.entries.removeIf { now - it.value.createdAt !in 0..MAX_AGE_MS }
        // The slot is emptied even when the validation below fails, so a stale or mismatched
        // reference cannot be issued later.
        val reference = pending.getAndSet(null) ?: return null
        if (!reference.isValid(message, scope, now)) return null
        val id = UUID.randomUUID().toString()
        issuedReferences[id] = reference
        return id
    }

    fun releaseReference(referenceId: String?) {
        referenceId?.let(issuedReferences::remove)
    }

    // Drops the pending reference unless its text equals the normalized message.
    fun clearIfMatches(message: String) {
        val normalized = normalize(message)
        while (true) {
            val current = pending.get() ?: return
            // A failed compare-and-set means another thread changed the slot, so the loop reads it
            // again.
            if (current.queryText == normalized || pending.compareAndSet(current, null)) return
        }
    }

    fun clearByActionId(actionId: String?) {
        if (actionId == null) return
        val current = pending.get() ?: return
        // The slot is cleared only if it still holds the reference that carried this actionId.
        if (current.trackingParams["actionId"] == actionId) {
            pending.compareAndSet(current, null)
        }
    }

    fun consumeHomeTaskCardAction(
        message: String,
        scope: String,
        actionId: String? = pendingHomeTaskCardActionId(),
        now: Long = SystemClock.elapsedRealtime(),
    ): Reference? {
        val current = pending.get() ?: return null
        if (actionId != null &&
            current.trackingParams["actionId"] == actionId &&
            current.scope == scope &&
            current.source == "home_task_card" &&
            isPendingFresh(message, now) &&
            pending.compareAndSet(current, null)
        ) return current
        return null
    }

    fun pendingHomeTaskCardActionId(): String? =
        pending.get()
            ?.takeIf { it.source == "home_task_card" }
            ?.trackingParams
            ?.get("actionId")

    fun consumeIssued(
        message: String,
        scope: String? = null,
        referenceId: String? = null,
        now: Long = SystemClock.elapsedRealtime(),
    ): Reference? = referenceId
        ?.let(issuedReferences::remove)
        ?.takeIf { it.isValid(message, scope, now) }

    fun consumeHomeTaskCard(
        message: String,
        scope: String,
        referenceId: String?,
        now: Long = SystemClock.elapsedRealtime(),
    ): Reference? = consumeIssued(message, scope, referenceId, now)
        ?.takeIf { it.source == "home_task_card" }

    // An expired pending reference is dropped here.
    fun isPendingFresh(message: String, now: Long = SystemClock.elapsedRealtime()): Boolean {
        val current = pending.get() ?: return false
        val age = now - current.createdAt
        if (age !in 0..MAX_AGE_MS) {
            pending.compareAndSet(current, null)
            return false
        }
        return current.queryText == normalize(message)
    }

    private fun Reference.isValid(message: String, scope: String?, now: Long): Boolean {
        val age = now - createdAt
        return age in 0..MAX_AGE_MS &&
            (this.scope == null || this.scope == scope) &&
            queryText == normalize(message)
    }

    private fun normalize(message: String): String {
        var result = message
        var tagStart = result.indexOf("<skill_quotation")
        while (tagStart >= 0) {
            val tagEnd = result.indexOf("</skill_quotation>", tagStart)
            // An unclosed tag stops the stripping and leaves the rest of the text unchanged.
            if (tagEnd < 0) break
            result = result.substring(0, tagStart) +
                result.substring(tagEnd + "</skill_quotation>".length)
            tagStart = result.indexOf("<skill_quotation")
        }

        val trimmed = result.trim()
        // For example, "@[Docs](plugin:p1) summarise this" becomes "summarise this". The check
        // separator > 1 requires a mention name of at least one character.
        if (trimmed.startsWith("@[")) {
            val separator = trimmed.indexOf("](plugin:")
            val end = separator.takeIf { it >= 0 }?.let { trimmed.indexOf(')', startIndex = it) } ?: -1
            if (separator > 1 && end >= 0) return trimmed.substring(end + 1).trim()
        }
        return trimmed
    }
}
