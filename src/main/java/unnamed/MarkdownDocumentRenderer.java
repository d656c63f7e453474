/*
 * Turns a Markdown string into styled Android text. The constructor first adjusts bold markers,
 * then parse2 parses the text with the strikethrough, highlight, dollar-math and table extensions
 * plus a callout post-processor, and walks the resulting tree. Block nodes go through renderBlock,
 * which recurses through renderChildren and renderContainer for lists and quotes.
 * renderInlineChildren descends into inline nodes, and appendInlineSpan styles each node's
 * collected text on the way back up. Between rendered blocks, appendBlockSeparator inserts runs of
 * newlines sized from MarkdownSpacing, while all visual styling comes from the shared
 * MarkdownStyleBuilder.
 */
package unnamed;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.LeadingMarginSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.markdown.core.MarkdownStyleBuilder;
import com.galnetra.android.markdown.extension.table.TableRowSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableBody;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.Code;
import org.commonmark.node.Document;
import org.commonmark.node.Emphasis;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SourceSpan;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.IncludeSourceSpans;
import org.commonmark.parser.Parser;

/**
 * Renders a (possibly extension-enriched) Markdown string using the shared
 * {@link MarkdownStyleBuilder}.
 */
public class MarkdownDocumentRenderer {

    public final String markdown;
    public final MarkdownStyleBuilder styleBuilder;
    public final MarkdownSpacing spacing;

    public MarkdownDocumentRenderer(@Nullable String markdown,
                             @NonNull MarkdownStyleBuilder styleBuilder,
                             @NonNull MarkdownSpacing spacing) {
        // A null input stays null, and parse2 then returns an empty result. The stored text is the
        // one that gets parsed, so source-span line indexes used by renderTableSource refer to
        // this adjusted string.
        this.markdown = fixBoldPunctuation(markdown);
        this.styleBuilder = styleBuilder;
        this.spacing = spacing;
    }

    /**
     * @return the rendered Markdown as styled text.
     */
    @NonNull
    public Spanned render() {
        // Only the styled text is kept; the parsed document and source held by RenderResult are
        // discarded.
        return parse2().getSpanned();
    }

    @NonNull
    public RenderResult parse2() {
        // Both null and "" take this path, so no parser is built for them.
        if (TextUtils.isEmpty(markdown)) {
            return RenderResult.empty();
        }

        List<org.commonmark.Extension> extensions = Arrays.asList(
                StrikethroughExtension.create(),
                HighlightExtension.create(),
                DollarMathExtension.create(),
                TablesExtension.create()
        );
        // Source spans are kept for block nodes only; renderTableSource relies on them to cut a
        // wide table's original lines back out of the markdown.
        Parser parser = Parser.builder()
                .extensions(extensions)
                .postProcessor(new CalloutPostProcessor())
                .includeSourceSpans(IncludeSourceSpans.BLOCKS)
                .build();
        Node document = parser.parse(markdown);
        if (document == null) {
            return RenderResult.empty();
        }
        SpannableStringBuilder builder = renderChildren(document, 0);
        // A trailing zero-size spacer line is appended only when something was rendered, so empty
        // output stays empty.
        if (builder.length() > 0) {
            builder.append(createSpacerLine());
        }
        return new RenderResult(builder, markdown, document);
    }

    /**
     * startNumber is used only when the node is a ListItem inside an OrderedList. Node types not
     * handled here, such as code blocks, yield an empty builder, which renderChildren then skips
     * entirely.
     */
    public final SpannableStringBuilder renderBlock(Node node, int depth, int startNumber) {
        if (node instanceof Paragraph) {
            // Paragraphs get no span of their own, because appendInlineSpan has no branch for
            // Paragraph; only the inline children are styled.
            return renderInlineChildren(node);
        }
        if (node instanceof Heading) {
            SpannableStringBuilder content = renderInlineChildren(node);
            return styleBuilder.heading(content, ((Heading) node).getLevel());
        }
        if (node instanceof ListBlock) {
            return renderChildren(node, depth);
        }
        if (node instanceof BlockQuote || node instanceof ListItem) {
            return renderContainer(node, depth, startNumber);
        }
        if (node instanceof ThematicBreak) {
            return styleBuilder.divider();
        }
        if (node instanceof TableBlock) {
            return renderTable((TableBlock) node);
        }
        return new SpannableStringBuilder();
    }

    public final SpannableStringBuilder renderChildren(Node parent, int depth) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        // For an ordered list starting at 3, the items receive 3, 4, 5; for any other parent the
        // counter starts at 0 and is ignored.
        int currentOrderedIndex = parent instanceof OrderedList
                ? ((OrderedList) parent).getStartNumber() : 0;
        Node child = parent.getFirstChild();
        Node previousRendered = null;
        while (child != null) {
            SpannableStringBuilder block = renderBlock(child, depth, currentOrderedIndex);
            // The counter advances even when the item renders empty, so numbering follows source
            // position rather than visible items.
            if (child instanceof ListItem) {
                currentOrderedIndex++;
            }
            if (block.length() == 0) {
                child = child.getNext();
                continue;
            }

            // Separators go only between two non-empty blocks, and the margins are measured
            // against the last block that actually produced text.
            if (previousRendered != null) {
                appendBlockSeparator(result, previousRendered, child);
            }
            result.append(block);
            previousRendered = child;
            child = child.getNext();
        }
        return result;
    }

    public final SpannableStringBuilder renderContainer(Node node, int depth, int orderedIndex) {
        boolean isBlockQuote = node instanceof BlockQuote;
        // Quote content stays at the same depth, while list item content is one level deeper, so
        // nested lists indent by their nesting level.
        int childDepth = isBlockQuote ? depth : depth + 1;
        SpannableStringBuilder content = renderChildren(node, childDepth);
        // An empty BlockQuoteNode still gets its tip styling; any other empty container
        // disappears.
        if (content.length() == 0 && !(node instanceof BlockQuoteNode)) {
            return content;
        }

        LeadingMarginSpan[] originalSpans = content.getSpans(0, content.length(),
                LeadingMarginSpan.class);
        SpannableStringBuilder result;
        if (node instanceof BlockQuoteNode) {
            result = styleBuilder.tip(content);
        } else if (isBlockQuote) {
            result = styleBuilder.quote(content);
        } else if (node.getParent() instanceof OrderedList) {
            result = styleBuilder.orderedList(content, depth, orderedIndex);
        } else {
            result = styleBuilder.unorderedList(content, depth);
        }
        // Re-attach the content's leading-margin spans so they come after the
        // container's own spans.
        for (LeadingMarginSpan originalSpan : originalSpans) {
            int start = result.getSpanStart(originalSpan);
            // A negative start means the style builder no longer carries that span in its result,
            // so there is nothing to reorder.
            if (start < 0) {
                continue;
            }
            int end = result.getSpanEnd(originalSpan);
            int flags = result.getSpanFlags(originalSpan);
            result.removeSpan(originalSpan);
            result.setSpan(originalSpan, start, end, flags);
        }
        return result;
    }

    @NonNull
    public final SpannableStringBuilder renderInlineChildren(@Nullable Node parent) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        if (parent == null) {
            return result;
        }

        Node child = parent.getFirstChild();
        while (child != null) {
            // The tag comparison ignores case here, unlike the exact "<br>" match in
            // appendInlineSpan.
            if (child instanceof HtmlInline
                    && "<product-preview>".equalsIgnoreCase(((HtmlInline) child).getLiteral())) {
                Node productName = child.getNext();
                Node closePreview = productName == null ? null : productName.getNext();
                // Only the exact three-node run of opening tag, Text and closing tag is replaced.
                // The product name text itself is dropped in favour of the style builder's link,
                // and all three nodes are skipped. Any other shape falls through and renders
                // normally.
                if (productName instanceof Text
                        && closePreview instanceof HtmlInline
                        && "</product-preview>".equalsIgnoreCase(
                        ((HtmlInline) closePreview).getLiteral())) {
                    result.append(styleBuilder.productPreviewLink());
                    child = closePreview.getNext();
                    continue;
                }
            }
            result.append(renderInlineChildren(child));
            child = child.getNext();
        }
        appendInlineSpan(parent, result);
        return result;
    }

    /**
     * Formatting nodes such as Emphasis, Link and Strikethrough style text that is already in
     * output. Leaf nodes such as Code, HighlightNode, LatexNode and Text append their own text
     * instead. HTML other than an exact "<br>" contributes nothing.
     */
    public final void appendInlineSpan(@NonNull Node node, @NonNull SpannableStringBuilder output) {
        if (node instanceof Emphasis) {
            styleBuilder.italic(output);
        } else if (node instanceof StrongEmphasis) {
            styleBuilder.emphasize(output);
        } else if (node instanceof Link) {
            String linkUrl = ((Link) node).getDestination();
            // The link is given no title; only the destination is passed.
            styleBuilder.link(output, linkUrl, null);
        } else if (node instanceof Strikethrough) {
            styleBuilder.delete(output);
        } else if (node instanceof HighlightNode) {
            output.append(styleBuilder.highLight(((HighlightNode) node).getText()));
        } else if (node instanceof LatexNode) {
            output.append(styleBuilder.inlineMath(((LatexNode) node).getLatex()));
        } else if (node instanceof HtmlInline) {
            String literal = ((HtmlInline) node).getLiteral();
            if ("<br>".equals(literal)) {
                output.append("\n");
            }
        } else if (node instanceof Code) {
            output.append(styleBuilder.code(((Code) node).getLiteral()));
        } else if (node instanceof Text) {
            output.append(((Text) node).getLiteral());
        }
    }

    @NonNull
    public final SpannableStringBuilder renderTable(@NonNull TableBlock table) {
        // A table nested inside a list or quote cannot use row spans, so it falls back to
        // pipe-separated plain text.
        if (!(table.getParent() instanceof Document)) {
            return renderTableAsText(table);
        }
        // With MAX_TABLE_COLUMNS of 8, a table whose header has 9 or more cells is shown as its
        // original Markdown lines.
        if (countHeaderColumns(table) > MAX_TABLE_COLUMNS) {
            return renderTableSource(table);
        }
        SpannableStringBuilder out = new SpannableStringBuilder();
        int tableStart = out.length();
        int bodyRowIndex = 0;
        Node section = table.getFirstChild();
        while (section != null) {
            // Only head and body sections are drawn; any other child of the table is skipped.
            boolean isHeader = section instanceof TableHead;
            boolean isBody = section instanceof TableBody;
            if (!isHeader && !isBody) {
                section = section.getNext();
                continue;
            }

            for (Node row = section.getFirstChild(); row != null; row = row.getNext()) {
                if (!(row instanceof TableRow)) {
                    continue;
                }
                List<TableRowSpan.Cell> cells = new ArrayList<>();
                for (Node cellNode = row.getFirstChild(); cellNode != null; cellNode = cellNode.getNext()) {
                    if (!(cellNode instanceof TableCell)) {
                        continue;
                    }
                    TableCell cell = (TableCell) cellNode;
                    SpannableStringBuilder content = renderInlineChildren(cell);
                    int align = alignmentIndex(cell.getAlignment());
                    cells.add(new TableRowSpan.Cell(align, content));
                }
                // Rows without any TableCell add nothing to the output and do not advance the
                // stripe counter.
                if (cells.isEmpty()) {
                    continue;
                }

                int rowStart = out.length();
                // A placeholder nbsp so the span has an anchor character in the text.
                out.append('\u00A0');
                int rowEnd = out.length();
                TableTheme theme = styleBuilder.tableTheme();
                // bodyRowIndex runs across all body sections, so the second, fourth and later
                // even-positioned body rows are striped, and header rows never are.
                boolean stripe = !isHeader && (bodyRowIndex % 2 == 1);
                out.setSpan(new TableRowSpan(theme, cells, isHeader, stripe),
                        rowStart, rowEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.append('\n');
                if (!isHeader) {
                    bodyRowIndex++;
                }
            }
            section = section.getNext();
        }
        int tableEnd = out.length();
        // tableStart is always 0 because out starts empty, so TableSpan covers the whole output
        // whenever at least one row was emitted.
        if (tableEnd > tableStart) {
            out.setSpan(new TableSpan(), tableStart, tableEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    @NonNull
    public final SpannableStringBuilder renderTableSource(@NonNull TableBlock table) {
        if (markdown != null) {
            List<SourceSpan> sourceSpans = table.getSourceSpans();
            if (sourceSpans != null && !sourceSpans.isEmpty()) {
                int startLine = sourceSpans.get(0).getLineIndex();
                int endLine = sourceSpans.get(sourceSpans.size() - 1).getLineIndex();
                String source = sliceLines(markdown, startLine, endLine);
                if (source != null && !source.isEmpty()) {
                    return new SpannableStringBuilder(source);
                }
            }
        }
        // This text fallback also covers a null markdown, missing spans, an out-of-range slice and
        // an empty slice.
        return renderTableAsText(table);
    }

    @Nullable
    public static String sliceLines(@NonNull String markdown, int startLine, int endLine) {
        // The limit of -1 keeps trailing empty strings, so line indexes stay aligned with
        // source-span line indexes even when the text ends with blank lines. For "a\nb\nc",
        // startLine 1 and endLine 2 give "b\nc"; an endLine before startLine gives "".
        String[] lines = markdown.split("\n", -1);
        if (startLine < 0 || endLine >= lines.length) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = startLine; i <= endLine; i++) {
            if (i > startLine) {
                builder.append('\n');
            }
            builder.append(lines[i]);
        }
        return builder.toString();
    }

    public static String fixBoldPunctuation(String raw) {
        if (raw == null) {
            return null;
        }
        // Text without any ** is returned as the same instance, skipping both regex passes.
        if (!raw.contains("**")) {
            return raw;
        }
        final String ZWSP = "\u200B";
        // Opening side: a letter or digit, then **, then an opening quote or bracket gets the
        // zero-width space placed after the **.
        String processed = raw.replaceAll(
                "(?<=[\\p{L}\\p{N}])\\*\\*(?! )([\"'“‘(（\\[【<《])",
                "**" + ZWSP + "$1"
        );

        // Closing side: a closing quote or bracket, then **, then a letter or digit gets the
        // zero-width space placed before the **.
        processed = processed.replaceAll(
                "([\"'”’)）\\]】>》])(?! )\\*\\*(?=[\\p{L}\\p{N}])",
                "$1" + ZWSP + "**"
        );

        return processed;
    }

    /**
     * The returned value is a count of newlines, not a pixel size, because appendBlockSeparator
     * uses it directly as the number of line breaks. Headings outside levels 1 to 6 and unlisted
     * node types get 0.
     */
    public final int getTopMargin(@NonNull Node node) {
        if (node instanceof Heading) {
            switch (((Heading) node).getLevel()) {
                case 1:
                    return spacing.getH1Top();
                case 2:
                    return spacing.getH2Top();
                case 3:
                    return spacing.getH3Top();
                case 4:
                    return spacing.getH4Top();
                case 5:
                    return spacing.getH5Top();
                case 6:
                    return spacing.getH6Top();
                default:
                    return 0;
            }
        }
        if (node instanceof Paragraph) {
            return spacing.getNormalTop();
        }
        if (node instanceof ThematicBreak) {
            return spacing.getDividerTop();
        }
        if (node instanceof BlockQuote) {
            return spacing.getQuoteTop();
        }
        if (node instanceof ListBlock) {
            return spacing.getListTop();
        }
        if (node instanceof ListItem) {
            return spacing.getListTop();
        }
        if (node instanceof TableBlock) {
            return spacing.getTableTop();
        }
        return 0;
    }

    /**
     * Mirrors getTopMargin, but for the space below the earlier of two adjacent blocks; the
     * separator takes the larger of the two values.
     */
    public final int getBottomMargin(@NonNull Node node) {
        if (node instanceof Heading) {
            switch (((Heading) node).getLevel()) {
                case 1:
                    return spacing.getH1Bottom();
                case 2:
                    return spacing.getH2Bottom();
                case 3:
                    return spacing.getH3Bottom();
                case 4:
                    return spacing.getH4Bottom();
                case 5:
                    return spacing.getH5Bottom();
                case 6:
                    return spacing.getH6Bottom();
                default:
                    return 0;
            }
        }
        if (node instanceof Paragraph) {
            return spacing.getNormalBottom();
        }
        if (node instanceof ThematicBreak) {
            return spacing.getDividerBottom();
        }
        if (node instanceof BlockQuote) {
            return spacing.getQuoteBottom();
        }
        if (node instanceof ListBlock) {
            return spacing.getListBottom();
        }
        if (node instanceof ListItem) {
            return spacing.getListBottom();
        }
        if (node instanceof TableBlock) {
            return spacing.getTableBottom();
        }
        return 0;
    }

    public final void appendBlockSeparator(SpannableStringBuilder result, Node firstBlock, Node currentBlock) {
        int desiredSpacing = getTopMargin(currentBlock);
        int layoutSpacing = getBottomMargin(firstBlock);
        // Two headings in a row always use 4 lines, ignoring both configured margins.
        if (firstBlock instanceof Heading && currentBlock instanceof Heading) {
            desiredSpacing = 4;
        } else {
            desiredSpacing = Math.max(desiredSpacing, layoutSpacing);
        }
        // At least one newline is always required, so adjacent blocks never run together on one
        // line.
        int separatorLines = Math.max(1, desiredSpacing);

        int existingLines = 0;
        int index = result.length() - 1;
        // Newlines already at the end, for example from a table's trailing row break, count toward
        // the target. If 3 are wanted and the text ends with one "\n", only 2 are added.
        while (existingLines < separatorLines && index >= 0 && result.charAt(index) == '\n') {
            existingLines++;
            index--;
        }
        int missingLines = separatorLines - existingLines;
        if (missingLines > 0) {
            result.append(createNewlines(missingLines));
        }
    }

    public final SpannableStringBuilder createSpacerLine() {
        // The trailing space gives the final line a character, so the zero-size span can collapse
        // its height rather than leaving an ordinary blank line.
        SpannableStringBuilder spacing = new SpannableStringBuilder("\n" + " ");
        spacing.setSpan(new AbsoluteSizeSpan(0, true),
                0, spacing.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spacing;
    }

    public final SpannableStringBuilder createNewlines(int count) {
        // To force empty blank lines, we use "\n " then set size to 1
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // For a count of 3, this builds "\n \n \n"; each line before the last holds a space so
            // it is not an empty line.
            if (i == count - 1) {
                lines.append("\n");
            } else {
                lines.append("\n ");
            }
        }
        SpannableStringBuilder spacing = new SpannableStringBuilder(lines.toString());

        // The size is a 1dp font (dip is true), so the blank lines take almost no height while
        // still counting as separate lines.
        spacing.setSpan(new AbsoluteSizeSpan(1, true),
                0, spacing.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spacing;
    }

    public static final int MAX_TABLE_COLUMNS = 8;

    /**
     * A missing alignment and LEFT both map to 0, CENTER to 1 and RIGHT to 2, which is the index
     * form TableRowSpan.Cell takes.
     */
    public static int alignmentIndex(@Nullable TableCell.Alignment alignment) {
        if (alignment == TableCell.Alignment.CENTER) return 1;
        if (alignment == TableCell.Alignment.RIGHT) return 2;
        return 0;
    }

    /**
     * Rows are separated by newlines and cells by " | ", with inline styling kept in each cell. No
     * span marks the block as a table.
     */
    public final SpannableStringBuilder renderTableAsText(TableBlock table) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        boolean firstRow = true;
        Node section = table.getFirstChild();
        while (section != null) {
            for (Node row = section.getFirstChild(); row != null; row = row.getNext()) {
                if (!(row instanceof TableRow)) {
                    continue;
                }
                if (!firstRow) {
                    builder.append('\n');
                }

                boolean firstCell = true;
                for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNext()) {
                    if (!(cell instanceof TableCell)) {
                        continue;
                    }
                    if (!firstCell) {
                        builder.append(" | ");
                    }
                    builder.append(renderInlineChildren(cell));
                    firstCell = false;
                }
                firstRow = false;
            }
            section = section.getNext();
        }
        return builder;
    }

    /**
     * Counts the TableCell children of the first row in the first head section whose first child
     * is a row. A table without such a header counts as 0 columns and therefore never takes the
     * raw-source path.
     */
    public final int countHeaderColumns(@NonNull TableBlock table) {
        Node section = table.getFirstChild();
        while (section != null) {
            if (section instanceof TableHead) {
                Node row = section.getFirstChild();
                if (row instanceof TableRow) {
                    int count = 0;
                    for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNext()) {
                        if (cell instanceof TableCell) {
                            count++;
                        }
                    }
                    return count;
                }
            }
            section = section.getNext();
        }
        return 0;
    }
}
