/*
 * Commonmark block-quote node subtype that adds no members of its own.
 */
package unnamed;

import org.commonmark.node.BlockQuote;

public final class BlockQuoteNode extends BlockQuote {
}
