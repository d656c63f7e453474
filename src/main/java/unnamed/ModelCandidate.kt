package unnamed

/**
 * A model entry that a chosen model is matched against ([ModelCandidateMatcher]): its id, and the
 * agent type, source plugin and name it is limited to (null or blank: any).
 */
interface ModelCandidate {
    val idValue: String
    val agentTypeValue: String?
    val sourcePluginIdValue: String?
    val nameValue: String?
}
