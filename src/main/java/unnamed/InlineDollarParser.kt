package unnamed

import org.commonmark.parser.beta.InlineContentParser
import org.commonmark.parser.beta.InlineParserState
import org.commonmark.parser.beta.ParsedInline

/**
 * Parses inline math written as `$latex$` into a [LatexNode]. The formula must be non-empty and
 * must not start or end with a space, so prices such as "$5 and $10" stay text.
 */
class InlineDollarParser : InlineContentParser {
    override fun tryParse(inlineParserState: InlineParserState): ParsedInline? {
        val scanner = inlineParserState.scanner()
        val start = scanner.position()
        scanner.next()
        val contentStart = scanner.position()
        if (scanner.find(DollarMathExtension.delimiter) < 0) {
            scanner.setPosition(start)
            return ParsedInline.none()
        }
        val latex = scanner.getSource(contentStart, scanner.position()).content
        scanner.next()
        if (latex.isEmpty() || latex.first().isWhitespace() || latex.last().isWhitespace()) {
            scanner.setPosition(start)
            return ParsedInline.none()
        }
        return ParsedInline.of(LatexNode(latex), scanner.position())
    }
}
