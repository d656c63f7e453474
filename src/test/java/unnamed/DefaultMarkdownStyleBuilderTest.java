/*
 * Renders markdown through MarkdownDocumentRenderer with the default style builder and spacing,
 * then checks the text and span counts. Long inline code gets a zero-width space after a separator
 * and one background span per piece. A TIP callout gets a title line with an accent span, and
 * headings, ordered lists, strikethrough and links each get their own span. text strips the
 * renderer's trailing two characters before comparing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.markdown.span.FontSpan;
import com.galnetra.android.markdown.span.LinkSpan;
import com.galnetra.android.markdown.span.OrderedListSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Markdown rendered with the app's default styles. */
@RunWith(RobolectricTestRunner.class)
public class DefaultMarkdownStyleBuilderTest {

    @Before
    public void setUp() {
        // Gives SourcingBase the application before any style builder is created.
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
    }

    private static Spanned render(String markdown) {
        return new MarkdownDocumentRenderer(markdown, new DefaultMarkdownStyleBuilder(), new MarkdownSpacing()).render();
    }

    private static String text(Spanned spanned) {
        // Drops the zero-size "\n " spacer line the renderer ends with.
        return spanned.toString().substring(0, spanned.length() - 2);
    }

    @Test
    public void longInlineCodeIsCutAfterSeparatorsSoItCanWrap() {
        Spanned shortCode = render("`a.b`");
        assertEquals("a.b", text(shortCode));
        assertEquals(1, shortCode.getSpans(0, shortCode.length(), RoundedBackgroundSpan.class).length);

        Spanned longCode = render("`abcdefghij.klmnopqrstuvwxy`");
        // The 26-character code is split after the dot with a zero-width space (U+200B), which
        // gives two background spans, while the 3-character a.b stays whole with one.
        assertEquals("abcdefghij.\u200Bklmnopqrstuvwxy", text(longCode));
        assertEquals(2, longCode.getSpans(0, longCode.length(), RoundedBackgroundSpan.class).length);
    }

    @Test
    public void blocksGetTheirStyles() {
        Spanned tip = render("> [!TIP] Ship early");
        // The callout marker becomes a TIP title line above the body.
        assertEquals("TIP\nShip early", text(tip));
        assertEquals(1, tip.getSpans(0, tip.length(), TitleAccentSpan.class).length);

        Spanned page = render("# Title\n\n2. ~~old~~ [new](https://x.test)");
        // Range 0 to 5 covers "Title", so the heading's font span must lie there.
        assertEquals(1, page.getSpans(0, 5, FontSpan.class).length);
        assertEquals(1, page.getSpans(0, page.length(), OrderedListSpan.class).length);
        assertEquals(1, page.getSpans(0, page.length(), StrikethroughSpan.class).length);
        assertEquals("https://x.test", page.getSpans(0, page.length(), LinkSpan.class)[0].getURL());
    }
}
