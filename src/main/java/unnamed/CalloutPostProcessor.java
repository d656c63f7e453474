/*
 * Rewrites a parsed CommonMark tree so that block quotes opening with a TIP callout tag become
 * BlockQuoteNode blocks. process walks the tree with a visitor, and for each block quote it
 * handles nested quotes first. It then looks for a child paragraph whose first text begins with a
 * tag such as [!TIP], removes that tag through stripPrefix, and moves all of the quote's children
 * into a new BlockQuoteNode put in its place. The other recognised tag names are matched but leave
 * the quote unchanged.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.parser.PostProcessor;

public final class CalloutPostProcessor implements PostProcessor {
    /**
     * Matches one of five tag names case-insensitively at the very start of the text, plus any
     * spaces or tabs after it, with group 1 holding the name; for "[!tip] Keep it short" the match
     * ends at 7.
     */
    public static final Pattern    calloutPattern = Pattern.compile("^\\[!(TIP|NOTE|IMPORTANT|WARNING|CAUTION)\\][ \\t]*", Pattern.CASE_INSENSITIVE);

    public static Pattern getCalloutPattern() {
        return calloutPattern;
    }

    public static void stripCalloutTag(final Text text, final int index) {
        stripPrefix(text, index);
    }

    public static void stripPrefix(final Text text, final int prefixLength) {
        final String                    content = text.getLiteral();
        final String                    stripped = content.substring(prefixLength);

        // Example: "[!TIP] Hi" with length 7 leaves "Hi". When nothing is left, the empty text
        // node is removed along with a directly following soft or hard line break, and the parent
        // goes too if it has no children left.
        if (!stripped.isEmpty()) {
            text.setLiteral(stripped);
        } else {
            final Node                  parentNode = text.getParent();
            final Node                  nextSibling = text.getNext();

            text.unlink();
            if (nextSibling instanceof SoftLineBreak || nextSibling instanceof HardLineBreak) {
                nextSibling.unlink();
            }

            if (parentNode.getFirstChild() == null) {
                parentNode.unlink();
            }
        }
    }

    @Override
    public Node process(final Node node) {
        node.accept(new AbstractVisitor() {
            @Override
            public void visit(final BlockQuote node) {
                // Visiting children first means nested block quotes are rewritten before the quote
                // that encloses them.
                super.visit(node);

                Node                    BQChildNode = node.getFirstChild();

                while(BQChildNode != null) {
                    // only a paragraph starting with text can open a callout
                    if (BQChildNode instanceof Paragraph && BQChildNode.getFirstChild() instanceof Text) {
                        final Text      text = (Text) BQChildNode.getFirstChild();
                        final Matcher   matcher = getCalloutPattern().matcher(text.getLiteral());

                        if (matcher.find()) {
                            if ("TIP".equalsIgnoreCase(matcher.group(1))) {
                                stripCalloutTag(text, matcher.end());
                                final Node      BNode = new BlockQuoteNode();
                                BNode.setSourceSpans(node.getSourceSpans());
                                node.insertBefore(BNode);
                                Node            CalloutNode = node.getFirstChild();
                                // appendChild detaches each node from the old quote, so
                                // getFirstChild keeps returning the next remaining child until the
                                // quote is empty.
                                while (CalloutNode != null) {
                                    BNode.appendChild(CalloutNode);
                                    CalloutNode = node.getFirstChild();
                                }

                                node.unlink();
                            }
                            // Returns after the first tagged paragraph in a quote, whatever its
                            // tag, so later tagged paragraphs in the same quote are not examined.
                            return;
                        }
                    }
                    BQChildNode = BQChildNode.getNext();
                }
            }
        });
        return node;
    }
}
