// Stand-in for the media SDK's render target of a live core: a native view, or a surface texture handed in from outside.
package com.alibaba.sdk.android.mediaplayer.videoview.live_core;

import android.graphics.SurfaceTexture;
import android.view.View;

public class CoreRenderView {
    public View nativeRenderView;
    public SurfaceTexture flutterRenderSurface;
}
