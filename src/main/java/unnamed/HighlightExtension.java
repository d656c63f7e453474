/*
 * Plugs a commonmark inline parser into the markdown parser so that mark tags become
 * HighlightNode. At each '<' in inline text, the parser offers the input to MarkInlineParser.
 */
package unnamed;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;
import org.commonmark.parser.beta.InlineContentParser;
import org.commonmark.parser.beta.InlineContentParserFactory;

import java.util.Collections;
import java.util.Set;

/**
 * Parses &lt;mark&gt;...&lt;/mark&gt; into HighlightNode with MarkInlineParser.
 */
public class HighlightExtension implements Parser.ParserExtension {

    public static Extension create() {
        return new HighlightExtension();
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        // create() returns a fresh MarkInlineParser each time, so no parser instance is shared
        // between uses.
        parserBuilder.customInlineContentParserFactory(new InlineContentParserFactory() {
            @Override
            public Set<Character> getTriggerCharacters() {
                // Only '<' starts the custom parser. Other characters never reach
                // MarkInlineParser.
                return Collections.singleton('<');
            }

            @Override
            public InlineContentParser create() {
                return new MarkInlineParser();
            }
        });
    }
}
