/*
 * Feeds MarkdownParser.parseBlocks one answer holding each block kind and checks the segment types
 * in order. It also checks the body and meta values each kind carries. A code block's body has no
 * fences and keeps its language, a slot carries the id from its brackets, and a follow-up keeps
 * its text without the tags. Plain text with no markup gives a TEXT segment first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.galnetra.work.aichat.components.markdown.SegmentType;

import org.junit.Test;

import java.util.List;

/** MarkdownParser cuts an answer into blocks: text, fenced code with its language, a table, a slot and follow-ups. */
public class MarkdownParserBlocksTest {

    @Test
    public void cutsAnAnswerIntoItsBlocks() {
        String markdown = "Intro text\n"
                + "```kotlin\nval x = 1\n```\n"
                + "| a | b |\n|---|---|\n| 1 | 2 |\n"
                + ":::slot[s1]\n"
                + "<follow>Next?</follow>";
        // INSTANCE is how Java reaches the single instance of a Kotlin object.
        List<MarkdownSegment> segments = MarkdownParser.INSTANCE.parseBlocks(markdown);
        StringBuilder types = new StringBuilder();
        for (MarkdownSegment segment : segments) {
            types.append(segment.getType()).append(' ');
        }
        assertEquals("TEXT CODE_BLOCK TABLE SLOT FOLLOW_UP ", types.toString());
        assertEquals("val x = 1", segments.get(1).getBody());
        assertEquals("kotlin", segments.get(1).getMetaMap().get("language"));
        assertEquals("s1", segments.get(3).getMetaMap().get("slotId"));
        assertEquals("Next?", segments.get(4).getBody());
        assertEquals(SegmentType.TEXT, MarkdownParser.INSTANCE.parseBlocks("plain").get(0).getType());
    }
}
