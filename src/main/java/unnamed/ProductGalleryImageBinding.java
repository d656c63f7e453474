/*
 * Binds the gallery item layout, a FrameLayout root holding a LoadableImageView, to typed fields.
 * Both inflate overloads inflate the layout without attaching it, add it to the parent only when
 * asked, and then hand the root to bind, which looks up the image view by id.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

public final class ProductGalleryImageBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;
    @NonNull
    public final LoadableImageView galleryImage;
    public ProductGalleryImageBinding(@NonNull FrameLayout rootView, @NonNull LoadableImageView galleryImage) {
        this.rootView = rootView;
        this.galleryImage = galleryImage;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ProductGalleryImageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    @NonNull
    public static ProductGalleryImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false keeps the returned view as the layout root, so it
        // can be added explicitly below and still be passed to bind.
        View root = inflater.inflate(R.layout.item_product_gallery_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static ProductGalleryImageBinding bind(@NonNull View rootView) {
        int id = R.id.iv_gallery_image;
        // 里面的 iv_gallery_image
        LoadableImageView galleryImage = ((LoadableImageView) ViewBindings.findChildViewById(rootView, id));
        // A missing image view fails at once with the resource name of the id, rather than leaving
        // a null field.
        if (galleryImage == null) {
            String id2 = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(id2));
        } else {
            return new ProductGalleryImageBinding((FrameLayout)rootView, galleryImage);
        }
    }
}
