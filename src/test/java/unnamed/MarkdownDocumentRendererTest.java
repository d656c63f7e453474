/*
 * Renders markdown with MarkdownDocumentRenderer and a style builder that wraps each styled piece
 * in a bracket tag such as [h2:...]. Assertions can then compare plain strings that show which
 * style reached which text. The render helper strips the trailing spacer and the space after each
 * newline, so the newline counts show the spacing between blocks. The tests cover block spacing,
 * list numbering and nesting, callouts, inline math, highlight and product previews, bold beside
 * punctuation, and when a table becomes row spans.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import com.galnetra.android.markdown.core.MarkdownStyleBuilder;
import com.galnetra.android.markdown.extension.table.TableRowSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Markdown rules of MarkdownDocumentRenderer and its parser extensions. */
@RunWith(RobolectricTestRunner.class)
public class MarkdownDocumentRendererTest {

    /** Marks each styled piece with a tag so the rendered text shows what was styled how. */
    static class TaggingStyleBuilder implements MarkdownStyleBuilder {
        /**
         * Block styles return a new builder wrapping the source, so nested blocks show up as
         * nested tags.
         */
        private static SpannableStringBuilder tag(String name, CharSequence src) {
            return new SpannableStringBuilder("[" + name + ":").append(src).append("]");
        }
        @Override public SpannableStringBuilder heading(CharSequence src, int level) { return tag("h" + level, src); }
        @Override public SpannableStringBuilder orderedList(CharSequence src, int number, int indentationLevel) { return tag("ol" + number + "#" + indentationLevel, src); }
        @Override public SpannableStringBuilder unorderedList(CharSequence src, int indentationLevel) { return tag("ul" + indentationLevel, src); }
        @Override public SpannableStringBuilder quote(CharSequence src) { return tag("quote", src); }
        @Override public SpannableStringBuilder tip(CharSequence src) { return tag("tip", src); }
        @Override public SpannableStringBuilder divider() { return new SpannableStringBuilder("[hr]"); }
        @Override public SpannableStringBuilder emphasize(CharSequence src) { return replace(src, tag("b", src.toString())); }
        @Override public SpannableStringBuilder italic(CharSequence src) { return replace(src, tag("i", src.toString())); }
        @Override public SpannableStringBuilder delete(CharSequence src) { return replace(src, tag("del", src.toString())); }
        @Override public SpannableStringBuilder highLight(CharSequence src) { return tag("mark", src); }
        @Override public SpannableStringBuilder code(CharSequence src) { return tag("code", src); }
        @Override public SpannableStringBuilder link(CharSequence src, String url, String title) { return replace(src, tag("a " + url, src.toString())); }
        @Override public SpannableStringBuilder inlineMath(String latex) { return tag("math", latex); }
        @Override public SpannableStringBuilder productPreviewLink() { return new SpannableStringBuilder("[product]"); }

        /** Inline styles work on the renderer's own builder, so the tag is written into it. */
        private static SpannableStringBuilder replace(CharSequence src, CharSequence tagged) {
            // The cast assumes the renderer hands over its own SpannableStringBuilder; any other
            // CharSequence would throw ClassCastException.
            SpannableStringBuilder builder = (SpannableStringBuilder) src;
            // The whole content is replaced in place, so the renderer keeps working on the same
            // builder instance.
            builder.replace(0, builder.length(), tagged);
            return builder;
        }
    }

    /**
     * Uses a default MarkdownSpacing, so the expected newline counts below follow its margins.
     */
    private static String render(String markdown) {
        String text = new MarkdownDocumentRenderer(markdown, new TaggingStyleBuilder(), new MarkdownSpacing())
                .render().toString();
        // The renderer ends real content with a zero-size "\n " spacer line.
        assertTrue(text.endsWith("\n "));
        // Drops the final two characters and turns each remaining "\n " into "\n". For example,
        // "a\n \n b\n " becomes "a\n\nb".
        return text.substring(0, text.length() - 2).replace("\n ", "\n");
    }

    @Test
    public void blockSpacingTakesTheLargerMarginAndFourLinesBetweenHeadings() {
        // Paragraph bottom 2 vs h2 top 6 -> 6 lines; h2 bottom 3 vs h3 -> headings give 4 lines.
        assertEquals("intro\n\n\n\n\n\n[h2:Title]\n\n\n\n[h3:Sub]", render("intro\n\n## Title\n### Sub"));
    }

    @Test
    public void orderedListsNumberFromTheirStartAndNestDeeper() {
        // In the tag, the value after "ol" is the builder's second argument and the value after
        // "#" is its third. The expected tags carry 0 there and the item numbers 3 and 4. The
        // indented bullet becomes a level-1 unordered item inside the second item's tag.
        assertEquals("[ol0#3:a]\n\n\n[ol0#4:b\n\n\n[ul1:c]]", render("3. a\n4. b\n   - c"));
    }

    @Test
    public void tipCalloutLosesItsTagOtherCalloutsStayQuotes() {
        // The TIP marker is removed and the text is styled as a tip. A NOTE callout stays a quote
        // and keeps its marker text.
        assertEquals("[tip:hello]", render("> [!TIP] hello"));
        assertEquals("[quote:[!NOTE] keep]", render("> [!NOTE] keep"));
    }

    @Test
    public void inlineExtensionsParseMathHighlightAndProductPreview() {
        // The pair of dollars around x^2 becomes math. The later $5 and $10 stay plain text rather
        // than pairing up as math.
        assertEquals("area [math:x^2] costs $5 and $10", render("area $x^2$ costs $5 and $10"));
        assertEquals("see [mark:this] ~", render("see <mark>this</mark> ~"));
        // The product preview's inner text is dropped, and only the placeholder appears.
        assertEquals("buy [product] now", render("buy <product-preview>Cup</product-preview> now"));
        assertEquals("[b:bold] [del:gone] [a https://x.test:site]", render("**bold** ~~gone~~ [site](https://x.test)"));
    }

    @Test
    public void boldNextToQuotesStillParses() {
        // fixBoldPunctuation puts a zero-width space (U+200B) inside each pair of asterisks, next
        // to the parentheses. Rendering then keeps those characters inside the bold tag.
        assertEquals("a**\u200B(b)\u200B**c", MarkdownDocumentRenderer.fixBoldPunctuation("a**(b)**c"));
        assertEquals("a[b:\u200B(b)\u200B]c", render("a**(b)**c"));
    }

    @Test
    public void tablesRenderAsRowsUnlessTooWideOrNested() {
        // The table has two columns, the second centred by ":-:", with a header row and two body
        // rows.
        String table = "| a | b |\n|---|:-:|\n| 1 | 2 |\n| 3 | 4 |";
        SpannableStringBuilder rows = (SpannableStringBuilder) new MarkdownDocumentRenderer(
                table, new TaggingStyleBuilder(), new MarkdownSpacing()).render();
        // Three row spans cover the header and the two body rows, and a single TableSpan spans the
        // whole table.
        assertEquals(3, rows.getSpans(0, rows.length(), TableRowSpan.class).length);
        assertEquals(1, rows.getSpans(0, rows.length(), TableSpan.class).length);

        String wide = "|1|2|3|4|5|6|7|8|9|\n|-|-|-|-|-|-|-|-|-|\n|a|b|c|d|e|f|g|h|i|";
        // A nine-column table comes back exactly as its source text.
        assertEquals(wide, render(wide));
        // A table inside a list item is flattened into lines of cells joined by " | " within the
        // bullet's tag.
        assertEquals("[ul0:a | b\n1 | 2]", render("- | a | b |\n  |---|---|\n  | 1 | 2 |"));
    }
}
