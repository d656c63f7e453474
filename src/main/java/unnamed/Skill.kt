package unnamed

/**
 * An agent skill as SkillListParser reads it from a skill list: id and name are always set,
 * a blank group is null.
 */
data class Skill(
    val id: String,
    val name: String,
    val installPath: String = "",
    val description: String = "",
    val official: Boolean = false,
    val enabled: Boolean = true,
    val status: String = "",
    val groupId: String? = null,
) {
    /** Disabled skills are hidden from the lists. */
    fun isVisible(): Boolean = enabled
}
