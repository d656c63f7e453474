package unnamed;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.commonmark.node.Node;

/**
 * A rendered markdown document: the styled text, with the source and the parsed tree it came from.
 */
public class RenderResult {

    private final Spanned spanned;
    private final String markdown;
    private final Node document;

    public RenderResult(Spanned spanned, String markdown, Node document) {
        this.spanned = spanned;
        this.markdown = markdown;
        this.document = document;
    }

    public static RenderResult empty() {
        return new RenderResult(new SpannableStringBuilder(), null, null);
    }

    public Spanned getSpanned() {
        return spanned;
    }

    public String getMarkdown() {
        return markdown;
    }

    public Node getDocument() {
        return document;
    }
}
