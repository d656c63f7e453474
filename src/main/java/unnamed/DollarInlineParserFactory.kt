/*
 * Creates a fresh InlineDollarParser on each create() call and has commonmark invoke it only at
 * DollarMathExtension's delimiter character.
 */
package unnamed

import org.commonmark.parser.beta.InlineContentParser
import org.commonmark.parser.beta.InlineContentParserFactory

class DollarInlineParserFactory : InlineContentParserFactory {
    override fun create(): InlineContentParser {
        return InlineDollarParser()
    }

    override fun getTriggerCharacters(): Set<Char> {
        return setOf(DollarMathExtension.delimiter)
    }
}
