/*
 * Internal concrete MarkdownRenderer subclass that declares no members of its own.
 */
package unnamed

internal class DefaultMarkdownRenderer : MarkdownRenderer()
