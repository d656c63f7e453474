// Stand-in for Tmall VirtualView's node base (a virtual view of a template), plain: the member the
// project's code calls, under the name it calls it by. A plain node draws into no view of its own.
package com.tmall.wireless.vaf.virtualview.core;

import android.widget.ImageView;

public class ViewBase {

    /** The native image view the node shows its image in; null: the node has none (plain nodes draw into their container). */
    public ImageView U() {
        return null;
    }
}
