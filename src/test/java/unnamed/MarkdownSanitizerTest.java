/*
 * Checks MarkdownSanitizer.sanitize as plain text in and text out, with a flag telling whether the
 * text is still streaming. The cases cover joining bare list markers to their text and wrapping
 * bare URLs. They also cover percent-encoding link targets, escaping long bullet runs outside code
 * fences, and closing markup left open mid-stream.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clean-up rules applied to model-written markdown before it is parsed. */
public class MarkdownSanitizerTest {

    private static String sanitize(String text, boolean streaming) {
        return MarkdownSanitizer.INSTANCE.sanitize(text, streaming);
    }

    @Test
    public void orderedMarkersOnTheirOwnLineJoinTheirText() {
        // A marker whose text is on the next line is joined to it, and the two-space indent before
        // "2." is dropped. With a blank line between marker and text, they stay apart.
        assertEquals("1. Apples\n2. Pears", sanitize("1.\nApples\n  2.\n  Pears", false));
        assertEquals("1.\n\nApples", sanitize("1.\n\nApples", false));
    }

    @Test
    public void bareUrlsAreWrappedAndLinkTargetsEncoded() {
        // The closing parenthesis and period stay outside the angle brackets. A URL already inside
        // backticks is left alone.
        assertEquals("see <https://a.example.com/x>).", sanitize("see https://a.example.com/x).", false));
        assertEquals("`https://a.example.com/x`", sanitize("`https://a.example.com/x`", false));
        // Inside a target, a space becomes %20 and parentheses become %28 and %29.
        assertEquals("[a](my%20file.md) [b](x_%28y%29)", sanitize("[a](my file.md) [b](x_(y))", false));
    }

    @Test
    public void aLinkInsideALinkTargetIsEscapedWithIt() {
        // The nested link's brackets are kept, but its space and parentheses are encoded as part
        // of the outer target.
        assertEquals("[a](x%20[b]%28y%28z%29%29)", sanitize("[a](x [b](y(z)))", false));
    }

    @Test
    public void longRunsOfBulletMarkersCollapseOutsideFences() {
        String nine = "- - - - - - - - - x";
        // Every dash after the first gets a backslash, so only the first reads as a list marker.
        // Inside a fence the same line is left as written.
        assertEquals("- \\- \\- \\- \\- \\- \\- \\- \\- x", sanitize(nine, false));
        assertEquals("```\n" + nine + "\n```", sanitize("```\n" + nine + "\n```", false));
    }

    @Test
    public void streamedTextGetsItsOpenMarkupClosed() {
        // With streaming on, an open fence is closed, and open bold and code spans are closed
        // innermost first. With streaming off, the open bold is left as it is.
        assertEquals("```kotlin\nval a\n```", sanitize("```kotlin\nval a", true));
        assertEquals("a\n\n**bold `x`**", sanitize("a\n\n**bold `x", true));
        assertEquals("a\n\n**bold", sanitize("a\n\n**bold", false));
    }
}
