/*
 * Wraps an inflated layout whose root view is itself the ImageView, so the same view serves as
 * both the binding root and image. The inflate methods build the view from the layout and pass it
 * to bind, which casts the root and builds the binding.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galnetra.android.app.R;

public final class AccountNameAutoImageBinding implements ViewBinding {
  @NonNull
  public final ImageView rootView;

  @NonNull
  public final ImageView image;

  public AccountNameAutoImageBinding(@NonNull ImageView rootView,
      @NonNull ImageView image) {
    this.rootView = rootView;
    this.image = image;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountNameAutoImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountNameAutoImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false and added to the parent afterwards, so bind
    // receives the inflated root itself; with attach set to true the inflater would return the
    // parent instead.
    View root = inflater.inflate(R.layout.aliuser_item_account_name_auto_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountNameAutoImageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout has no child views to look up, so the root is cast directly; a root that is not
    // an ImageView throws ClassCastException here.
    ImageView image = (ImageView) rootView;

    return new AccountNameAutoImageBinding((ImageView) rootView, image);
  }
}
