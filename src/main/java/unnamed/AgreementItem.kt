package unnamed

/**
 * One term of the login agreement: the key of its text, its id, and how its checkbox behaves.
 */
data class AgreementItem(
    val agreementContentKey: String?,
    val agreementId: String?,
    val isDefaultChecked: Boolean,
    val isShowCheckbox: Boolean,
    val isMustChecked: Boolean
)
