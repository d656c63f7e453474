package unnamed

/** Tells the exhibition agent apart in an agent list: its agent type is "exhibition-copilot". */
object ExhibitionAgentMatcher {
    const val EXHIBITION_AGENT_TYPE = "exhibition-copilot"

    fun matches(agentType: String?): Boolean = agentType?.trim() == EXHIBITION_AGENT_TYPE
}
