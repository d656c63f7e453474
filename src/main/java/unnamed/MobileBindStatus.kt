package unnamed

data class MobileBindStatus (
    val mobileBound: Boolean,

    /**
     * true if a mobile phone number still has to be bound to the account.
     */
    val needBindMobile: Boolean,
)
