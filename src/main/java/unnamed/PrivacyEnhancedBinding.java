/*
 * View binding for the widget_privacy_enhanced layout, holding the root LinearLayout and four
 * child views found by ID. inflate inflates the layout without attaching it, adds it to the parent
 * if asked, and then passes the root to bind. bind looks up each child in turn and throws a
 * NullPointerException naming the first ID it cannot find.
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

public final class PrivacyEnhancedBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout agreementMainRow;

  @NonNull
  public final AccioDplCheckBox secondAgreementCheckBox;

  @NonNull
  public final LinearLayout optionalCheckboxContainer;

  @NonNull
  public final TextView mergedAgreementText;

  /**
   * Stores the references without checks; bind is the path that makes sure none is null.
   */
  public PrivacyEnhancedBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout agreementMainRow,
      @NonNull AccioDplCheckBox secondAgreementCheckBox,
      @NonNull LinearLayout optionalCheckboxContainer, @NonNull TextView mergedAgreementText) {
    this.rootView = rootView;
    this.agreementMainRow = agreementMainRow;
    this.secondAgreementCheckBox = secondAgreementCheckBox;
    this.optionalCheckboxContainer = optionalCheckboxContainer;
    this.mergedAgreementText = mergedAgreementText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacyEnhancedBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_* attributes get no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyEnhancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout root rather than the parent, which
    // bind needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.widget_privacy_enhanced, parent, false);
    if (attachToParent) {
      // Passing true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyEnhancedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each missing view breaks out of this labelled block with id still holding that view's ID.
    // For example, if the checkbox is absent, id is R.id.checkbox_second_agreement and the message
    // names that ID.
    missingId: {
      id = R.id.agreement_main_row;
      LinearLayout agreementMainRow = ViewBindings.findChildViewById(rootView, id);
      if (agreementMainRow == null) {
        break missingId;
      }

      id = R.id.checkbox_second_agreement;
      AccioDplCheckBox secondAgreementCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (secondAgreementCheckBox == null) {
        break missingId;
      }

      id = R.id.optional_checkbox_container;
      LinearLayout optionalCheckboxContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionalCheckboxContainer == null) {
        break missingId;
      }

      id = R.id.text_merged_agreement;
      TextView mergedAgreementText = ViewBindings.findChildViewById(rootView, id);
      if (mergedAgreementText == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; any other type throws
      // ClassCastException.
      return new PrivacyEnhancedBinding((LinearLayout) rootView, agreementMainRow,
          secondAgreementCheckBox, optionalCheckboxContainer, mergedAgreementText);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
