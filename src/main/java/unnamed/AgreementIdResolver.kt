package unnamed

/**
 * The agreement ids a sign-in accepts when no agreement list came from the server: the terms of
 * use and the privacy policy of the app's site (the CN app has its own), once the user ticked
 * them; none before.
 */
object AgreementIdResolver {
    private val CN_IDS = listOf("terms_of_use_cn", "privacy_policy_cn")
    private val GLOBAL_IDS = listOf("terms_of_use", "privacy_policy")

    @JvmStatic
    fun resolve(cnApp: Boolean, checked: Boolean): List<String> = when {
        !checked -> emptyList()
        cnApp -> CN_IDS
        else -> GLOBAL_IDS
    }

    @JvmStatic
    fun agreementIds(cnApp: Boolean, checked: Boolean): List<String> = resolve(cnApp, checked)
}
