/*
 * Turns a MembershipInfo payload into credit counts for display: plain remaining totals, and
 * CreditSlot values of used against total for each credit source. Every function accepts null and
 * then yields 0 or an empty slot. remainingCredits and agentRemainingQuota switch on
 * SubscriptionConfigHelper.isUsageCreditEnabled between the credit quota fields and the agentQuota
 * and invite fields. totalSlot combines giftSlot, agentSlot and sumSlots, but prefers the
 * payload's own creditTotal and creditRemaining when they are present.
 */
package unnamed

object CreditCalculator {
    data class CreditSlot(val used: Int, val total: Int) {
        fun hasTotal():Boolean = total > 0
        /** A section with no credits at all is not shown. */
        val shouldShow: Boolean get() = hasTotal()
        /**
         * Spending more than the total gives 0 rather than a negative count.
         */
        val remaining: Int get() = (total-used).coerceAtLeast(0)
        /**
         * The product is taken in Long so used * 100 cannot overflow Int; for example used 3 of
         * total 8 gives 37 after truncation, and used above total clamps to 100.
         */
        val usedPercent: Int get() = if (total <= 0) 0 else ((used * 100L / total).toInt()).coerceIn(0, 100)
    }

    @JvmStatic
    fun remainingCredits(payload: MembershipInfo?): Int{
        if (payload == null) return 0
        // With usage credits on, a payload-level creditRemaining wins; otherwise agent credit
        // remaining and invite credit remaining are added, for example 40 + 10 = 50.
        return if (SubscriptionConfigHelper.isUsageCreditEnabled) {
            val remaining = payload.creditRemaining
            if (remaining != null) return remaining
            val entitleRemaining = payload.entitlement?.agentCreditQuota?.remaining ?: 0
            entitleRemaining + (payload.inviteEntitlement?.creditRemaining ?: 0)
        } else {
            inviteRemaining(payload)
        }
    }

    @JvmStatic
    fun agentRemainingQuota(payload: MembershipInfo?): Int {
        if (payload == null) return 0
        // The other mode subtracts agentQuota.used from agentQuota.total, and gives 0 when either
        // the entitlement or the quota is absent.
        return if (SubscriptionConfigHelper.isUsageCreditEnabled) {
            payload.entitlement?.agentCreditQuota?.remaining ?: 0
        } else {
            (payload.entitlement?.agentQuota?.let { total -> total.total - total.used }) ?: 0
        }
    }

    @JvmStatic
    fun giftSlot(payload: MembershipInfo?): CreditSlot =
        (payload?.giftEntitlement?.let {
            CreditSlot(used = it.creditUsed, total = it.creditTotal)
        }) ?: CreditSlot(0, 0)

    @JvmStatic
    fun sumSlots(payload: MembershipInfo?): CreditSlot {
        if (payload == null) return CreditSlot(0, 0)
        var used = 0
        var total = 0
        payload.boosterPackEntitlement?.let {
            used += it.creditUsed
            total += it.creditTotal
        }
        payload.inviteEntitlement?.let {
            used += it.creditUsed
            total += it.creditTotal
        }
        payload.phoenixFirstGiftQuota?.let {
            used += it.creditUsed
            total += it.creditTotal
        }
        return CreditSlot(used, total)
    }

    @JvmStatic
    fun memberSlot(payload: MembershipInfo?): CreditSlot =
        (payload?.entitlement?.agentCreditQuota?.let {
            val memberUsed = it.memberCreditUsed
            val memberLimit = it.memberCreditLimit
            CreditSlot(used = memberUsed, total = memberLimit)
        }) ?: CreditSlot(0, 0)

    @JvmStatic
    fun agentSlot(payload: MembershipInfo?): CreditSlot =
        (payload?.entitlement?.let {
            // agentCreditQuota is preferred over agentQuota, and an entitlement with neither still
            // yields an empty slot.
            it.agentCreditQuota?.let { credit ->
                CreditSlot(used = credit.used, total = credit.total)
            } ?: it.agentQuota?.let { quota ->
                CreditSlot(used = quota.used, total = quota.total)
            } ?: CreditSlot(0, 0)
        }) ?: CreditSlot(0, 0)

    @JvmStatic
    fun totalSlot(payload: MembershipInfo?): CreditSlot {
        if (payload == null) return CreditSlot(0, 0)
        val gift = giftSlot(payload)
        val member = agentSlot(payload)
        val sum = sumSlots(payload)
        // Example: with no creditTotal and totals of 100 gift, 200 agent and 50 summed, total is
        // 350; a creditRemaining of 300 then makes used 50, and without it the three used counts
        // are added.
        val total = payload.creditTotal ?: (gift.total + member.total + sum.total)
        val creditRemaining = payload.creditRemaining
        val used = when {
            creditRemaining != null -> (total - creditRemaining).coerceAtLeast(0)
            else -> gift.used + member.used + sum.used
        }
        return CreditSlot(used, total)
    }

    fun inviteRemaining(payload: MembershipInfo?): Int {
        if (payload == null) return 0
        val quota = payload.entitlement?.agentQuota
        val total = quota?.total ?: 0
        val used = quota?.used ?: 0
        val invite = payload.inviteEntitlement
        // Absent quota or invite parts count as 0; for example totals 10 and 5 with used 12 and 1
        // give 10 + 5 - 12 - 1 = 2.
        return total + (invite?.total ?: 0) - used - (invite?.used ?: 0)
    }
}
