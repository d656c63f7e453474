/*
 * Holds typed references to the login form's views: account and password inputs with their clear
 * and show buttons, an account spinner, sign-in button, and text links. inflate creates the layout
 * and hands it to bind. bind looks up each required child by id in a fixed order and stops at the
 * first one that is missing. The root must itself be a ScrollView, and that same object is stored
 * as both rootView and scrollView.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

public final class UserLoginFragmentBinding implements ViewBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final TextView joinForFreeTip;

  @NonNull
  public final ImageView clearAccountButton;

  @NonNull
  public final EditText accountInput;

  /**
   * The same instance as rootView, since bind casts the root for both.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView forgotPasswordText;

  @NonNull
  public final RelativeLayout accountLayout;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final ImageView clearPasswordButton;

  @NonNull
  public final ImageView showPasswordButton;

  @NonNull
  public final Button signInButton;

  @NonNull
  public final Spinner accountSpinner;

  @NonNull
  public final TextView toSmsText;

  @NonNull
  public final TextView toastText;

  @NonNull
  public final LinearLayout signInLayout;

  /**
   * Stores the given references without checking them; bind is the path that guarantees each one
   * is non-null.
   */
  public UserLoginFragmentBinding(@NonNull ScrollView rootView, @NonNull TextView joinForFreeTip,
      @NonNull ImageView clearAccountButton, @NonNull EditText accountInput,
      @NonNull ScrollView scrollView, @NonNull TextView forgotPasswordText,
      @NonNull RelativeLayout accountLayout, @NonNull EditText passwordInput,
      @NonNull ImageView clearPasswordButton, @NonNull ImageView showPasswordButton,
      @NonNull Button signInButton, @NonNull Spinner accountSpinner, @NonNull TextView toSmsText,
      @NonNull TextView toastText, @NonNull LinearLayout signInLayout) {
    this.rootView = rootView;
    this.joinForFreeTip = joinForFreeTip;
    this.clearAccountButton = clearAccountButton;
    this.accountInput = accountInput;
    this.scrollView = scrollView;
    this.forgotPasswordText = forgotPasswordText;
    this.accountLayout = accountLayout;
    this.passwordInput = passwordInput;
    this.clearPasswordButton = clearPasswordButton;
    this.showPasswordButton = showPasswordButton;
    this.signInButton = signInButton;
    this.accountSpinner = accountSpinner;
    this.toSmsText = toSmsText;
    this.toastText = toastText;
    this.signInLayout = signInLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout parameters from a
   * container.
   */
  @NonNull
  public static UserLoginFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserLoginFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds the view afterwards, so bind receives the inflated root
    // rather than the parent.
    View root = inflater.inflate(R.layout.aliuser_fragment_user_login, parent, false);
    // The parent must be non-null whenever attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserLoginFragmentBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names exactly the view that was
    // not found.
    int id;
    // Any break jumps past the return to the error code below; completing the block always returns
    // a binding.
    missingId: {
      id = R.id.aliuser_fragment_member_signin_join_for_free_tip_tv;
      TextView joinForFreeTip = ViewBindings.findChildViewById(rootView, id);
      if (joinForFreeTip == null) {
        break missingId;
      }

      id = R.id.aliuser_id_account_clear_frag_member_signin_iv;
      ImageView clearAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAccountButton == null) {
        break missingId;
      }

      id = R.id.aliuser_id_account_frag_member_signin_et;
      EditText accountInput = ViewBindings.findChildViewById(rootView, id);
      if (accountInput == null) {
        break missingId;
      }

      // This cast does not go through the missing-id path: a root that is not a ScrollView fails
      // with ClassCastException instead.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.aliuser_id_forgot_password_frag_member_signin_tv;
      TextView forgotPasswordText = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordText == null) {
        break missingId;
      }

      id = R.id.aliuser_id_layout_account_frag_member_signin;
      RelativeLayout accountLayout = ViewBindings.findChildViewById(rootView, id);
      if (accountLayout == null) {
        break missingId;
      }

      id = R.id.aliuser_id_password_frag_member_signin_et;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.aliuser_id_pswd_clear_frag_member_signin_iv;
      ImageView clearPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (clearPasswordButton == null) {
        break missingId;
      }

      id = R.id.aliuser_id_show_password_frag_member_signin_btn;
      ImageView showPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (showPasswordButton == null) {
        break missingId;
      }

      id = R.id.aliuser_id_sign_frag_member_signin_btn;
      Button signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      id = R.id.aliuser_id_spinner_ctrl_account_popup;
      Spinner accountSpinner = ViewBindings.findChildViewById(rootView, id);
      if (accountSpinner == null) {
        break missingId;
      }

      id = R.id.aliuser_id_to_sms_frag_member_signin_tv;
      TextView toSmsText = ViewBindings.findChildViewById(rootView, id);
      if (toSmsText == null) {
        break missingId;
      }

      id = R.id.aliuser_id_toast_frag_member_signin;
      TextView toastText = ViewBindings.findChildViewById(rootView, id);
      if (toastText == null) {
        break missingId;
      }

      id = R.id.aliuser_sign_in_layout;
      LinearLayout signInLayout = ViewBindings.findChildViewById(rootView, id);
      if (signInLayout == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed; the root is passed twice, once as rootView
      // and once as scrollView.
      return new UserLoginFragmentBinding((ScrollView) rootView, joinForFreeTip, clearAccountButton,
          accountInput, scrollView, forgotPasswordText, accountLayout, passwordInput,
          clearPasswordButton, showPasswordButton, signInButton, accountSpinner, toSmsText,
          toastText, signInLayout);
    }
    // For example, if the password input is absent, id still holds its value, and the message
    // carries that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
