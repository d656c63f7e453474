package unnamed;

import org.commonmark.node.CustomNode;

/**
 * Text marked for highlighting, written as &lt;mark&gt;text&lt;/mark&gt;.
 */
public class HighlightNode extends CustomNode {

    private final String text;

    public HighlightNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
