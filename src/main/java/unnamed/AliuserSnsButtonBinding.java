/*
 * Holds direct references to the views of the aliuser_sns_button layout, so callers do not have to
 * look them up again. Both inflate overloads end in bind, and a caller can also pass an
 * already-inflated root to bind directly. bind finds the image and text children by ID and casts
 * the root itself to RelativeLayout. That root then fills both rootView and snsLayout.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

public final class AliuserSnsButtonBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageView snsImage;

  @NonNull
  public final RelativeLayout snsLayout;

  @NonNull
  public final TextView snsText;

  public AliuserSnsButtonBinding(@NonNull RelativeLayout rootView, @NonNull ImageView snsImage,
      @NonNull RelativeLayout snsLayout, @NonNull TextView snsText) {
    this.rootView = rootView;
    this.snsImage = snsImage;
    this.snsLayout = snsLayout;
    this.snsText = snsText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AliuserSnsButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AliuserSnsButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached, and the root is added to parent afterwards only
    // when attachToParent is true. In that case parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.aliuser_sns_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AliuserSnsButtonBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the missing
    // view's ID. This gives one shared error path that names whichever view was absent.
    missingId: {
      id = R.id.lite_sns_image;
      ImageView snsImage = ViewBindings.findChildViewById(rootView, id);
      if (snsImage == null) {
        break missingId;
      }

      // The root is not searched for. It is cast directly, so a root that is not a RelativeLayout
      // throws ClassCastException here.
      RelativeLayout snsLayout = (RelativeLayout) rootView;

      id = R.id.lite_sns_text;
      TextView snsText = ViewBindings.findChildViewById(rootView, id);
      if (snsText == null) {
        break missingId;
      }

      return new AliuserSnsButtonBinding((RelativeLayout) rootView, snsImage, snsLayout, snsText);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, so the exception
    // message names the absent view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
