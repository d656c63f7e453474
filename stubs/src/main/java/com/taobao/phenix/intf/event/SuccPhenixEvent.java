// Stand-in for the Phenix image SDK: a decoded image.
package com.taobao.phenix.intf.event;

import android.graphics.drawable.BitmapDrawable;

import com.taobao.phenix.intf.PhenixTicket;

/**
 * Keeps the drawable and intermediate flag exactly as constructed.
 */
public class SuccPhenixEvent extends PhenixEvent {

    private final BitmapDrawable drawable;
    private final boolean intermediate;

    public SuccPhenixEvent(String url, PhenixTicket ticket, BitmapDrawable drawable, boolean intermediate) {
        super(url, ticket);
        this.drawable = drawable;
        this.intermediate = intermediate;
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }

    public boolean isIntermediate() {
        return intermediate;
    }
}
