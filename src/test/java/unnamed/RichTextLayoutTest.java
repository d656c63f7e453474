/*
 * Measures a RichTextLayout directly, with no parent view, and reads its fields displayText,
 * layout and textPaint to see what the last measure built. Each test sets text or styling,
 * measures, changes something, measures again, and checks that the change reached the built layout
 * or paint. The hit-test and shadow tests switch to native graphics mode, which gives real text
 * metrics and paint state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.taobao.android.dinamicx.view.richtext.node.RichText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * How the rich text layout measures its text: a new rich text at the same width is shown and a
 * wider measure keeps the paddings. A hit test allows for the left padding, and underline,
 * strikethrough and shadow can be removed again.
 */
@RunWith(RobolectricTestRunner.class)
public class RichTextLayoutTest {

    /**
     * A one-node RichText whose node text comes from the lambda.
     */
    private static RichText richText(String text) {
        RichText richText = new RichText();
        richText.add(() -> text);
        return richText;
    }

    @Test
    public void newRichTextIsShownAtTheSameWidth() {
        RichTextLayout layout = new RichTextLayout();
        // An exact 600 px width with an unspecified height, so only the width limits the layout.
        int width = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.setRichText(richText("Hello"));
        layout.measure(width, height);
        // The width is unchanged, so only the new text can make the layout rebuild; both
        // displayText and the built layout must show World.
        layout.setRichText(richText("World"));
        layout.measure(width, height);
        assertEquals("World", layout.displayText.toString());
        assertEquals("World", layout.layout.getText().toString());
    }

    @Test
    public void widerMeasureKeepsTheTextInsideThePaddings() {
        RichTextLayout layout = new RichTextLayout();
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.setLeftPadding(20);
        layout.setRightPadding(30);
        layout.setRichText(richText("Hello"));
        int narrow = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // The padding setters' rebuild is spent by the second measure, so the third widens in place.
        layout.measure(narrow, height);
        layout.measure(narrow, height);
        layout.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), height);
        // 600 minus the 20 px left and 30 px right paddings gives 550 for the text layout's width.
        assertEquals(550, layout.layout.getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hitTestWithLeftPaddingFindsTheTouchedCharacter() {
        RichTextLayout layout = new RichTextLayout();
        layout.setLeftPadding(100);
        layout.setRichText(richText("Hello"));
        layout.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The right half of "e", as unpadded layout x; the view adds the padding.
        float x = (layout.layout.getPrimaryHorizontal(1) + 3 * layout.layout.getPrimaryHorizontal(2)) / 4;
        // The touch point lies three quarters of the way across "e", nearer the boundary after it,
        // yet the touched character's index 1 is expected rather than 2.
        assertEquals(1, layout.getOffsetAt(100 + x, 1));
    }

    @Test
    public void underlineAndStrikeThroughCanBeRemoved() {
        RichTextLayout layout = new RichTextLayout();
        int width = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.setRichText(richText("Hello"));
        layout.setUnderline(1);
        layout.setStrikeThrough(1);
        layout.measure(width, height);
        // Flags set back to 0 must clear the paint's underline and strike-through on the next
        // measure, instead of keeping them from the first.
        layout.setUnderline(0);
        layout.setStrikeThrough(0);
        layout.measure(width, height);
        assertFalse(layout.textPaint.isUnderlineText());
        assertFalse(layout.textPaint.isStrikeThruText());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shadowCanBeRemoved() {
        RichTextLayout layout = new RichTextLayout();
        int width = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.setRichText(richText("Hello"));
        layout.setShadowRadius(4);
        layout.setShadowColor(0xff000000);
        layout.measure(width, height);
        // Radius 0 after 4 must leave the paint's shadow radius at 0 after the next measure.
        layout.setShadowRadius(0);
        layout.measure(width, height);
        assertEquals(0, layout.textPaint.getShadowLayerRadius(), 0);
    }
}
