/*
 * Turns a login agreement entity and the user's modal choice into what a login action submits:
 * either the entity itself, for the user to confirm, or a list of agreement ids. `create` picks
 * exactly one of these, or neither when there is no entity.
 */
package android.alibaba.member.login.agreement

data class LoginAgreementActionSnapshot(
    private val confirmationEntity: LoginAgreementEntity?,
    private val agreementIds: List<String>?,
) {
    fun getAgreementIdList(): List<String>? = agreementIds

    fun getEntity(): LoginAgreementEntity? = confirmationEntity

    companion object {
        @JvmStatic
        fun create(
            entity: LoginAgreementEntity?,
            modalAgreed: Boolean,
            confirmedIds: List<String>?
        ): LoginAgreementActionSnapshot {
            if (entity == null) {
                return LoginAgreementActionSnapshot(null, null)
            }
            // With a default-checked agreement and no modal agreement yet, the entity is returned
            // for confirmation and no ids are sent.
            if (entity.hasDefaultCheckedAgreement() && !modalAgreed) {
                return LoginAgreementActionSnapshot(entity, null)
            }

            if (modalAgreed && confirmedIds != null && confirmedIds.isNotEmpty()) {
                return LoginAgreementActionSnapshot(null, confirmedIds.toList())
            }

            // For example, items A (no checkbox), B (checked) and C (unchecked checkbox) give ids
            // [A, B]. Blank ids are dropped.
            return LoginAgreementActionSnapshot(
                null,
                entity.getAgreementList()
                    .filterNot { it.isShowCheckbox() && !it.isChecked() }
                    .mapNotNull { it.getAgreementId().takeUnless { id -> id.isNullOrBlank() } }
            )
        }
    }
}
