package unnamed

/** One plugin in the chat plugin list. */
class PluginItem
