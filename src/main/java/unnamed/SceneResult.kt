package unnamed

/**
 * The home promotion scene: the task config ([scene], null when absent or invalid) and the home
 * agent entries, read from components of the onboarding scene config.
 */
internal data class SceneResult(
    val scene: ChatConfig?,
    val entries: List<HomeAgentEntry>,
) {
    companion object {
        // The server's component names are not named anywhere else in the sources; these follow
        // the onboarding components' form ("workOnboardingV3" / "workOnboardingCNV3").
        private const val HOME_AGENT_COMPONENT = "workHomeAgentEntry"
        private const val HOME_AGENT_COMPONENT_CN = "workHomeAgentEntryCN"
        private const val CONFIG_COMPONENT = "workHomeTask"
        private const val CONFIG_COMPONENT_CN = "workHomeTaskCN"

        fun empty(): SceneResult = SceneResult(null, emptyList())

        fun homeAgentComponentName(isAccioCn: Boolean): String =
            if (isAccioCn) HOME_AGENT_COMPONENT_CN else HOME_AGENT_COMPONENT

        fun configComponentName(isAccioCn: Boolean): String =
            if (isAccioCn) CONFIG_COMPONENT_CN else CONFIG_COMPONENT

        /** The promotion state varies with the task config component read. */
        fun variantKey(isAccioCn: Boolean): String = configComponentName(isAccioCn)
    }
}
