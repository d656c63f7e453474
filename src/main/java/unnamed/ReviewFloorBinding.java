/*
 * Holds direct references to the views of the review floor layout, so callers skip repeated
 * lookups. A binding comes either from inflate(), which inflates the item_review_floor layout and
 * then calls bind(), or from bind() on a view already inflated. bind() looks up fifteen child
 * views by ID and builds the binding only when every one is found; otherwise it throws, naming the
 * first missing ID. The root must be a FrameLayout, because bind() casts it.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.galnetra.android.product.detail.floor.review.ProductRatingView;
import com.galnetra.android.product.detail.floor.review.ReviewsSkeletonView;
import com.galnetra.android.product.detail.floor.review.StoreRatingView;

public final class ReviewFloorBinding implements ViewBinding {
  /**
   * Root of the inflated layout, also returned by getRoot().
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final LinearLayout dataContainer;

  @NonNull
  public final View indicatorProductReviews;

  @NonNull
  public final View indicatorStoreReviews;

  @NonNull
  public final ImageView ivArrow;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutTabs;

  @NonNull
  public final ProductRatingView productRatingView;

  @NonNull
  public final RecyclerView recyclerReviews;

  @NonNull
  public final ReviewsSkeletonView skeletonView;

  @NonNull
  public final StoreRatingView storeRatingView;

  @NonNull
  public final LinearLayout tabProductReviews;

  @NonNull
  public final LinearLayout tabStoreReviews;

  @NonNull
  public final TextView tvProductReviews;

  @NonNull
  public final TextView tvReviewsTitle;

  @NonNull
  public final TextView tvStoreReviews;

  /**
   * Stores the views as given without checks; bind() is the path that confirms every view exists
   * before calling this.
   */
  public ReviewFloorBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout dataContainer,
      @NonNull View indicatorProductReviews, @NonNull View indicatorStoreReviews,
      @NonNull ImageView ivArrow, @NonNull LinearLayout layoutHeader,
      @NonNull LinearLayout layoutTabs, @NonNull ProductRatingView productRatingView,
      @NonNull RecyclerView recyclerReviews, @NonNull ReviewsSkeletonView skeletonView,
      @NonNull StoreRatingView storeRatingView, @NonNull LinearLayout tabProductReviews,
      @NonNull LinearLayout tabStoreReviews, @NonNull TextView tvProductReviews,
      @NonNull TextView tvReviewsTitle, @NonNull TextView tvStoreReviews) {
    this.rootView = rootView;
    this.dataContainer = dataContainer;
    this.indicatorProductReviews = indicatorProductReviews;
    this.indicatorStoreReviews = indicatorStoreReviews;
    this.ivArrow = ivArrow;
    this.layoutHeader = layoutHeader;
    this.layoutTabs = layoutTabs;
    this.productRatingView = productRatingView;
    this.recyclerReviews = recyclerReviews;
    this.skeletonView = skeletonView;
    this.storeRatingView = storeRatingView;
    this.tabProductReviews = tabProductReviews;
    this.tabStoreReviews = tabStoreReviews;
    this.tvProductReviews = tvProductReviews;
    this.tvReviewsTitle = tvReviewsTitle;
    this.tvStoreReviews = tvStoreReviews;
  }

  /**
   * Returns the same FrameLayout passed in, narrowing the View return type of ViewBinding.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent, so the view is left unattached and root-level layout attributes
   * in the XML get no parent to produce LayoutParams.
   */
  @NonNull
  public static ReviewFloorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReviewFloorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the returned view is the layout root, not parent; passing
    // parent still lets the root's layout attributes produce LayoutParams for that parent type.
    View root = inflater.inflate(R.layout.item_review_floor, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the required children in a fixed order; the first lookup that returns null stops the
   * search and reports that ID, so later views are never looked up.
   */
  @NonNull
  public static ReviewFloorBinding bind(@NonNull View rootView) {
    // Always holds the ID most recently looked up, so after a break it names the view that was
    // missing.
    int id;
    // Labeled block: break missingId jumps past the return to the error path, so reaching the
    // return means all fifteen views were found.
    missingId: {
      id = R.id.data_container;
      // findChildViewById returns null when no view under rootView carries this ID, which triggers
      // the break.
      LinearLayout dataContainer = ViewBindings.findChildViewById(rootView, id);
      if (dataContainer == null) {
        break missingId;
      }

      id = R.id.indicator_product_reviews;
      View indicatorProductReviews = ViewBindings.findChildViewById(rootView, id);
      if (indicatorProductReviews == null) {
        break missingId;
      }

      id = R.id.indicator_store_reviews;
      View indicatorStoreReviews = ViewBindings.findChildViewById(rootView, id);
      if (indicatorStoreReviews == null) {
        break missingId;
      }

      id = R.id.iv_arrow;
      ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivArrow == null) {
        break missingId;
      }

      id = R.id.layout_header;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.layout_tabs;
      LinearLayout layoutTabs = ViewBindings.findChildViewById(rootView, id);
      if (layoutTabs == null) {
        break missingId;
      }

      id = R.id.product_rating_view;
      ProductRatingView productRatingView = ViewBindings.findChildViewById(rootView, id);
      if (productRatingView == null) {
        break missingId;
      }

      id = R.id.recycler_reviews;
      RecyclerView recyclerReviews = ViewBindings.findChildViewById(rootView, id);
      if (recyclerReviews == null) {
        break missingId;
      }

      id = R.id.skeleton_view;
      ReviewsSkeletonView skeletonView = ViewBindings.findChildViewById(rootView, id);
      if (skeletonView == null) {
        break missingId;
      }

      id = R.id.store_rating_view;
      StoreRatingView storeRatingView = ViewBindings.findChildViewById(rootView, id);
      if (storeRatingView == null) {
        break missingId;
      }

      id = R.id.tab_product_reviews;
      LinearLayout tabProductReviews = ViewBindings.findChildViewById(rootView, id);
      if (tabProductReviews == null) {
        break missingId;
      }

      id = R.id.tab_store_reviews;
      LinearLayout tabStoreReviews = ViewBindings.findChildViewById(rootView, id);
      if (tabStoreReviews == null) {
        break missingId;
      }

      id = R.id.tv_product_reviews;
      TextView tvProductReviews = ViewBindings.findChildViewById(rootView, id);
      if (tvProductReviews == null) {
        break missingId;
      }

      id = R.id.tv_reviews_title;
      TextView tvReviewsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvReviewsTitle == null) {
        break missingId;
      }

      id = R.id.tv_store_reviews;
      TextView tvStoreReviews = ViewBindings.findChildViewById(rootView, id);
      if (tvStoreReviews == null) {
        break missingId;
      }

      // Casts the root to FrameLayout; a root of another type throws ClassCastException even after
      // every child was found.
      return new ReviewFloorBinding((FrameLayout) rootView, dataContainer, indicatorProductReviews,
          indicatorStoreReviews, ivArrow, layoutHeader, layoutTabs, productRatingView,
          recyclerReviews, skeletonView, storeRatingView, tabProductReviews, tabStoreReviews,
          tvProductReviews, tvReviewsTitle, tvStoreReviews);
    }
    // getResourceName turns the numeric ID into its full resource name, of the form
    // "<package>:id/iv_arrow", so the message names the view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a layout lacking a view this binding requires; if ivArrow is missing, the message
    // ends with that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
