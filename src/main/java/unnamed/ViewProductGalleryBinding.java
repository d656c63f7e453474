/*
 * Holds typed references to the gallery layout's tab indicator and ViewPager2, found by ID under a
 * root view. inflate attaches the layout to the given parent and then binds on that parent, so the
 * parent becomes the root. bind fails with a NullPointerException naming the first missing view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.galnetra.android.app.R;
import com.galnetra.android.product.detail.floor.product.gallery.MediaTabIndicatorView;

public final class ViewProductGalleryBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final MediaTabIndicatorView mediaTabIndicator;

  @NonNull
  public final ViewPager2 viewPagerGallery;

  public ViewProductGalleryBinding(@NonNull View rootView,
      @NonNull MediaTabIndicatorView mediaTabIndicator, @NonNull ViewPager2 viewPagerGallery) {
    this.rootView = rootView;
    this.mediaTabIndicator = mediaTabIndicator;
    this.viewPagerGallery = viewPagerGallery;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewProductGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Passing a non-null root attaches the inflated views to parent, which is why bind runs on
    // parent rather than on a returned view.
    inflater.inflate(R.layout.view_product_gallery, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewProductGalleryBinding bind(@NonNull View rootView) {
    int id;
    // id holds the ID being looked up, so a break leaves it on the missing view for the error
    // message; the indicator is checked before the pager.
    missingId: {
      id = R.id.media_tab_indicator;
      MediaTabIndicatorView mediaTabIndicator = (MediaTabIndicatorView) ViewBindings.findChildViewById(rootView, id);
      if (mediaTabIndicator == null) {
        break missingId;
      }

      id = R.id.view_pager_gallery;
      ViewPager2 viewPagerGallery = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
      if (viewPagerGallery == null) {
        break missingId;
      }

      return new ViewProductGalleryBinding(rootView, mediaTabIndicator, viewPagerGallery);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
