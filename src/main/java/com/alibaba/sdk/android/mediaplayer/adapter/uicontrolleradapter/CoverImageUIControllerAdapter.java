// Stand-in for the media SDK's overlay with a cover image: the cover (loaded with Glide) shows until
// the first frame is rendered and again when the player is released.
package com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class CoverImageUIControllerAdapter extends BaseUIControllerAdapter {

    protected final ImageView coverImageView;
    private String coverImageUrl;
    private boolean autoShow = true;

    public CoverImageUIControllerAdapter(Context context) {
        super(context);
        coverImageView = new ImageView(context);
        coverImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(coverImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCoverImageUrl(ImageView.ScaleType scaleType, String url, int viewWidth, int viewHeight) {
        setScaleType(scaleType);
        setCoverImageUrl(url);
    }

    public void setCoverImageUrl(String url) {
        coverImageUrl = url;
        coverImageView.setVisibility(View.VISIBLE);
        Glide.with(getContext().getApplicationContext()).load(url).into(coverImageView);
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        coverImageView.setScaleType(scaleType);
    }

    /** Whether the cover follows the player (hidden at the first frame, shown on release). */
    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public void showCoverImageViewByManual(boolean show) {
        coverImageView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRenderedFirstFrame(int firstPosition, int secondPosition) {
        if (autoShow) coverImageView.setVisibility(View.GONE);
    }

    @Override
    public void onVideoRelease() {
        if (autoShow) coverImageView.setVisibility(View.VISIBLE);
    }
}
