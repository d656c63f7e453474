/*
 * Base for virtual-view image elements, holding an image URL, an enabled flag and a numeric scale
 * type. Two overrides take an attribute id with an int or String value and set these fields only
 * for ids the superclass rejects. loadImage passes the URL and the measured size to an image
 * loader. Success and failure both end in onDrawableLoaded, which subclasses override.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import com.tmall.wireless.vaf.virtualview.core.ViewBase;
import com.tmall.wireless.vaf.virtualview.imageloader.VvImageLoader;

public abstract class ImageBase extends ViewBase {

    public static final String TAG = "ImageBase_TMTEST";

    /**
     * Maps codes 0 to 7 to a ScaleType. The default scaleType of 1 is FIT_XY in this table.
     */
    public static SparseArray<ImageView.ScaleType> SCALE_TYPES = new SparseArray<>();

    static {
        SCALE_TYPES.put(0, ImageView.ScaleType.MATRIX);
        SCALE_TYPES.put(1, ImageView.ScaleType.FIT_XY);
        SCALE_TYPES.put(2, ImageView.ScaleType.FIT_START);
        SCALE_TYPES.put(3, ImageView.ScaleType.FIT_CENTER);
        SCALE_TYPES.put(4, ImageView.ScaleType.FIT_END);
        SCALE_TYPES.put(5, ImageView.ScaleType.CENTER);
        SCALE_TYPES.put(6, ImageView.ScaleType.CENTER_CROP);
        SCALE_TYPES.put(7, ImageView.ScaleType.CENTER_INSIDE);
    }

    public int scaleType = 1;

    public String imageUrl;

    public boolean enabled;

    public ImageBase(PageContext context, com.tmall.wireless.vaf.virtualview.core.b parent) {
        super(context, parent);
        B = "imgUrl";
    }

    public void setBitmap(Bitmap bitmap) {
        applyBitmap(bitmap, true);
    }

    public abstract void applyBitmap(Bitmap bitmap, boolean cacheKey);

    public void onDrawableLoaded(Drawable drawable, boolean calledFromResponse) {

    }

    public void setImageUrl(String url) {
        // Assigns only when the value differs, with TextUtils.equals treating two nulls as equal.
        // No image load starts here.
        if (!TextUtils.equals(imageUrl, url)) {
            imageUrl = url;
        }
    }

    @Override
    public void G0() {
        super.G0();
        A = null;
    }

    @Override
    public boolean I0(int attrId, int value) {
        // The superclass gets the first chance at the id, and only ids it rejects reach these
        // cases. enabled becomes true only for value 1, so 0 and 2 both give false. scaleType is
        // stored as given.
        boolean outer = super.I0(attrId, value);
        if (!outer) {
            switch (attrId) {
                case 1438311100:
                    enabled = (1 == value);
                    return true;
                case -1877911644:
                    scaleType = value;
                    return true;
                default:
                    return false;
            }
        }
        return outer;
    }

    @Override
    public boolean L0(int attrId, String value) {
        boolean outer = super.L0(attrId, value);
        if (!outer) {
            switch (attrId) {
                case 1438311100:
                    // String values for the enabled and scale-type ids go to PropertySetter with
                    // codes 4 and 9 rather than being parsed here.
                    PropertySetter.put(this, 1438311100, value, 4);
                    return true;
                case -1877911644:
                    PropertySetter.put(this, -1877911644, value, 9);
                    return true;
                case 114148:
                    // An expression goes to PropertySetter with code 2. A plain value is written
                    // to imageUrl directly, without passing through setImageUrl.
                    if (DensityUtil2.isExpression(value)) {
                        PropertySetter.put(this, 114148, value, 2);
                    } else {
                        this.imageUrl = value;
                    }
                    return true;
                default:
                    return false;
            }
        }
        return outer;
    }

    @Override
    public void y0() {
        super.y0();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void loadImage(String url) {
        // Failure calls onDrawableLoaded with a null drawable, so overrides must handle null.
        Z.getImageLoader().b(url, this, getComMeasuredWidth(), getComMeasuredHeight(), new VvImageLoader.Listener() {
            @Override
            public void onImageLoadSuccess(Drawable drawable) {
                onDrawableLoaded(drawable, true);
            }

            @Override
            public void onImageLoadFailed() {
                onDrawableLoaded(null, true);
            }
        });
    }

}
