/*
 * Binds the review store rating layout to typed references for its content container and rate text
 * view. inflate attaches the layout to a required parent and binds from that parent, while bind
 * finds each required child by ID and fails naming the first one missing.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

public final class ReviewStoreRatingBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final TextView rateText;

  public ReviewStoreRatingBinding(@NonNull View rootView, @NonNull LinearLayout contentContainer,
      @NonNull TextView rateText) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.rateText = rateText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewStoreRatingBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.layout_review_store_rating, parent);
    // Binding starts from the parent, so the parent becomes rootView and getRoot returns it.
    return ReviewStoreRatingBinding.bind(parent);
  }

  @NonNull
  public static ReviewStoreRatingBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still holding the missing ID, e.g.
    // R.id.tv_rate when the text view is absent, and its resource name goes into the exception
    // message.
    missingId: {
      id = R.id.content_container;
      LinearLayout contentContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.tv_rate;
      TextView rateText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rateText == null) {
        break missingId;
      }

      return new ReviewStoreRatingBinding(rootView, contentContainer, rateText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
