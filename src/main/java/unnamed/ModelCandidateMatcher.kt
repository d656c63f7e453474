/*
 * Decides whether a model matches a candidate. The ids must be equal and non-blank. Each other
 * field constrains the match only when the candidate sets it.
 */
package unnamed

object ModelCandidateMatcher {
    fun matchesCandidate(
        candidate: ModelCandidate,
        id: String,
        agentType: String? = null,
        sourcePluginId: String? = null,
        name: String? = null
    ): Boolean {
        return candidate.idValue.isNotBlank() &&
            candidate.idValue == id &&
            valuesMatch(candidate.agentTypeValue, agentType) &&
            valuesMatch(candidate.sourcePluginIdValue, sourcePluginId) &&
            valuesMatch(candidate.nameValue, name)
    }

    fun valuesMatch(candidateValue: String?, modelValue: String?): Boolean {
        // A null or blank candidate value matches anything; a set one needs an equal model value.
        if (candidateValue == null || candidateValue.isBlank()) return true
        return !modelValue.isNullOrBlank() && modelValue == candidateValue
    }
}
