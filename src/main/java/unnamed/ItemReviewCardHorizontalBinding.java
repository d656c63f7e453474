/*
 * Holds typed references to the views of the item_review_card_horizontal layout. The inflate
 * overloads inflate the layout and hand the root to bind. bind looks up each of the six child
 * views by id and builds the binding only if all are found; otherwise it throws naming the first
 * id it could not find.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

public final class ItemReviewCardHorizontalBinding implements ViewBinding {
  @NonNull
  public final CardView rootView;

  @NonNull
  public final LoadableImageView countryFlag;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView reviewContent;

  @NonNull
  public final TextView userCountry;

  @NonNull
  public final TextView username;

  public ItemReviewCardHorizontalBinding(@NonNull CardView rootView,
      @NonNull LoadableImageView countryFlag, @NonNull RatingBar ratingBar,
      @NonNull TextView dateText, @NonNull TextView reviewContent, @NonNull TextView userCountry,
      @NonNull TextView username) {
    this.rootView = rootView;
    this.countryFlag = countryFlag;
    this.ratingBar = ratingBar;
    this.dateText = dateText;
    this.reviewContent = reviewContent;
    this.userCountry = userCountry;
    this.username = username;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReviewCardHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewCardHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated with attachToParent false and added manually afterwards. A null
    // parent therefore works only when attachToParent is false, since addView would be called on
    // null.
    View root = inflater.inflate(R.layout.item_review_card_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReviewCardHorizontalBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id that
    // failed. The code after the block reports that id.
    missingId: {
      id = R.id.img_country_flag;
      LoadableImageView countryFlag = (LoadableImageView) ViewBindings.findChildViewById(rootView, id);
      if (countryFlag == null) {
        break missingId;
      }

      id = R.id.rating_bar;
      RatingBar ratingBar = (RatingBar) ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView dateText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.tv_review_content;
      TextView reviewContent = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (reviewContent == null) {
        break missingId;
      }

      id = R.id.tv_user_country;
      TextView userCountry = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (userCountry == null) {
        break missingId;
      }

      id = R.id.tv_username;
      TextView username = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The root view must itself be a CardView, or this cast throws ClassCastException even when
      // all six children exist.
      return new ItemReviewCardHorizontalBinding((CardView) rootView, countryFlag, ratingBar,
          dateText, reviewContent, userCountry, username);
    }
    // getResourceName turns the numeric id into its resource name for the message, for example a
    // missing rating bar is reported by its rating_bar entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
