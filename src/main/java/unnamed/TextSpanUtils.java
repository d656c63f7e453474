/*
 * Each public helper creates one character style and passes it to appendSpan. appendSpan clamps
 * the range to the content, wraps the content in a SpannableString carrying that style, and
 * appends it to the TextView. Text already in the view is kept; only the appended piece carries
 * the new style.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public class TextSpanUtils {
    public static void appendBackgroundColorSpan(TextView textView, String content, int color, int start, int end) {
        CharacterStyle what = new BackgroundColorSpan(color);
        appendSpan(textView, what, content, start, end);
    }

    public static void appendAbsoluteSizeSpan(TextView textView, String content, int textSize, int start, int end) {
        CharacterStyle what = new AbsoluteSizeSpan(textSize);
        appendSpan(textView, what, content, start, end);
    }

    public static void appendForegroundColorSpan(TextView textView, String content, int color, int start, int end) {
        CharacterStyle what = new ForegroundColorSpan(color);
        appendSpan(textView, what, content, start, end);
    }

    public static void appendImageSpan(TextView textView, Context context, String content, int resId, int start, int end) {
        // getDrawable throws Resources.NotFoundException for an unknown id. ImageSpan draws within
        // the drawable's bounds, so they are set to the intrinsic size to show the image at its
        // natural size.
        Drawable drawable = context.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        CharacterStyle what = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        appendSpan(textView, what, content, start, end);
    }

    public static void appendStrikethroughSpan(TextView textView, String content, int start, int end) {
        CharacterStyle what = new StrikethroughSpan();
        appendSpan(textView, what, content, start, end);
    }

    public static void appendStyleSpan(TextView textView, String content, int style, int start, int end) {
        CharacterStyle what = new StyleSpan(style);
        appendSpan(textView, what, content, start, end);
    }

    public static void appendUnderlineSpan(TextView textView, String content, int start, int end) {
        CharacterStyle what = new UnderlineSpan();
        appendSpan(textView, what, content, start, end);
    }

    public static void appendUrlSpan(TextView textView, String content, String url, int start,int end) {
        CharacterStyle what = new URLSpan(url);
        appendSpan(textView, what, content, start, end);
    }

    public static void appendSpan(TextView textView, CharacterStyle what, String content, int start, int end) {
        // Empty content returns before the TextView check, so a null TextView throws only when
        // there is text to append.
        if(TextUtils.isEmpty(content)) {
            return;
        }

        if(textView == null) {
            throw new IllegalArgumentException("TextView is null!");
        }

        int textLen = content.length();
        int tempStart = start, tempEng = end;

        // A negative start moves to 0; end is not adjusted in this branch.
        if(start < 0) {
            tempStart = 0;
        } else {
            // For content "abc" with start 5 and end 2, start becomes 2 and end stays 2, giving an
            // empty span. For start 1 and end 10, end is capped to 3, which styles "bc".
            if(start > textLen) {
                tempStart = textLen - 1;
            }

            if(tempStart > tempEng) {
                tempEng = tempStart;
            }

            if(tempEng > textLen) {
                tempEng = textLen;
            }
        }

        SpannableString mSpannableString = new SpannableString(content);
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted later at either edge of the range does not
        // take the style.
        mSpannableString.setSpan(what, tempStart, tempEng, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(mSpannableString);
    }
}
