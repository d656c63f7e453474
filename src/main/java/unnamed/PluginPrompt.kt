package unnamed

/** A prompt asking the user about a plugin. */
class PluginPrompt
