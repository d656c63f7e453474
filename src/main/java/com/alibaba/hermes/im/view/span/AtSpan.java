package com.alibaba.hermes.im.view.span;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Marks an @ mention in the chat input: whom it names (ali id, the nick to fall back on, or
 * everyone) and the text shown for it ("@Name "), so an edited mention can be told apart.
 */
public class AtSpan extends MetricAffectingSpan {

    public final String atAliId;
    public final String defaultNick;
    public final boolean atAll;
    public final String display;

    public AtSpan(String atAliId, String defaultNick, boolean atAll, String display) {
        this.atAliId = atAliId;
        this.defaultNick = defaultNick;
        this.atAll = atAll;
        this.display = display;
    }

    public String getAtAliId() {
        return atAliId;
    }

    public String getDisplay() {
        return display;
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
