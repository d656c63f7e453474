/*
 * Extends the DinamicX image widget node with four template attributes: a rounded outline, a color
 * mask, an image loaded from a local path or URI, and automatic RTL mirroring. The attribute
 * setters store values in fields chosen by the long key constants, onClone copies those fields
 * into a new node, and onRenderView applies them to the view after the base class has rendered it.
 * Any key not handled here is passed to the superclass, so the base image attributes keep working.
 */
package com.alibaba.intl.android.freeblock.ext.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.taobao.android.dinamicx.widget.DXImageWidgetNode;
import com.taobao.android.dinamicx.widget.DXWidgetNode;
import com.taobao.android.dinamicx.widget.IDXBuilderWidgetNode;

import java.util.Locale;

public class DXALIImageViewWidgetNode extends DXImageWidgetNode {

    /**
     * Long keys that the template engine passes to the attribute setters. Each of the last four
     * selects one field below, and a key that matches none of them is forwarded to the superclass.
     */
    public static final long DXALIIMAGEVIEW_ALIIMAGEVIEW = 6015522722808217952L;

    public static final long DXALIIMAGEVIEW_AUTOROUNDCORNER = 4649715342225021497L;

    public static final long DXALIIMAGEVIEW_IMAGEPATH = 8842287425844202649L;

    public static final long DXALIIMAGEVIEW_MASKCOLOR = -2639343862509521740L;

    public static final long DXALIIMAGEVIEW_RTLAUTOFLIP = -3801442540438551167L;

    /**
     * Off by default. Any nonzero int attribute turns it on, and setupAutoRoundCorner applies it.
     */
    private boolean autoRoundCorner = false;
    /**
     * 蒙层色值
     */
    private int maskColor = 0;
    /**
     * RTL自适应
     */
    private boolean rtlAutoFlip = false;

    /**
     * While this is null or empty, setupImagePath leaves the drawable that the base class set.
     */
    private String imagePath = null;

    @Override
    public DXWidgetNode build(Object o) {
        return new DXALIImageViewWidgetNode();
    }

    @Override
    public int getDefaultValueForIntAttr(long name) {
        // Reports 0 (off) as the default for RTL flip, so a template that never sets the attribute
        // gets no mirroring.
        if (name == DXALIIMAGEVIEW_RTLAUTOFLIP) {
            return 0;
        }
        return super.getDefaultValueForIntAttr(name);
    }

    @Override
    public void onBindEvent(Context context, View view, long eventId) {
        super.onBindEvent(context, view, eventId);
    }

    @Override
    public void onClone(DXWidgetNode oldWidgetNode, boolean isHardCode) {
        // A null or differently typed source also skips super.onClone, so nothing is copied at
        // all.
        if (oldWidgetNode == null || !(oldWidgetNode instanceof DXALIImageViewWidgetNode)) {
            return;
        }
        super.onClone(oldWidgetNode, isHardCode);
        DXALIImageViewWidgetNode node = (DXALIImageViewWidgetNode) oldWidgetNode;
        this.autoRoundCorner = node.autoRoundCorner;
        this.maskColor = node.maskColor;
        this.rtlAutoFlip = node.rtlAutoFlip;
        this.imagePath = node.imagePath;
    }

    @Override
    public View onCreateView(Context context) {
        return super.onCreateView(context);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRenderView(Context context, View view) {
        super.onRenderView(context, view);
        // These run after the base rendering. An image setupImagePath loads replaces the drawable
        // the base set, so RTL flip runs last and acts on the drawable shown.
        setupAutoRoundCorner(view);
        setupMaskColor(view);
        setupImagePath(view);
        setupRTLAutoFlip(view);
    }

    @Override
    public void onSetIntAttribute(long key, int value) {
        if (key == DXALIIMAGEVIEW_AUTOROUNDCORNER) {
            // Any nonzero value enables the flag and 0 disables it, the same rule used for
            // rtlAutoFlip below.
            this.autoRoundCorner = (value != 0);
        } else if (key == DXALIIMAGEVIEW_MASKCOLOR) {
            this.maskColor = value;
        } else if (key == DXALIIMAGEVIEW_RTLAUTOFLIP) {
            this.rtlAutoFlip = (value != 0);
        } else {
            super.onSetIntAttribute(key, value);
        }
    }

    @Override
    public void onSetStringAttribute(long key, String value) {
        if (DXALIIMAGEVIEW_IMAGEPATH == key) {
            this.imagePath = value;
        } else {
            super.onSetStringAttribute(key, value);
        }
    }

    /**
     * Takes the direction from the default locale rather than from the view, so a view forced to
     * LTR inside an RTL locale still counts as RTL here.
     */
    private boolean isRtl() {
        int directionality =
                TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        return View.LAYOUT_DIRECTION_RTL == directionality;
    }

    private void setupRTLAutoFlip(View view) {
        // Mirroring needs both the attribute and an RTL locale. When either is false, the
        // drawable's auto-mirrored flag is not touched.
        if (this.rtlAutoFlip && isRtl()) {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    // setAutoMirrored makes the drawable draw flipped horizontally when its layout
                    // direction is RTL. A null drawable, such as one on a view with no image yet,
                    // is skipped.
                    drawable.setAutoMirrored(true);
                }
            }
        }
    }

    public void setupAutoRoundCorner(View view) {
        if (this.autoRoundCorner && view != null) {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    if (view != null && outline != null) {
                        // Sizes come from this node's measured size, not from the view argument.
                        // The radius is half the shorter side, so 200 by 80 gives radius 40 and a
                        // pill shape, and a square gives a circle.
                        int w = getMeasuredWidth();
                        int h = getMeasuredHeight();
                        int len = Math.min(w, h);
                        outline.setRoundRect(0, 0, w, h, len / 2);
                    }
                }
            });
            // Without clipping, the outline would only shape shadows and the image would still
            // draw square corners.
            view.setClipToOutline(true);
        }
    }

    public void setupImagePath(View view) {
        if (!TextUtils.isEmpty(this.imagePath)) {
            // URI strings go through setImageURI. Anything else is treated as a file system path.
            if (this.imagePath.startsWith("content://") ||
                    this.imagePath.startsWith("file://")) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageURI(Uri.parse(this.imagePath));
                }
            } else {
                // decodeFile returns null for a missing or undecodable file, and
                // setImageBitmap(null) then clears the image.
                Bitmap bitmap = BitmapFactory.decodeFile(this.imagePath);
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                }
            }
        }
    }

    public void setupMaskColor(View view) {
        // Zero means no mask and returns early. Other values tint the image through
        // ImageView.setColorFilter(int), which uses SRC_ATOP.
        if (this.maskColor == 0) {
            return;
        }
        if ((view != null) && (view instanceof ImageView)) {
            ((ImageView) view).setColorFilter(this.maskColor);
        }
    }

    /**
     * Factory for this widget. Each call returns a fresh node with default field values.
     */
    public static class Builder implements IDXBuilderWidgetNode {
        @Override
        public DXWidgetNode build(Object o) {
            return new DXALIImageViewWidgetNode();
        }
    }
}
