// Stand-in for the Aliyun player's display view: an empty frame (no renderer) that keeps the preferred surface kind.
package com.aliyun.player.videoview;

import android.content.Context;
import android.widget.FrameLayout;

public class AliDisplayView extends FrameLayout {
    public enum DisplayViewType { SurfaceView, TextureView }

    private DisplayViewType preferDisplayView = DisplayViewType.TextureView;

    public AliDisplayView(Context context) {
        super(context);
    }

    public void setPreferDisplayView(DisplayViewType type) {
        preferDisplayView = type;
    }

    public DisplayViewType getPreferDisplayView() {
        return preferDisplayView;
    }
}
