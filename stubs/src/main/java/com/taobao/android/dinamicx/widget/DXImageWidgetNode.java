// Stand-in for DinamicX's image widget node: a node drawn as an ImageView, with its load options (c)
// and load event (d) under the names the project's code uses.
package com.taobao.android.dinamicx.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class DXImageWidgetNode extends DXWidgetNode {

    @Override
    public DXWidgetNode build(Object param) {
        return new DXImageWidgetNode();
    }

    @Override
    public View onCreateView(Context context) {
        return new ImageView(context);
    }

    /** Options of one image load. */
    public static class c {
        /** Placeholder drawable resource shown until the image arrives (0: none). */
        public int g;
        /** When set, receives the loaded picture instead of the view. */
        public ImageLoadedListener j;
    }

    /** The event of a loaded picture. */
    public static class d {
        public Drawable a;
    }

    public interface ImageLoadedListener {
        void onHappen(d event);
    }
}
