package com.alibaba.hermes.im.view.span;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable text span that also answers a long press (through {@link LinkMovementClickMethod}).
 */
public abstract class LongClickableSpan extends ClickableSpan {

    public abstract void onLongClick(View widget);
}
