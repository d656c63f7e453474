/*
 * Sends the sidebar's UT events: open and close go out as custom events, and every other action
 * goes out as a click named under the ":::accio_sidebar." prefix. Each event builds its map from a
 * fresh commonParams() call and then adds its own entries, so an event entry with the same key
 * replaces the common one.
 */
package unnamed

/**
 * UT events of the work sidebar. [commonParams] is read at each event (login state, link type),
 * and its entries go with every event.
 */
class SidebarTracking(private val commonParams: () -> Map<String, String>) {

    /**
     * The vararg pairs may hold null values, as trackTabSwitch's connectionState can, and they go
     * into the map as they are.
     */
    private fun click(name: String, vararg params: Pair<String, String?>) {
        UtTrackManager.trackClick(":::accio_sidebar.$name", commonParams() + params)
    }

    /**
     * For example, if commonParams() returns a "sourcePage" entry, the value passed here is the
     * one sent.
     */
    fun trackOpen(sourcePage: String, entrySource: String) {
        UtTrackManager.trackCustom(":::accio_sidebar.open", commonParams() + mapOf("sourcePage" to sourcePage, "entrySource" to entrySource))
    }

    fun trackClose() {
        UtTrackManager.trackCustom(":::accio_sidebar.close", commonParams())
    }

    fun trackUserAreaClick() = click("user_area_clk")

    fun trackProfileClick(target: String) = click("profile_clk", "target" to target)

    fun trackNotificationClick() = click("notification_clk")

    fun trackScanClick() = click("scan_clk")

    fun trackNewTaskClick(source: String) = click("new_task_clk", "source" to source)

    fun trackShortcutClick(shortcut: String) = click("shortcut_clk", "shortcut" to shortcut)

    fun trackSignInClick() = click("sign_in_clk")

    fun trackEnvironmentClick() = click("environment_clk")

    /**
     * connectionState is sent as its toString(), or as null when it is absent; hasConversations is
     * sent as "true" or "false".
     */
    fun trackTabSwitch(from: String, to: String, connectionState: Any?, hasConversations: Boolean) = click(
        "tab_switch",
        "from" to from,
        "to" to to,
        "connectionState" to connectionState?.toString(),
        "hasConversations" to hasConversations.toString()
    )

    fun trackAddTaskClick(source: String, agentId: String) = click("add_task_clk", "source" to source, "agentId" to agentId)

    fun trackTaskClick(conversationId: String, agentId: String, groupBy: String) =
        click("task_clk", "conversationId" to conversationId, "agentId" to agentId, "groupBy" to groupBy)

    fun trackGroupByChange(groupBy: String, linkType: String) = click("group_by_change", "groupBy" to groupBy, "linkType" to linkType)
}
