/*
 * Models a skill call as a chat item with card type "skill" and source "cot", and adds a one-line
 * text summary of the call.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem

/** Data class for skill item. */
data class SkillItem(
    val action: String,
    val pluginId: String,
    val skillId: String,
    val result: String
) : ChatItem() {

    /**
     * The summary is built on first read and then cached. Every constructor field is an immutable
     * val, so the cached text stays valid.
     */
    val summary: String by lazy {
        buildSummary(this)
    }

    companion object {
        /**
         * Build summary from skill item.
         *
         * @param item The skill item.
         * @return The summary.
         */
        private fun buildSummary(item: SkillItem): String {
            // Only non-empty fields are appended, so an item whose fields are all empty summarizes
            // to just "Skill". The result field is never included.
            val sb = StringBuilder("Skill")

            if (item.action.isNotEmpty()) {
                sb.append(" action=${item.action}")
            }

            if (item.pluginId.isNotEmpty()) {
                sb.append(" plugin_id=${item.pluginId}")
            }

            if (item.skillId.isNotEmpty()) {
                sb.append(" skill_id=${item.skillId}")
            }

            return sb.toString()
        }
    }

    override val cardType: String
        get() = "skill"

    override val cardSource: String = "cot"
}
