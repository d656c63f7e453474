/*
 * Concrete SkillBase subclass that adds no members of its own.
 */
package unnamed

class DefaultSkillBase : SkillBase()
