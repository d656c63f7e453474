package com.alibaba.hermes.im.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.view.EmojiTextView;

import java.util.regex.Pattern;

/**
 * Chat text that carries HTML (one-page messages, rich replies): telling it apart, rendering it
 * with links in a given colour, and reducing it to plain text.
 */
public class HtmlUtil {

    private static final Pattern HTML_TAG = Pattern.compile("<(p|br|a|b|i|u|span|div|font|strong|em)(\\s[^>]*)?/?>",
            Pattern.CASE_INSENSITIVE);

    public static boolean hasHtmlFlag(@Nullable String text) {
        return !TextUtils.isEmpty(text) && HTML_TAG.matcher(text).find();
    }

    /** The HTML rendered for the text view, its links in linkColor. */
    public static CharSequence handleHtml(TextView textView, String html, @Nullable Html.ImageGetter imageGetter, int linkColor) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT, imageGetter, null);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            builder.setSpan(new ForegroundColorSpan(linkColor), builder.getSpanStart(span), builder.getSpanEnd(span),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return trimTrailingNewLines(builder);
    }

    /** The text without its enclosing paragraph tags. */
    public static String removePTag(@Nullable String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("(?i)</?p(\\s[^>]*)?>", "");
    }

    /** The text with its HTML tags removed, its emoji codes marked. */
    @Nullable
    public static CharSequence getEmojiAndClearHtmlTag(Context context, @Nullable String text) {
        if (text == null) {
            return null;
        }
        if (!hasHtmlFlag(text)) {
            return EmojiTextView.getSmilySpan(context, text);
        }
        CharSequence plain = trimTrailingNewLines(new SpannableStringBuilder(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)));
        return EmojiTextView.getSmilySpan(context, plain.toString());
    }

    private static CharSequence trimTrailingNewLines(SpannableStringBuilder builder) {
        int end = builder.length();
        while (end > 0 && builder.charAt(end - 1) == '\n') {
            end--;
        }
        return builder.subSequence(0, end);
    }
}
