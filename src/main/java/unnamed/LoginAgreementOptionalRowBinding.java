/*
 * Binds a row layout with a checkbox and a text view, and holds the two views next to their
 * LinearLayout root. The inflate methods create the layout and then call bind, which finds both
 * children by id. If either child is missing, bind throws and names the resource of the first one
 * it could not find.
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
import com.galnetra.android.checkbox.AccioDplCheckBox;

public final class LoginAgreementOptionalRowBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AccioDplCheckBox loginAgreementOptionalCheckbox;

  @NonNull
  public final TextView loginAgreementOptionalText;

  public LoginAgreementOptionalRowBinding(@NonNull LinearLayout rootView,
      @NonNull AccioDplCheckBox loginAgreementOptionalCheckbox,
      @NonNull TextView loginAgreementOptionalText) {
    this.rootView = rootView;
    this.loginAgreementOptionalCheckbox = loginAgreementOptionalCheckbox;
    this.loginAgreementOptionalText = loginAgreementOptionalText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginAgreementOptionalRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginAgreementOptionalRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent always false and adds the view by hand afterwards, so the
    // returned binding wraps the row itself and not the parent.
    View root = inflater.inflate(R.layout.view_login_agreement_optional_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginAgreementOptionalRowBinding bind(@NonNull View rootView) {
    int id;
    // id is set again before each lookup, so after a break it holds the id of the view that was
    // missing. The checkbox is checked before the text.
    missingId: {
      id = R.id.login_agreement_optional_checkbox;
      AccioDplCheckBox loginAgreementOptionalCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (loginAgreementOptionalCheckbox == null) {
        break missingId;
      }

      id = R.id.login_agreement_optional_text;
      TextView loginAgreementOptionalText = ViewBindings.findChildViewById(rootView, id);
      if (loginAgreementOptionalText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the layout is not a LinearLayout.
      return new LoginAgreementOptionalRowBinding((LinearLayout) rootView,
          loginAgreementOptionalCheckbox, loginAgreementOptionalText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
