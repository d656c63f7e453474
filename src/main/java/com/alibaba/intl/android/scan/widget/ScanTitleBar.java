/*
 * Builds the scanner's top bar from a layout and wires its album, back and flash buttons to one
 * click handler that forwards each tap to OnScanTitleBarClickListener. Button backgrounds and
 * icons are resolved by name through DrawableResources, and the flash button is hidden on devices
 * without a camera flash. Outside debug and hook runs, errors while loading images are swallowed
 * or handed off, so a missing drawable does not stop the bar from being built.
 */
package com.alibaba.intl.android.scan.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.scan.R;
import com.alibaba.intl.android.scan.constant.DrawableResources;

import unnamed.AppInfoUtils;

public class ScanTitleBar extends RelativeLayout implements View.OnClickListener {
    private OnScanTitleBarClickListener mOnScanTitleBarClickListener;
    /**
     * Loaded once and then set on each visible button, so all of them share this single Drawable
     * instance.
     */
    private Drawable mCirecleBG = null;

    public interface OnScanTitleBarClickListener {
        void onAlbumClicked();

        void onFlashClicked();

        void onBackClicked();
    }

    public ScanTitleBar(Context context) {
        this(context, null);
    }

    public ScanTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The inflated children are attached to this layout, so the findViewById calls below find
        // them.
        LayoutInflater.from(getContext()).inflate(R.layout.scan_title_bar, this, true);
        View albumBtn = findViewById(R.id.scan_top_import_pic);
        albumBtn.setOnClickListener(this);
        setCircleBackground(albumBtn);
        setTargetImageSrc(R.id.scan_top_import_pic_img, DrawableResources.getDrawableId(context, "ic_pic"));

        View backBtn = findViewById(R.id.scan_top_back_btn);
        backBtn.setOnClickListener(this);
        setCircleBackground(backBtn);
        setTargetImageSrc(R.id.scan_top_back_btn_img, DrawableResources.getDrawableId(context, "ic_back_arrow_white"));

        View flashBtn = findViewById(R.id.scan_top_toggle_flash);
        // Without a flash the button gets no listener and is removed from layout, so
        // onFlashClicked cannot fire.
        if (isFlashlightAvailable()) {
            flashBtn.setOnClickListener(this);
            setCircleBackground(flashBtn);
            setTargetImageSrc(R.id.scan_top_toggle_flash_img, DrawableResources.getDrawableId(context, "ic_flash_lamp"));
        } else {
            flashBtn.setVisibility(View.GONE);
        }
    }

    private boolean isFlashlightAvailable() {
        return getContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void setCircleBackground(View view) {
        try {
            if (mCirecleBG == null) {
                // An unresolved name gives id 0, and ContextCompat.getDrawable then throws, which
                // lands in the catch below.
                mCirecleBG = ContextCompat.getDrawable(getContext(), DrawableResources.getDrawableId(getContext(), "bg_circle"));
            }
            view.setBackground(mCirecleBG);
        } catch (Throwable e) {
            RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
            // Rethrown only when isDebug or isHttpsHook is true; otherwise the button keeps the
            // background from its layout.
            if (runtimeContext.isDebug() || runtimeContext.isHttpsHook()) {
                throw e;
            }
        }
    }

    private void setTargetImageSrc(int id, int drawable) {
        try {
            ImageView iv = (ImageView) findViewById(id);
            // A missing image view is skipped, and failures while fetching the drawable go to
            // AppInfoUtils.handleException instead of propagating.
            if (iv != null) {
                iv.setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
            }

        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Dispatch is by view id; with no listener set, taps are ignored.
            if (id == R.id.scan_top_import_pic) {
                if (mOnScanTitleBarClickListener != null) {
                    mOnScanTitleBarClickListener.onAlbumClicked();
                }
            } else if (id == R.id.scan_top_back_btn) {
                if (mOnScanTitleBarClickListener != null) {
                    mOnScanTitleBarClickListener.onBackClicked();
                }
            } else if (id == R.id.scan_top_toggle_flash) {
                if (mOnScanTitleBarClickListener != null) {
                    mOnScanTitleBarClickListener.onFlashClicked();
                }
            }

        }
    }

    public void setOnScanTitleBarClickListener(OnScanTitleBarClickListener mOnScanTitleBarClickListener) {
        this.mOnScanTitleBarClickListener = mOnScanTitleBarClickListener;
    }
}
