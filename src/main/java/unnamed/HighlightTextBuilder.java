/*
 * Turns a message with placeholders into text whose marked words are clickable. setText resets the
 * buffer and must come first. Each addClickSpan then edits the same buffer, and applyTo puts the
 * result on a view.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

/**
 * A message whose placeholders ("{{0}}", ...) become clickable words: addClickSpan replaces the
 * placeholder with the word and makes it run the span; applyTo shows the result with links live.
 */
public class HighlightTextBuilder {

    private final SpannableStringBuilder text = new SpannableStringBuilder();

    public HighlightTextBuilder setText(String message) {
        // Clearing both the text and the spans stops spans from an earlier message surviving into
        // the new one.
        text.clear();
        text.clearSpans();
        if (message != null) {
            text.append(message);
        }
        return this;
    }

    public HighlightTextBuilder addClickSpan(ClickableSpan span, String word, String placeholder) {
        if (placeholder == null || word == null) {
            return this;
        }
        // The search runs on the current text, so earlier replacements that changed lengths are
        // already taken into account. Only the first occurrence of the placeholder is replaced.
        int start = text.toString().indexOf(placeholder);
        if (start < 0) {
            return this;
        }
        // With "Read {{0}} now" and the word "terms", start is 5 and the text becomes "Read terms
        // now". The span then covers 5 to 10.
        text.replace(start, start + placeholder.length(), word);
        // Because the span is EXCLUSIVE_EXCLUSIVE, text inserted later right at its edges is not
        // made clickable.
        text.setSpan(span, start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public void applyTo(Context context, TextView view) {
        if (view == null) {
            return;
        }
        view.setText(text);
        // A ClickableSpan receives taps only while the view uses LinkMovementMethod.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight removes the coloured box the view would otherwise draw behind a
        // pressed link.
        view.setHighlightColor(android.graphics.Color.TRANSPARENT);
    }
}
