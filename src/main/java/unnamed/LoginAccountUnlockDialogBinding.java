/*
 * Holds the dialog's root LinearLayout and its four child views: a title, a content text, an agree
 * text and a close image. inflate builds R.layout.login_account_unlock_dialog and hands the root
 * to bind. bind looks up each child by id and throws if any one is absent, so every binding it
 * returns has all five views set.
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
 * View binding for the account unlock dialog layout
 */
public final class LoginAccountUnlockDialogBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView accountStatusAgreeBtn;

  @NonNull
  public final ImageView accountStatusCloseBtn;

  @NonNull
  public final TextView accountStatusContentTv;

  @NonNull
  public final TextView accountStatusTitle;

  public LoginAccountUnlockDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accountStatusAgreeBtn, @NonNull ImageView accountStatusCloseBtn,
      @NonNull TextView accountStatusContentTv, @NonNull TextView accountStatusTitle) {
    this.rootView = rootView;
    this.accountStatusAgreeBtn = accountStatusAgreeBtn;
    this.accountStatusCloseBtn = accountStatusCloseBtn;
    this.accountStatusContentTv = accountStatusContentTv;
    this.accountStatusTitle = accountStatusTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginAccountUnlockDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is returned without being attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginAccountUnlockDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached. When attachToParent is true, it is added with
    // addView afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.login_account_unlock_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginAccountUnlockDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // The lookups run in this order, so the id reported is the first one, in this order, whose
    // view is absent.
    missingId: {
      id = R.id.account_status_agree_btn;
      TextView accountStatusAgreeBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountStatusAgreeBtn == null) {
        break missingId;
      }

      id = R.id.account_status_close_btn;
      ImageView accountStatusCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountStatusCloseBtn == null) {
        break missingId;
      }

      id = R.id.account_status_content_tv;
      TextView accountStatusContentTv = ViewBindings.findChildViewById(rootView, id);
      if (accountStatusContentTv == null) {
        break missingId;
      }

      id = R.id.account_status_title;
      TextView accountStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (accountStatusTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout.
      return new LoginAccountUnlockDialogBinding((LinearLayout) rootView, accountStatusAgreeBtn,
          accountStatusCloseBtn, accountStatusContentTv, accountStatusTitle);
    }
    // getResourceName gives the id's full package:type/name text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
