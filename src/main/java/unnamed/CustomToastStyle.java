/*
 * Describes how a toast looks and where it sits: the layout to inflate, gravity, pixel offsets,
 * margin fractions and an optional icon drawable. createView inflates the layout, shows or hides
 * its icon view according to iconRes, and keeps a weak reference to that view. setIconRes later
 * uses the reference to swap the icon on the live toast, and clearIcon uses it to release the
 * view. An iconRes of -1 means no icon. Before createView runs, or after clearIcon, setIconRes
 * only records the id for the next createView.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;

import com.galnetra.android.app.R;
import com.galnetra.android.toast.style.IToastStyle;

import java.lang.ref.WeakReference;

public class CustomToastStyle implements IToastStyle {

    /** Toast 重心 */
    public int gravity;
    /** 水平偏移 */
    public int xOffset;
    /** 垂直偏移 */
    public int yOffset;
    /** x 的偏移比例，占 Toast 宽度的一个百分比 */
    public float horizontalMargin;
    /** y 的偏移比例，占 Toast 高度的一个百分比 */
    public float verticalMargin;

    /** Toast 布局 */
    @LayoutRes
    public int layoutRes;
    /**
     * Set by each createView and cleared by clearIcon; being weak, it does not keep a dismissed
     * toast view alive, so get() may return null.
     */
    public WeakReference<ImageView> iconRef;
    /**
     * Drawable id for the icon view; -1 hides the view.
     */
    public int iconRes;

    public CustomToastStyle() {
        // Default style: default layout, bottom gravity, no horizontal offset, 120 dp converted to
        // pixels as the vertical offset, zero margins and no icon.
        this(R.layout.layout_toast_accio_dpl, Gravity.BOTTOM, 0, ToastUtils.dp2px(120.0F));
    }

    public CustomToastStyle(@LayoutRes int layoutRes) {
        this(layoutRes, Gravity.BOTTOM);
    }

    public CustomToastStyle(@LayoutRes int layoutRes, int gravity) {
        this(layoutRes, gravity, 0, 0);
    }

    public CustomToastStyle(@LayoutRes int layoutRes, int gravity, int xOffset, int yOffset) {
        this(layoutRes, gravity, xOffset, yOffset, 0, 0, -1);
    }

    public CustomToastStyle(@LayoutRes int layoutRes, int gravity, int xOffset, int yOffset, float horizontalMargin, float verticalMargin) {
        this(layoutRes, gravity, xOffset, yOffset, horizontalMargin, verticalMargin, -1);
    }

    /**
     * Every other constructor ends here; it only stores values and touches no view, so iconRes
     * takes effect at the next createView.
     */
    public CustomToastStyle(@LayoutRes int layoutRes, int gravity, int xOffset, int yOffset, float horizontalMargin, float verticalMargin, @DrawableRes int iconRes) {
        this.layoutRes = layoutRes;
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
        this.iconRes = iconRes;
    }

    public CustomToastStyle(int gravity, int xOffset, int yOffset, float horizontalMargin, float verticalMargin) {
        this(R.layout.layout_toast_accio_dpl, gravity, xOffset, yOffset, horizontalMargin, verticalMargin, -1);
    }

    public CustomToastStyle(int gravity, int xOffset, int yOffset, float horizontalMargin, float verticalMargin, @DrawableRes int iconRes) {
        this(R.layout.layout_toast_accio_dpl, gravity, xOffset, yOffset, horizontalMargin, verticalMargin, iconRes);
    }

    /**
     * Removes the drawable from the icon view if it is still reachable, then drops the reference
     * so later setIconRes calls change no view.
     */
    public void clearIcon() {
        if (iconRef != null) {
            ImageView imageView = iconRef.get();
            if (imageView != null) {
                imageView.setImageDrawable(null);
            }
            iconRef.clear();
            iconRef = null;
        }
    }

    @Override
    public int getGravity() {
        return gravity;
    }

    @Override
    public void setGravity(int gravity) {
        if(this.gravity == gravity) {
            return;
        }
        this.gravity = gravity;
    }

    @Override
    public int getXOffset() {
        return xOffset;
    }

    @Override
    public void setXOffset(int xOffset) {
        if (this.xOffset != xOffset) {
            this.xOffset = xOffset;
        }
    }

    @Override
    public int getYOffset() {
        return yOffset;
    }

    @Override
    public void setYOffset(int yOffset) {
        if (this.yOffset != yOffset) {
            this.yOffset = yOffset;
        }
    }

    @Override
    public float getHorizontalMargin() {
        return horizontalMargin;
    }

    @Override
    public float getVerticalMargin() {
        return verticalMargin;
    }

    /**
     * Records the id and applies it at once, but only when it differs from the stored one and a
     * view from createView is still reachable; for example, going from a drawable id to -1 clears
     * and hides the icon, while setting the same id again leaves the view untouched.
     */
    public void setIconRes(@DrawableRes int iconRes) {
        boolean equal = this.iconRes == iconRes;
        if (!equal) {
            this.iconRes = iconRes;
        }
        ImageView imageView = iconRef != null ? iconRef.get() : null;
        if (!equal && imageView != null) {
            if (iconRes == -1) {
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setImageResource(iconRes);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);

        // Resources.NotFoundException is caught so the inflated view is still returned; in the
        // visible branch the icon view is already shown when setImageResource runs.
        try {
            // The layout may have no icon view; then no reference is kept and iconRes is ignored
            // for this view.
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_toast_icon);

            if (imageView != null) {
                // Each createView replaces the reference, so setIconRes and clearIcon act only on
                // the most recently created view.
                iconRef = new WeakReference<>(imageView);
                if (iconRes != -1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(iconRes);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        } catch (Resources.NotFoundException ignored) {
        }
        return view;
    }
}
