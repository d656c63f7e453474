/*
 * Immutable wrapper over a string-keyed map of agent configs, exposing it read-only, with one
 * shared empty instance.
 */
package unnamed

data class AccioWorkOnboardingConfig(
    private val agentData: Map<String, AgentConfig>
) {
    val agentDataMap: Map<String, AgentConfig>
        get() = agentData

    fun isEmpty(): Boolean {
        return agentData.isEmpty()
    }

    companion object {
        val EMPTY = AccioWorkOnboardingConfig(agentData = emptyMap())

        fun getEmpty(): AccioWorkOnboardingConfig = EMPTY
    }
}
