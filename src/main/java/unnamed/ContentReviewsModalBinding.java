/*
 * Holds typed references to the views of the content_reviews_modal layout: a tab row with a
 * product tab and a store tab, each with a label and an indicator view, plus a reviews list. The
 * inflate methods create the layout and pass its root to bind. bind looks up every required child
 * by ID and either builds the holder or throws an exception that names the first view it could not
 * find.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

public final class ContentReviewsModalBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final View indicatorProductReviews;

  @NonNull
  public final View indicatorStoreReviews;

  @NonNull
  public final LinearLayout layoutTabs;

  @NonNull
  public final RecyclerView recyclerReviews;

  @NonNull
  public final LinearLayout tabProductReviews;

  @NonNull
  public final LinearLayout tabStoreReviews;

  @NonNull
  public final TextView tvProductReviews;

  @NonNull
  public final TextView tvStoreReviews;

  /**
   * Stores all nine references as given. Instances come from bind, which calls this only after
   * every lookup has succeeded.
   */
  public ContentReviewsModalBinding(@NonNull LinearLayout rootView,
      @NonNull View indicatorProductReviews, @NonNull View indicatorStoreReviews,
      @NonNull LinearLayout layoutTabs, @NonNull RecyclerView recyclerReviews,
      @NonNull LinearLayout tabProductReviews, @NonNull LinearLayout tabStoreReviews,
      @NonNull TextView tvProductReviews, @NonNull TextView tvStoreReviews) {
    this.rootView = rootView;
    this.indicatorProductReviews = indicatorProductReviews;
    this.indicatorStoreReviews = indicatorStoreReviews;
    this.layoutTabs = layoutTabs;
    this.recyclerReviews = recyclerReviews;
    this.tabProductReviews = tabProductReviews;
    this.tabStoreReviews = tabStoreReviews;
    this.tvProductReviews = tvProductReviews;
    this.tvStoreReviews = tvStoreReviews;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no parent layout params and is not attached to
   * anything.
   */
  @NonNull
  public static ContentReviewsModalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false and adds the view by hand afterwards, so a given
   * parent supplies layout params either way. A non-null parent is required when attachToParent is
   * true.
   */
  @NonNull
  public static ContentReviewsModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_reviews_modal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the layout's root LinearLayout, because it is cast when the holder is built;
   * each child is found by ID beneath it.
   */
  @NonNull
  public static ContentReviewsModalBinding bind(@NonNull View rootView) {
    // id always holds the ID currently being looked up, so after a break it names the view that
    // was not found.
    int id;
    // Each failed lookup breaks out of this block and skips the constructor, so reaching the
    // return means all eight children exist.
    missingId: {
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

      id = R.id.layout_tabs;
      LinearLayout layoutTabs = ViewBindings.findChildViewById(rootView, id);
      if (layoutTabs == null) {
        break missingId;
      }

      id = R.id.recycler_reviews;
      RecyclerView recyclerReviews = ViewBindings.findChildViewById(rootView, id);
      if (recyclerReviews == null) {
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

      id = R.id.tv_store_reviews;
      TextView tvStoreReviews = ViewBindings.findChildViewById(rootView, id);
      if (tvStoreReviews == null) {
        break missingId;
      }

      return new ContentReviewsModalBinding((LinearLayout) rootView, indicatorProductReviews,
          indicatorStoreReviews, layoutTabs, recyclerReviews, tabProductReviews, tabStoreReviews,
          tvProductReviews, tvStoreReviews);
    }
    // getResourceName gives the full package:type/name form, so a missing list shows up in the
    // message as something like ...:id/recycler_reviews.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
