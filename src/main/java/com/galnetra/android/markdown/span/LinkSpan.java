package com.galnetra.android.markdown.span;

import android.text.TextPaint;
import android.view.View;
import android.text.style.URLSpan;

/**
 * A link drawn in its own colour without underline; a tap opens the url.
 */
public class LinkSpan extends URLSpan {

    /** Receives a tapped link's url instead of the default open (chat text views, table cells). */
    public interface OnLinkClickListener {
        void onLinkClick(View view, String url);
    }

    private final int color;

    public LinkSpan(String url, int color) {
        super(url);
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(color);
        paint.setUnderlineText(false);
    }
}
