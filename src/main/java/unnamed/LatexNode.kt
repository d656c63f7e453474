/*
 * Carries a LaTeX source string as a custom commonmark node.
 */
package unnamed

import org.commonmark.node.CustomNode

class LatexNode(val latex: String) : CustomNode()
