/*
 * Defines a DinamicX widget node that collects video-player attributes from a template, sizes
 * itself and hands those settings to a DXASCVideoView. The framework delivers attributes through
 * the onSet*Attribute callbacks, keyed by the long ids declared as constants. Integer flags become
 * booleans, and unset ones fall back to the defaults from getDefaultValueFor*Attr. onMeasure
 * derives any missing dimension from the ratio or the video size, and onRenderView packs every
 * field into a DXRenderingData passed to the view's render. onClone copies the same fields so a
 * cloned node renders the same way.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.mediaplayer.model.DXRenderingData;
import com.alibaba.sdk.android.mediaplayer.utils.MediaLibUtil;
import com.taobao.android.dinamicx.widget.DXWidgetNode;
import com.taobao.android.dinamicx.widget.IDXBuilderWidgetNode;

/**
 * Fields hold the template's attribute values between the onSet* callbacks and the later onMeasure
 * and onRenderView calls.
 */
public class DXASCVideoViewWidgetNode extends DXWidgetNode {

    private boolean autoStart = false; // DXASCVIDEOVIEW_AUTOSTART
    private String coverUrl; // DXASCVIDEOVIEW_COVERURL
    private boolean isMute = true; // DXASCVIDEOVIEW_ISMUTE
    private boolean loopPlay = true; // DXASCVIDEOVIEW_LOOPPLAY
    private boolean useSurfaceView = true; // DXASCVIDEOVIEW_USESURFACEVIEW
    /**
     * A ratio of zero or below, including this -1 default, counts as unset, so onMeasure falls
     * back to the video's own dimensions.
     */
    private double ratio = -1; // DXASCVIDEOVIEW_RATIO
    /**
     * Zero, the default, leaves the measured height uncapped; only positive values cap it in
     * onMeasure.
     */
    private int maxHeight; // DXASCVIDEOVIEW_MAXHEIGHT
    /**
     * Defaults to 0, which equals DXASCVIDEOVIEW_SCALETYPE_FITCENTER; the value is passed to the
     * view unchanged.
     */
    private int scaleType; // DXASCVIDEOVIEW_SCALETYPE
    private int scenarioType = DXASCVIDEOVIEW_SCENARIOTYPE_PLAYBACK; // DXASCVIDEOVIEW_SCENARIOTYPE
    // 0:点播或回放 1:直播 2:互动直播

    private String uiMode; // DXASCVIDEOVIEW_UIMODE
    private int uiStyle = DXASCVIDEOVIEW_UISTYLE_COMMON; // DXASCVIDEOVIEW_UISTYLE
    // see the DXASCVIDEOVIEW_UISTYLE_* constants

    private JSONObject videoData; // DXASCVIDEOVIEW_VIDEODATA
    private String videoId; // DXASCVIDEOVIEW_VIDEOID
    private String videoUrl; // DXASCVIDEOVIEW_VIDEOURL

    /**
     * Each long constant is the attribute id the framework passes to the onSet* and
     * getDefaultValueFor* callbacks. Those methods compare against the same values written as
     * literals, so changing a constant means changing those literals too. The int constants are
     * the values meant for scaleType, scenarioType and uiStyle.
     */
    public static final long DXASCVIDEOVIEW_ASCVIDEOVIEW = 5245320011418443125L;
    public static final long DXASCVIDEOVIEW_AUTOSTART = 4079517529351319248L;
    public static final long DXASCVIDEOVIEW_COVERURL = 1756289496339923034L;
    public static final long DXASCVIDEOVIEW_ISMUTE = 9423396980483005L;
    public static final long DXASCVIDEOVIEW_LOOPPLAY = 4406581007491284312L;
    public static final long DXASCVIDEOVIEW_MAXHEIGHT = -2628143228636041048L;
    public static final long DXASCVIDEOVIEW_RATIO = 19328672218020L;
    public static final long DXASCVIDEOVIEW_SCALETYPE = 1015096712691932083L;
    public static final int DXASCVIDEOVIEW_SCALETYPE_CENTERCROP = 2;
    public static final int DXASCVIDEOVIEW_SCALETYPE_FITCENTER = 0;
    public static final int DXASCVIDEOVIEW_SCALETYPE_FITXY = 1;
    public static final long DXASCVIDEOVIEW_SCENARIOTYPE = -4635373363353093374L;
    public static final int DXASCVIDEOVIEW_SCENARIOTYPE_LIVE = 1;
    public static final int DXASCVIDEOVIEW_SCENARIOTYPE_LIVELINK = 2;
    public static final int DXASCVIDEOVIEW_SCENARIOTYPE_PLAYBACK = 0;
    public static final long DXASCVIDEOVIEW_UIMODE = 10295062165280425L;
    public static final long DXASCVIDEOVIEW_UISTYLE = 5398773316324065270L;
    public static final int DXASCVIDEOVIEW_UISTYLE_COMMON = 1;
    public static final int DXASCVIDEOVIEW_UISTYLE_COMMON1 = 5;
    public static final int DXASCVIDEOVIEW_UISTYLE_COMMON2 = 6;
    public static final int DXASCVIDEOVIEW_UISTYLE_COMMON3 = 7;
    public static final int DXASCVIDEOVIEW_UISTYLE_COMPLETE = 8;
    public static final int DXASCVIDEOVIEW_UISTYLE_FOLLOWING = 2;
    public static final int DXASCVIDEOVIEW_UISTYLE_IMMERSIVE = 3;
    public static final int DXASCVIDEOVIEW_UISTYLE_NOTHING = 0;
    public static final int DXASCVIDEOVIEW_UISTYLE_PRODUCTDETAIL = 4;
    public static final long DXASCVIDEOVIEW_USESURFACEVIEW = 5363078088194649279L;
    public static final long DXASCVIDEOVIEW_VIDEODATA = -3414617082404133222L;
    public static final long DXASCVIDEOVIEW_VIDEOID = 5435952498458972235L;
    public static final long DXASCVIDEOVIEW_VIDEOURL = 7344459856848172626L;

    /**
     * Ignores its argument and returns a new node with the field defaults; attributes are filled
     * in afterwards.
     */
    @Override
    public DXWidgetNode build(Object o) {
        return new DXASCVideoViewWidgetNode();
    }

    @Override
    public double getDefaultValueForDoubleAttr(long attributeId) {
        // Same id as DXASCVIDEOVIEW_RATIO; -1 matches the field initializer, so an absent ratio
        // stays unset.
        if (attributeId == 19328672218020L) {
            return -1.0;
        }
        return super.getDefaultValueForDoubleAttr(attributeId);
    }

    @Override
    public int getDefaultValueForIntAttr(long attributeId) {
        // Boolean attributes travel as ints, so these defaults are 0 or 1 and mirror the field
        // initializers: autoStart off, mute and loop on, playback scenario, common UI style and
        // SurfaceView on. maxHeight and scaleType are not listed and use the superclass default.
        if (attributeId == 4079517529351319248L) {
            return 0;
        }
        if (attributeId == 9423396980483005L) {
            return 1;
        }
        if (attributeId == 4406581007491284312L) {
            return 1;
        }
        if (attributeId == -4635373363353093374L) {
            return 0;
        }
        if (attributeId == 5398773316324065270L) {
            return 1;
        }
        if (attributeId == 5363078088194649279L) {
            return 1;
        }
        return super.getDefaultValueForIntAttr(attributeId);
    }

    @Override
    public void onBindEvent(Context context, View view, long eventId) {
        super.onBindEvent(context, view, eventId);
    }

    @Override
    public void onClone(DXWidgetNode dxWidgetNode, boolean isTrack) {
        // Only a source of this same class is copied; for any other object, or null, this node is
        // left untouched, superclass state included.
        if (dxWidgetNode != null && dxWidgetNode instanceof DXASCVideoViewWidgetNode) {
            super.onClone(dxWidgetNode, isTrack);
            DXASCVideoViewWidgetNode node = (DXASCVideoViewWidgetNode) dxWidgetNode;
            this.autoStart = node.autoStart;
            this.coverUrl = node.coverUrl;
            this.isMute = node.isMute;
            this.loopPlay = node.loopPlay;
            this.useSurfaceView = node.useSurfaceView;
            this.maxHeight = node.maxHeight;
            this.ratio = node.ratio;
            this.scaleType = node.scaleType;
            this.scenarioType = node.scenarioType;
            this.uiMode = node.uiMode;
            this.uiStyle = node.uiStyle;
            // Assigned by reference, so the clone and the source share one videoData JSONObject.
            this.videoData = node.videoData;
            this.videoId = node.videoId;
            this.videoUrl = node.videoUrl;
        }
    }

    /**
     * Each call builds a new DXASCVideoView, which onRenderView later fills.
     */
    public View onCreateView(Context context) {
        return new DXASCVideoView(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass pass supplies the base width and height. The code below only replaces a
        // dimension whose mode is UNSPECIFIED (mode 0), so EXACTLY and AT_MOST results are kept,
        // apart from the maxHeight cap.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Fallback video size when no videoData is bound; when videoData exists but lacks a key,
        // fastjson's getIntValue yields 0 for it.
        int videoWidth = 480;
        int videoHeight = 540;
        JSONObject data = this.videoData;
        if (data != null) {
            videoWidth = data.getIntValue("videoWidth");
            videoHeight = this.videoData.getIntValue("videoHeight");
        }
        if (widthMode == 0) {
            // With a known height and ratio, width is height times ratio, for example 200 × 1.5 =
            // 300; otherwise the video's width is used.
            if (height <= 0 || this.ratio <= 0.0d) {
                width = videoWidth;
            } else {
                width = (int) (height * this.ratio);
            }
        }
        if (heightMode == 0) {
            // Height follows the video's aspect, for example width 300 with a 480×540 video gives
            // 540×300/480 = 337. A positive ratio then overrides it, for example 300 / 1.5 = 200.
            // With zero width or zero video width, the raw video height is used.
            height = (width <= 0 || videoWidth <= 0) ? videoHeight : (videoHeight * width) / videoWidth;
            if (width > 0 && this.ratio > 0.0d) {
                height = (int) (width / this.ratio);
            }
        }
        int max = this.maxHeight;
        // Applied in every mode, after both derivations, so a measured 337 with maxHeight 150
        // becomes 150.
        if (max > 0) {
            height = Math.min(height, max);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Does nothing for views of another type. All settings travel in one new DXRenderingData per
     * call, together with the runtime context and its g() data.
     */
    public void onRenderView(Context context, View view) {
        if (view instanceof DXASCVideoView) {
            DXASCVideoView dxASCVideoView = (DXASCVideoView) view;
            DXRenderingData renderingData = new DXRenderingData();
            renderingData.dxRuntimeContext = getDXRuntimeContext();
            renderingData.nodeFullData = getDXRuntimeContext().g();
            renderingData.coverUrl = this.coverUrl;
            renderingData.autoStart = this.autoStart;
            renderingData.isMute = this.isMute;
            renderingData.loopPlay = this.loopPlay;
            renderingData.useSurfaceView = this.useSurfaceView;
            renderingData.scenarioType = this.scenarioType;
            renderingData.scaleType = this.scaleType;
            renderingData.uiMode = this.uiMode;
            // An explicit uiMode string wins; only when none was set is it derived from the
            // integer uiStyle.
            if (renderingData.uiMode == null) {
                renderingData.uiMode = MediaLibUtil.uiStyleToUiMode(this.uiStyle);
            }
            renderingData.videoData = this.videoData;
            renderingData.videoId = this.videoId;
            renderingData.videoUrl = this.videoUrl;
            dxASCVideoView.render(renderingData);
        }
    }

    @Override
    public void onSetDoubleAttribute(long attributeId, double value) {
        // Ratio is the only double attribute handled here; other ids go to the superclass.
        if (attributeId == 19328672218020L) {
            this.ratio = value;
        } else {
            super.onSetDoubleAttribute(attributeId, value);
        }
    }

    @Override
    public void onSetIntAttribute(long attributeId, int value) {
        // Any nonzero value turns a flag on, so 2 counts as true just like 1. maxHeight,
        // scaleType, scenarioType and uiStyle are stored as given, without range checks. Unknown
        // ids fall through to the superclass.
        if (attributeId == 4079517529351319248L) {
            this.autoStart = value != 0;
            return;
        } else if (attributeId == 9423396980483005L) {
            this.isMute = value != 0;
            return;
        } else if (attributeId == 4406581007491284312L) {
            this.loopPlay = value != 0;
            return;
        } else if (attributeId == 5363078088194649279L) {
            this.useSurfaceView = value != 0;
            return;
        } else if (attributeId == -2628143228636041048L) {
            this.maxHeight = value;
            return;
        } else if (attributeId == 1015096712691932083L) {
            this.scaleType = value;
            return;
        } else if (attributeId == -4635373363353093374L) {
            this.scenarioType = value;
            return;
        } else if (attributeId == 5398773316324065270L) {
            this.uiStyle = value;
            return;
        }
        super.onSetIntAttribute(attributeId, value);
    }

    @Override
    public void onSetMapAttribute(long attributeId, JSONObject value) {
        // videoData is the only map attribute here. onMeasure reads its videoWidth and videoHeight
        // keys, and onRenderView passes the whole object on.
        if (attributeId == -3414617082404133222L) {
            this.videoData = value;
            return;
        }
        super.onSetMapAttribute(attributeId, value);
    }

    @Override
    public void onSetStringAttribute(long attributeId, String value) {
        // A null value is stored as is; for uiMode that makes onRenderView fall back to uiStyle.
        if (attributeId == 1756289496339923034L) {
            this.coverUrl = value;
        } else if (attributeId == 10295062165280425L) {
            this.uiMode = value;
        } else if (attributeId == 5435952498458972235L) {
            this.videoId = value;
        } else if (attributeId == 7344459856848172626L) {
            this.videoUrl = value;
        } else {
            super.onSetStringAttribute(attributeId, value);
        }
    }

    /**
     * Builder implementing IDXBuilderWidgetNode; like the node's own build, it ignores its
     * argument and returns a fresh node.
     */
    public static class Builder  implements IDXBuilderWidgetNode {
        public DXWidgetNode build(Object obj) {
            return new DXASCVideoViewWidgetNode();
        }
    }

}
