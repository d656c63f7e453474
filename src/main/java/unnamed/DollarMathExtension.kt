/*
 * Adds dollar-delimited inline parsing to a commonmark Parser.Builder by registering
 * DollarInlineParserFactory; create() returns a new instance typed as Extension for the builder's
 * extension list.
 */
package unnamed

import org.commonmark.Extension
import org.commonmark.parser.Parser

class DollarMathExtension : Parser.ParserExtension {
    override fun extend(parserBuilder: Parser.Builder) {
        parserBuilder.customInlineContentParserFactory(DollarInlineParserFactory())
    }

    companion object {
        const val delimiter: Char = '$'

        @JvmStatic
        fun create(): Extension {
            return DollarMathExtension()
        }
    }
}
