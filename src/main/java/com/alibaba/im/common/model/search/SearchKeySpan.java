package com.alibaba.im.common.model.search;

import android.text.SpannableStringBuilder;

/**
 * A search result text with the searched words coloured, and whether any word was found in it.
 */
public class SearchKeySpan {

    public final SpannableStringBuilder spannable;
    public boolean hasMatch;

    public SearchKeySpan(SpannableStringBuilder spannable) {
        this.spannable = spannable;
    }
}
