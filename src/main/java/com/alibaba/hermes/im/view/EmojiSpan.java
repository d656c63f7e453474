package com.alibaba.hermes.im.view;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Marks an emoji code in chat text (such as "/:^_^"); the text under it is sent as it is.
 */
public class EmojiSpan extends MetricAffectingSpan {

    @Override
    public void updateMeasureState(TextPaint textPaint) {
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
