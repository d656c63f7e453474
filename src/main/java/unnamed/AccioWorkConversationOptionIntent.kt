/*
 * Records a time-limited conversation option for one account, agent, target and link type, and
 * checks later whether a request still falls within it. create sets the expiry to now plus a TTL,
 * which is thirty minutes by default. matches accepts only while that expiry is strictly in the
 * future and all four identifiers are equal. source is stored but never compared.
 */
package unnamed

data class AccioWorkConversationOptionIntent(
    val source: String,
    val accountId: String,
    val agentId: String,
    val targetId: String,
    val linkType: String,
    val expiresAt: Long
) {
    /**
     * The expiry test is strict: with expiresAt 1000 and now 1000, the result is false.
     */
    fun matches(
        accountId: String,
        agentId: String,
        targetId: String,
        linkType: String,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        return expiresAt > now &&
                this.accountId == accountId &&
                this.agentId == agentId &&
                this.targetId == targetId &&
                this.linkType == linkType
    }

    companion object {
        const val DEFAULT_TTL_MS: Long = 30 * 60 * 1000L

        fun create(
            source: String,
            accountId: String,
            agentId: String,
            targetId: String,
            linkType: String,
            now: Long = System.currentTimeMillis(),
            ttlMs: Long = DEFAULT_TTL_MS
        ): AccioWorkConversationOptionIntent {
            return AccioWorkConversationOptionIntent(
                source = source,
                accountId = accountId,
                agentId = agentId,
                targetId = targetId,
                linkType = linkType,
                expiresAt = now + ttlMs
            )
        }
    }
}
