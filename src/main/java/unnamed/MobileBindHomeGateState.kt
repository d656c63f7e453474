/*
 * Immutable state recording which account is under a mobile-bind check and which has passed; every
 * update returns a copy, or this same instance when the id is blank or does not match. A check
 * starts with withCheckingAccountId and ends through updatePassedAccount, withPassedAccountId,
 * clearCheckingAccountId or removeAccountId.
 */
package unnamed

/**
 * Tracks the account being checked and the account that passed the mobile bind home gate.
 */
data class MobileBindHomeGateState(
    val checkingAccountId: String? = null,
    val passedAccountId: String? = null,
) {
    fun withCheckingAccountId(accountId: String): MobileBindHomeGateState {
        return if (accountId.isBlank()) {
            this
        } else {
            copy(checkingAccountId = accountId)
        }
    }

    fun withPassedAccountId(accountId: String): MobileBindHomeGateState {
        return if (accountId.isBlank()) {
            this
        } else {
            copy(
                checkingAccountId = null,
                passedAccountId = accountId,
            )
        }
    }

    fun isPassedAccountId(accountId: String): Boolean {
        return !accountId.isBlank() && passedAccountId == accountId
    }

    fun removeAccountId(accountId: String): MobileBindHomeGateState {
        if (accountId.isBlank()) return this
        return copy(
            checkingAccountId = checkingAccountId.takeUnless { it == accountId },
            passedAccountId = passedAccountId.takeUnless { it == accountId },
        )
    }

    /**
     * Matches by plain equality, with no blank check like the other updates.
     */
    fun clearCheckingAccountId(accountId: String): MobileBindHomeGateState {
        if (checkingAccountId != accountId) return this
        return copy(checkingAccountId = null)
    }

    fun isUnrelatedAccount(accountId: String): Boolean {
        if (accountId.isBlank()) return false
        return checkingAccountId != accountId && passedAccountId != accountId
    }

    fun updatePassedAccount(
        accountId: String,
        status: MobileBindStatus,
    ): MobileBindHomeGateState {
        if (checkingAccountId != accountId) return this
        // Passing is withheld only when the mobile is unbound and binding is required:
        // mobileBound=false with needBindMobile=true keeps the old passed id, and any other
        // combination makes accountId the passed one.
        val shouldKeepPassed = !status.mobileBound && status.needBindMobile
        return copy(
            checkingAccountId = null,
            passedAccountId = if (shouldKeepPassed) passedAccountId else accountId,
        )
    }
}
