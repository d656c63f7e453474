/*
 * Supplies a toast's layout, icon and placement (gravity, offsets, margins) through IToastStyle.
 * Every constructor funnels into the seven-argument one. Constructors without a layout use
 * layout_toast_dpl8, and those without an icon use -1, meaning no icon. createView inflates the
 * layout and shows or hides the view with id iv_toast_icon. It also remembers that view, so a
 * later setIcon updates the most recently created toast view in place.
 */
package com.alibaba.intl.android.toastcompat.dpltoast.style;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.toastcompat.dpltoast.util.DPLToastUtil;

/**
 * 通过不同的风格样式的实现来返回不同的吐司视图
 * 1、toast可配置位置，默认底部位置
 * 2、toast可配置偏移量，默认距离底部位置120dp
 * 3、可配置左icon和布局
 */

public class DPLToastStyle implements IToastStyle {


    private int mGravity;
    private int mXOffset;
    private int mYOffset;
    private float mHorizontalMargin;
    private float mVerticalMargin;
    /**
     * -1 is the sentinel for no icon; createView and setIcon hide the icon view when they see it.
     */
    private int mIconResId = -1;
    private int mLayoutId;
    /**
     * Only the view from the latest createView call; earlier inflated views are not updated by
     * setIcon.
     */
    private ImageView mImageView;


    public DPLToastStyle() {
        // 80 is the value of Gravity.BOTTOM, so the default toast sits at the bottom, lifted 120dp
        // by the y offset.
        this(R.layout.layout_toast_dpl8,80, 0, DPLToastUtil.dp2px(120));
    }

    public DPLToastStyle(int layoutId) {
        this(layoutId, 80);
    }

    public DPLToastStyle(int layoutId, int gravity) {
        // A custom layout without offsets gets zero x and y offsets, unlike the no-argument
        // default's 120dp.
        this(layoutId,gravity, 0, 0);
    }

    public DPLToastStyle(int layoutId, int gravity, int xOffset, int yOffset) {
        this(layoutId,gravity, xOffset, yOffset, 0f ,0f);
    }

    public DPLToastStyle(int layoutId, int gravity, int xOffset, int yOffset, float horizontalMargin,
                            float verticalMargin) {
        this(layoutId, gravity, xOffset, yOffset, horizontalMargin, verticalMargin, -1);
    }

    public DPLToastStyle(int layoutId, int gravity, int xOffset, int yOffset, float horizontalMargin,
                            float verticalMargin, int iconResId) {
        mLayoutId = layoutId;
        mGravity = gravity;
        mXOffset = xOffset;
        mYOffset = yOffset;
        mHorizontalMargin = horizontalMargin;
        mVerticalMargin = verticalMargin;
        mIconResId = iconResId;
    }

    public DPLToastStyle(int gravity, int xOffset, int yOffset, float horizontalMargin,
                            float verticalMargin) {
        this(R.layout.layout_toast_dpl8,gravity, xOffset, yOffset, horizontalMargin, verticalMargin, -1);
    }

    public DPLToastStyle(int gravity, int xOffset, int yOffset, float horizontalMargin,
                            float verticalMargin, int iconResId) {
        this(R.layout.layout_toast_dpl8,
                gravity,
                xOffset, yOffset,
                horizontalMargin,
                verticalMargin,
                iconResId);
    }

    @Override
    public View createView(Context context) {
        // 创建布局
        final View view = LayoutInflater.from(context).inflate(mLayoutId, null);
        try {
            // A layout without iv_toast_icon gives null here, and the icon setting is then ignored
            // for that view.
            mImageView = view.findViewById(R.id.iv_toast_icon);
            if (mImageView != null) {
                if (mIconResId != -1) {
                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setImageResource(mIconResId);
                } else {
                    mImageView.setVisibility(View.GONE);
                }
            }

        } catch (Resources.NotFoundException e) {

        }
        return view;
    }

    @Override
    public int getGravity() {
        return mGravity;
    }

    @Override
    public float getHorizontalMargin() {
        return mHorizontalMargin;
    }

    @Override
    public float getVerticalMargin() {
        return mVerticalMargin;
    }

    @Override
    public int getXOffset() {
        return mXOffset;
    }

    @Override
    public int getYOffset() {
        return mYOffset;
    }

    @Override
    public void setGravity(int gravity) {
        if(mGravity!=gravity){
            mGravity = gravity;
        }
    }

    public void setIcon(@DrawableRes int iconResId){
        // True when the id is unchanged, in which case neither the field nor the view is touched.
        boolean isChange = mIconResId == iconResId;

       if(!isChange){
           mIconResId = iconResId;
       }
       // Before any createView call, only the id is stored and is applied when the view is later
       // inflated.
       if(!isChange&&mImageView!=null){
           if (mIconResId == -1) {
               mImageView.setImageDrawable(null);
               mImageView.setVisibility(View.GONE);
           } else {
               mImageView.setImageResource(mIconResId);
               mImageView.setVisibility(View.VISIBLE);
           }
       }

    }


    @Override
    public void setXOffset(int xOffset) {
        if(mXOffset!=xOffset){
            mXOffset = xOffset;
        }
    }

    @Override
    public void setYOffset(int yOffset) {
        if(mYOffset!=yOffset){
            mYOffset = yOffset;
        }
    }
}
