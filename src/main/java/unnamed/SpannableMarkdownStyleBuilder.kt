package unnamed

/** Base of the work chat's markdown style builders: the default spannable styles, open for overrides. */
open class SpannableMarkdownStyleBuilder : DefaultMarkdownStyleBuilder()
