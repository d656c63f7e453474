package unnamed

/**
 * Whether the conversation references the Alibaba plugin and that plugin is enabled: the chat
 * screen shows its Alibaba authorization banner only then. The plugin is known by its code (or
 * id) "alibaba", letter case ignored.
 */
object AlibabaPluginMatcher {
    private const val ALIBABA = "alibaba"

    fun matches(plugins: List<ComposePluginItem>, referencedPluginIds: List<String>): Boolean =
        plugins.any { plugin ->
            plugin.enabled &&
                plugin.id in referencedPluginIds &&
                (plugin.pluginCode.equals(ALIBABA, ignoreCase = true) || plugin.id.equals(ALIBABA, ignoreCase = true))
        }
}
