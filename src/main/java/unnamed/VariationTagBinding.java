/*
 * Binds the item_variation_tag layout, a LinearLayout root holding an imageView and a textView,
 * into typed fields. Both inflate overloads funnel into bind, which looks up the two children and
 * throws if either is absent.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

public final class VariationTagBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LoadableImageView imageView;

  @NonNull
  public final TextView textView;

  public VariationTagBinding(@NonNull LinearLayout rootView, @NonNull LoadableImageView imageView,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VariationTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VariationTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and then adds the root itself, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_variation_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VariationTagBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so when a child is missing the break leaves id naming
    // that child and the message below reports it; the root is cast to LinearLayout without a
    // check.
    missingId: {
      id = R.id.imageView;
      LoadableImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new VariationTagBinding((LinearLayout) rootView, imageView, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
