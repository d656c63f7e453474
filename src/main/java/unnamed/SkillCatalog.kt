package unnamed

/** Skills, by id. */
class SkillCatalog {
    /** One skill. */
    class Skill
}
