/*
 * Binds the views of the activity_my_qr_code layout to typed final fields: a LinearLayout root
 * holding an avatar, name, company, country flag, QR image and two text views. Callers either
 * inflate the layout through an inflate overload or pass an already inflated root to bind. Both
 * routes end in bind, which looks up every child by ID and builds the binding only when all of
 * them are found.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.picture.widget.CircleImageView;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

public final class ActivityMyQrCodeBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final CircleImageView avatar;

  @NonNull
  public final TextView company;

  @NonNull
  public final LoadableImageView countryFlag;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final TextView refreshTips;

  @NonNull
  public final TextView resetQrCode;

  public ActivityMyQrCodeBinding(@NonNull LinearLayout rootView, @NonNull CircleImageView avatar,
      @NonNull TextView company, @NonNull LoadableImageView countryFlag, @NonNull TextView name,
      @NonNull ImageView qrImage, @NonNull TextView refreshTips, @NonNull TextView resetQrCode) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.company = company;
    this.countryFlag = countryFlag;
    this.name = name;
    this.qrImage = qrImage;
    this.refreshTips = refreshTips;
    this.resetQrCode = resetQrCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyQrCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyQrCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the root is added to the parent by hand
    // afterwards. With attachToParent true, parent must be non-null or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_my_qr_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyQrCodeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching. When a view is missing, the break leaves id naming the
    // first absent view in this order: avatar, company, country_flag, name, qr_image,
    // refresh_tips, reset_qr_code.
    missingId: {
      id = R.id.avatar;
      CircleImageView avatar = (CircleImageView) ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.company;
      TextView company = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (company == null) {
        break missingId;
      }

      id = R.id.country_flag;
      LoadableImageView countryFlag = (LoadableImageView) ViewBindings.findChildViewById(rootView, id);
      if (countryFlag == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.qr_image;
      ImageView qrImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.refresh_tips;
      TextView refreshTips = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (refreshTips == null) {
        break missingId;
      }

      id = R.id.reset_qr_code;
      TextView resetQrCode = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (resetQrCode == null) {
        break missingId;
      }

      // Casting the root fails with a ClassCastException if bind is given a view that is not a
      // LinearLayout.
      return new ActivityMyQrCodeBinding((LinearLayout) rootView, avatar, company, countryFlag,
          name, qrImage, refreshTips, resetQrCode);
    }
    // Reached only through a break. The resource name of the missing ID, rather than its raw int,
    // goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
