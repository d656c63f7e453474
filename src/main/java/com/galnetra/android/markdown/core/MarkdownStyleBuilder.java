package com.galnetra.android.markdown.core;

import android.text.SpannableStringBuilder;

import unnamed.TableTheme;

/**
 * Turns rendered markdown pieces into styled text. The renderer walks the parsed document and asks
 * the builder to style each block and inline element.
 */
public interface MarkdownStyleBuilder {

    SpannableStringBuilder heading(CharSequence src, int level);

    SpannableStringBuilder orderedList(CharSequence src, int number, int indentationLevel);

    SpannableStringBuilder unorderedList(CharSequence src, int indentationLevel);

    SpannableStringBuilder quote(CharSequence src);

    SpannableStringBuilder tip(CharSequence src);

    SpannableStringBuilder divider();

    SpannableStringBuilder emphasize(CharSequence src);

    SpannableStringBuilder italic(CharSequence src);

    SpannableStringBuilder delete(CharSequence src);

    SpannableStringBuilder highLight(CharSequence src);

    SpannableStringBuilder code(CharSequence src);

    SpannableStringBuilder link(CharSequence src, String url, String title);

    SpannableStringBuilder inlineMath(String latex);

    /**
     * The text that stands for a product preview tag; none unless a builder gives one.
     */
    default SpannableStringBuilder productPreviewLink() {
        return new SpannableStringBuilder();
    }

    default TableTheme tableTheme() {
        return new TableTheme();
    }
}
