package android.alibaba.support.imaging.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.intl.android.picture.widget.LoadableImageView;

/**
 * A picker thumbnail: when set to use Glide it loads straight through Glide, center-cropped and
 * without fade, at its max required size; otherwise it loads as any loadable image view.
 */
public class ImagePickerImageLoadView extends LoadableImageView {

    private boolean mUseGlide = true;

    public ImagePickerImageLoadView(Context context) {
        super(context);
    }

    public ImagePickerImageLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagePickerImageLoadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsUseGlide(boolean useGlide) {
        mUseGlide = useGlide;
    }

    @Override
    public boolean isImagePickerWidget() {
        return mUseGlide;
    }

    @Override
    public boolean dontAnimate() {
        return true;
    }

    @Override
    public boolean centerCrop() {
        return true;
    }
}
