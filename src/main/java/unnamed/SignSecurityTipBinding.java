/*
 * Binds the security tip layout: inflate creates the views and bind looks up the icon and title
 * children by ID, throwing if either is absent. The root LinearLayout serves both as rootView and
 * as securityTipContent, so the binding holds three distinct views.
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

/**
 * This class simply provides access to all views described in the layout file being viewed by
 * viewBinding system.
 */
public final class SignSecurityTipBinding implements ViewBinding {
  /** A {@link android.widget.LinearLayout} holding all of the views in  the layout file. */
  @NonNull
  public final LinearLayout rootView;

  /** the icon show in the view */
  @NonNull
  public final ImageView ivSecurityTipIcon;

  /** The root {@link android.widget.LinearLayout} of the layout. */
  @NonNull
  public final LinearLayout securityTipContent;

  /** security tip title */
  @NonNull
  public final TextView securityTipTitle;

  public SignSecurityTipBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivSecurityTipIcon,
      @NonNull LinearLayout securityTipContent, @NonNull TextView securityTipTitle) {
    this.rootView = rootView;
    this.ivSecurityTipIcon = ivSecurityTipIcon;
    this.securityTipContent = securityTipContent;
    this.securityTipTitle = securityTipTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SignSecurityTipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SignSecurityTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added afterwards, so parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.layout_sign_security_safe_tip_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SignSecurityTipBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup in progress, so after a break it names the view that
    // was missing.
    int id;
    // The labeled block lets each failed lookup jump to one shared error path below instead of
    // repeating the throw.
    missingId: {
      id = R.id.iv_security_tip_icon;
      ImageView ivSecurityTipIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSecurityTipIcon == null) {
        break missingId;
      }

      // securityTipContent is the root cast rather than a child lookup, so a root that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout securityTipContent = (LinearLayout) rootView;

      id = R.id.security_tip_title;
      TextView securityTipTitle = ViewBindings.findChildViewById(rootView, id);
      if (securityTipTitle == null) {
        break missingId;
      }

      return new SignSecurityTipBinding((LinearLayout) rootView, ivSecurityTipIcon,
          securityTipContent, securityTipTitle);
    }
    // Converts the numeric ID into its package:id/name form so the message says which view was
    // missing, for example the one named security_tip_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
