/*
 * Holds a direct reference to each view of the shipping-address form layout, so callers read views
 * as fields instead of looking each one up by ID. Control enters through one of the two inflate
 * overloads or straight through bind. inflate builds the view tree from
 * R.layout.new_second_second_fragment_shipping_address_info and hands its root to bind, which
 * finds each child by ID in a fixed order and passes them all to the constructor. Every field is
 * final and set once in the constructor, so an instance stays tied to the one view tree it was
 * bound to.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.checkbox.DPLCheckBox;
import com.alibaba.intl.android.input.DPLInnerEditText;
import com.alibaba.intl.android.picture.widget.CountryFlagImageView;
import com.google.android.flexbox.FlexboxLayout;

/**
 * Code that only knows the ViewBinding interface can reach the views through getRoot alone; the
 * named fields need this concrete type.
 */
public final class ShippingAddressInfoBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to RelativeLayout. getRoot returns it, and bind searches below
   * it to find every other field.
   */
  @NonNull
  public final RelativeLayout rootView;

  /**
   * Bound to R.id.activity_add_shipping_address_address_til. As with every field here, the view
   * carrying that ID must really have the declared type, or bind throws ClassCastException when it
   * assigns the lookup result.
   */
  @NonNull
  public final RelativeLayout addressTil;

  @NonNull
  public final RelativeLayout addressTwoTil;

  @NonNull
  public final DPLInnerEditText cityEt;

  @NonNull
  public final TextView cityRegionError;

  @NonNull
  public final ImageView cityRegionSelectedIv;

  @NonNull
  public final RelativeLayout cityTil;

  @NonNull
  public final DPLInnerEditText contactNameEt;

  @NonNull
  public final RelativeLayout contactNameTil;

  @NonNull
  public final TextView countryRegionError;

  @NonNull
  public final LinearLayout countryRegionErrorLl;

  @NonNull
  public final LinearLayout countryRegionSecurityInfoLl;

  /**
   * Bound to R.id.activity_add_shipping_address_country_region_selected_country_flag_iv, so the
   * field name and the ID differ; search the layout by the ID. The view must be a
   * CountryFlagImageView, not a plain ImageView.
   */
  @NonNull
  public final CountryFlagImageView countryFlagIv;

  @NonNull
  public final ImageView countryRegionSelectedIv;

  @NonNull
  public final TextView countryRegionSelectedTv;

  @NonNull
  public final RelativeLayout countryRegionView;

  /**
   * Bound to R.id.activity_add_shipping_address_error, an ID with no field segment between the
   * prefix and the suffix.
   */
  @NonNull
  public final TextView addressError;

  @NonNull
  public final DPLInnerEditText mobileEt;

  @NonNull
  public final RelativeLayout mobileTil;

  @NonNull
  public final DPLInnerEditText stateEt;

  @NonNull
  public final TextView stateRegionError;

  @NonNull
  public final ImageView stateRegionSelectedIv;

  @NonNull
  public final RelativeLayout stateTil;

  /**
   * Bound to R.id.activity_add_shipping_address_street_addr_et.
   */
  @NonNull
  public final DPLInnerEditText streetAddrEt;

  /**
   * Bound to R.id.activity_add_shipping_address_two_error, and twoEt below to
   * R.id.activity_add_shipping_address_two_et; the IDs keep the bare "two" segment the field names
   * use.
   */
  @NonNull
  public final TextView twoError;

  @NonNull
  public final DPLInnerEditText twoEt;

  @NonNull
  public final DPLInnerEditText zipCodeEt;

  @NonNull
  public final RelativeLayout zipCodeTil;

  /**
   * Bound to R.id.activity_add_shipping_contact_name_error. This ID, and those of mobileError and
   * zipCodeError, use the shorter activity_add_shipping_ prefix without "address", unlike the
   * error views above.
   */
  @NonNull
  public final TextView contactNameError;

  @NonNull
  public final TextView mobileError;

  @NonNull
  public final TextView zipCodeError;

  /**
   * Bound to R.id.activity_shipping_country_front_hint; zipCodeFrontHint uses the same
   * activity_shipping_ prefix.
   */
  @NonNull
  public final TextView countryFrontHint;

  @NonNull
  public final TextView zipCodeFrontHint;

  /**
   * This and the other fields ending in MustInputTv are bound to IDs without any activity_ or
   * shipping_ prefix, such as R.id.address_one_must_input_tv.
   */
  @NonNull
  public final TextView addressOneMustInputTv;

  @NonNull
  public final TextView addressTwoMustInputTv;

  @NonNull
  public final TextView cityMustInputTv;

  @NonNull
  public final TextView contactNameMustInputTv;

  @NonNull
  public final TextView countryMustInputTv;

  @NonNull
  public final TextView countryTitleTv;

  /**
   * A DPLCheckBox bound to R.id.id_shipping_address_default_checkbox; the draft views that follow
   * share the id_shipping_address_ prefix.
   */
  @NonNull
  public final DPLCheckBox defaultCheckbox;

  @NonNull
  public final ImageView draftDiscard;

  @NonNull
  public final LinearLayout draftLayout;

  @NonNull
  public final TextView draftMessage;

  /**
   * A FlexboxLayout bound to R.id.id_shipping_address_group, so the layout must declare that
   * library's class for this ID.
   */
  @NonNull
  public final FlexboxLayout addressGroup;

  /**
   * Bound to R.id.id_shipping_address_scrollview. Like scrollContent, it is found by the same
   * search from the root as every other view, so the binding does not record how the two are
   * nested.
   */
  @NonNull
  public final ScrollView scrollView;

  /**
   * Bound to R.id.phone_number_must_input_tv, although the other fields for this entry use the
   * word mobile.
   */
  @NonNull
  public final TextView phoneNumberMustInputTv;

  @NonNull
  public final TextView addressDescTv;

  @NonNull
  public final LinearLayout addressOneLl;

  @NonNull
  public final TextView addressTwoDescTv;

  @NonNull
  public final LinearLayout addressTwoLl;

  @NonNull
  public final LinearLayout addressTwoTitleLl;

  @NonNull
  public final TextView cityDescTv;

  @NonNull
  public final LinearLayout cityLl;

  @NonNull
  public final TextView contactNameDescTv;

  @NonNull
  public final LinearLayout contactNameLl;

  @NonNull
  public final LinearLayout countryLl;

  @NonNull
  public final TextView mobileDescTv;

  @NonNull
  public final LinearLayout mobileLl;

  /**
   * Bound to R.id.shipping_address_scroll_content.
   */
  @NonNull
  public final LinearLayout scrollContent;

  @NonNull
  public final TextView stateDescTv;

  @NonNull
  public final LinearLayout stateLl;

  @NonNull
  public final TextView stepTwoTv;

  @NonNull
  public final ImageView topHintIv;

  @NonNull
  public final TextView topHintTv;

  @NonNull
  public final TextView zipCodeDescTv;

  /**
   * Spelled zipcodeLl with a lowercase c to match R.id.shipping_address_zipcode_ll, while
   * zipCodeEt and zipCodeTil use a capital C; keep each spelling when searching or renaming.
   */
  @NonNull
  public final LinearLayout zipcodeLl;

  @NonNull
  public final TextView stateMustInputTv;

  /**
   * Bound to R.id.step_progress, one of the unprefixed IDs.
   */
  @NonNull
  public final LinearLayout stepProgress;

  /**
   * Bound to R.id.zipcode_must_input_tv, the last ID bind looks up, so it is checked only after
   * every other view has been found.
   */
  @NonNull
  public final TextView zipcodeMustInputTv;

  /**
   * Takes one argument per field, in the order bind passes them. Many neighbouring parameters
   * share a type, such as TextView, so swapping two of them still compiles but silently attaches a
   * field to the wrong view.
   */
  public ShippingAddressInfoBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout addressTil, @NonNull RelativeLayout addressTwoTil,
      @NonNull DPLInnerEditText cityEt, @NonNull TextView cityRegionError,
      @NonNull ImageView cityRegionSelectedIv, @NonNull RelativeLayout cityTil,
      @NonNull DPLInnerEditText contactNameEt, @NonNull RelativeLayout contactNameTil,
      @NonNull TextView countryRegionError, @NonNull LinearLayout countryRegionErrorLl,
      @NonNull LinearLayout countryRegionSecurityInfoLl,
      @NonNull CountryFlagImageView countryFlagIv, @NonNull ImageView countryRegionSelectedIv,
      @NonNull TextView countryRegionSelectedTv, @NonNull RelativeLayout countryRegionView,
      @NonNull TextView addressError, @NonNull DPLInnerEditText mobileEt,
      @NonNull RelativeLayout mobileTil, @NonNull DPLInnerEditText stateEt,
      @NonNull TextView stateRegionError, @NonNull ImageView stateRegionSelectedIv,
      @NonNull RelativeLayout stateTil, @NonNull DPLInnerEditText streetAddrEt,
      @NonNull TextView twoError, @NonNull DPLInnerEditText twoEt,
      @NonNull DPLInnerEditText zipCodeEt, @NonNull RelativeLayout zipCodeTil,
      @NonNull TextView contactNameError, @NonNull TextView mobileError,
      @NonNull TextView zipCodeError, @NonNull TextView countryFrontHint,
      @NonNull TextView zipCodeFrontHint, @NonNull TextView addressOneMustInputTv,
      @NonNull TextView addressTwoMustInputTv, @NonNull TextView cityMustInputTv,
      @NonNull TextView contactNameMustInputTv, @NonNull TextView countryMustInputTv,
      @NonNull TextView countryTitleTv, @NonNull DPLCheckBox defaultCheckbox,
      @NonNull ImageView draftDiscard, @NonNull LinearLayout draftLayout,
      @NonNull TextView draftMessage, @NonNull FlexboxLayout addressGroup,
      @NonNull ScrollView scrollView, @NonNull TextView phoneNumberMustInputTv,
      @NonNull TextView addressDescTv, @NonNull LinearLayout addressOneLl,
      @NonNull TextView addressTwoDescTv, @NonNull LinearLayout addressTwoLl,
      @NonNull LinearLayout addressTwoTitleLl, @NonNull TextView cityDescTv,
      @NonNull LinearLayout cityLl, @NonNull TextView contactNameDescTv,
      @NonNull LinearLayout contactNameLl, @NonNull LinearLayout countryLl,
      @NonNull TextView mobileDescTv, @NonNull LinearLayout mobileLl,
      @NonNull LinearLayout scrollContent, @NonNull TextView stateDescTv,
      @NonNull LinearLayout stateLl, @NonNull TextView stepTwoTv, @NonNull ImageView topHintIv,
      @NonNull TextView topHintTv, @NonNull TextView zipCodeDescTv,
      @NonNull LinearLayout zipcodeLl, @NonNull TextView stateMustInputTv,
      @NonNull LinearLayout stepProgress, @NonNull TextView zipcodeMustInputTv) {
    // Plain assignments with no null checks. The @NonNull annotations are lint hints and are not
    // enforced at run time, so a direct caller that passes null gets a field holding null; bind
    // never does this, because it returns only after every lookup succeeds.
    this.rootView = rootView;
    this.addressTil = addressTil;
    this.addressTwoTil = addressTwoTil;
    this.cityEt = cityEt;
    this.cityRegionError = cityRegionError;
    this.cityRegionSelectedIv = cityRegionSelectedIv;
    this.cityTil = cityTil;
    this.contactNameEt = contactNameEt;
    this.contactNameTil = contactNameTil;
    this.countryRegionError = countryRegionError;
    this.countryRegionErrorLl = countryRegionErrorLl;
    this.countryRegionSecurityInfoLl = countryRegionSecurityInfoLl;
    this.countryFlagIv = countryFlagIv;
    this.countryRegionSelectedIv = countryRegionSelectedIv;
    this.countryRegionSelectedTv = countryRegionSelectedTv;
    this.countryRegionView = countryRegionView;
    this.addressError = addressError;
    this.mobileEt = mobileEt;
    this.mobileTil = mobileTil;
    this.stateEt = stateEt;
    this.stateRegionError = stateRegionError;
    this.stateRegionSelectedIv = stateRegionSelectedIv;
    this.stateTil = stateTil;
    this.streetAddrEt = streetAddrEt;
    this.twoError = twoError;
    this.twoEt = twoEt;
    this.zipCodeEt = zipCodeEt;
    this.zipCodeTil = zipCodeTil;
    this.contactNameError = contactNameError;
    this.mobileError = mobileError;
    this.zipCodeError = zipCodeError;
    this.countryFrontHint = countryFrontHint;
    this.zipCodeFrontHint = zipCodeFrontHint;
    this.addressOneMustInputTv = addressOneMustInputTv;
    this.addressTwoMustInputTv = addressTwoMustInputTv;
    this.cityMustInputTv = cityMustInputTv;
    this.contactNameMustInputTv = contactNameMustInputTv;
    this.countryMustInputTv = countryMustInputTv;
    this.countryTitleTv = countryTitleTv;
    this.defaultCheckbox = defaultCheckbox;
    this.draftDiscard = draftDiscard;
    this.draftLayout = draftLayout;
    this.draftMessage = draftMessage;
    this.addressGroup = addressGroup;
    this.scrollView = scrollView;
    this.phoneNumberMustInputTv = phoneNumberMustInputTv;
    this.addressDescTv = addressDescTv;
    this.addressOneLl = addressOneLl;
    this.addressTwoDescTv = addressTwoDescTv;
    this.addressTwoLl = addressTwoLl;
    this.addressTwoTitleLl = addressTwoTitleLl;
    this.cityDescTv = cityDescTv;
    this.cityLl = cityLl;
    this.contactNameDescTv = contactNameDescTv;
    this.contactNameLl = contactNameLl;
    this.countryLl = countryLl;
    this.mobileDescTv = mobileDescTv;
    this.mobileLl = mobileLl;
    this.scrollContent = scrollContent;
    this.stateDescTv = stateDescTv;
    this.stateLl = stateLl;
    this.stepTwoTv = stepTwoTv;
    this.topHintIv = topHintIv;
    this.topHintTv = topHintTv;
    this.zipCodeDescTv = zipCodeDescTv;
    this.zipcodeLl = zipcodeLl;
    this.stateMustInputTv = stateMustInputTv;
    this.stepProgress = stepProgress;
    this.zipcodeMustInputTv = zipcodeMustInputTv;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to RelativeLayout, so callers need no
   * cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // This is the same object bind received, so adding it to a parent or setting it as content
    // shows the whole bound form.
    return rootView;
  }

  /**
   * For callers that attach the root themselves later.
   */
  @NonNull
  public static ShippingAddressInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater ignores the layout_ attributes of the layout's root
    // element, because there is no parent to build layout params from.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the caller must supply a non-null parent, because the method calls
   * addView on it.
   */
  @NonNull
  public static ShippingAddressInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned view is the layout's own root
    // rather than the parent; bind needs that root. The parent, when given, still supplies the
    // layout params.
    View root = inflater.inflate(R.layout.new_second_second_fragment_shipping_address_info, parent, false);
    // Attaching by hand after inflation gives the same end result as letting LayoutInflater attach
    // it, while keeping the root view available for binding.
    if (attachToParent) {
      // addView runs before bind, so a missing view ID throws only after the root has already been
      // added to the parent.
      parent.addView(root);
    }
    // Delegates all lookups and failure handling to bind.
    return bind(root);
  }

  /**
   * Accepts a root that was inflated elsewhere. It must be a RelativeLayout containing views with
   * all the IDs below, or this method throws instead of returning a partial binding.
   */
  @NonNull
  public static ShippingAddressInfoBinding bind(@NonNull View rootView) {
    // Every view is required; the first one not found ends the lookup with its ID reported.
    int id;
    // A labeled block rather than a loop. Each failed lookup uses break to jump past the return to
    // the error code below, and the id variable carries the ID that failed.
    missingId: {
      // id is assigned before each lookup, not after, so that at a break it still holds the ID
      // just searched for. For example, if addressTil and addressTwoTil are found but cityEt is
      // not, the break leaves id equal to R.id.activity_add_shipping_address_city_et.
      id = R.id.activity_add_shipping_address_address_til;
      // ViewBindings.findChildViewById searches the views below rootView and returns null when
      // nothing has the ID; the result is cast to the declared type.
      RelativeLayout addressTil = ViewBindings.findChildViewById(rootView, id);
      if (addressTil == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_address_two_til;
      RelativeLayout addressTwoTil = ViewBindings.findChildViewById(rootView, id);
      if (addressTwoTil == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_city_et;
      DPLInnerEditText cityEt = ViewBindings.findChildViewById(rootView, id);
      if (cityEt == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_city_region_error;
      TextView cityRegionError = ViewBindings.findChildViewById(rootView, id);
      if (cityRegionError == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_city_region_selected_iv;
      ImageView cityRegionSelectedIv = ViewBindings.findChildViewById(rootView, id);
      if (cityRegionSelectedIv == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_city_til;
      RelativeLayout cityTil = ViewBindings.findChildViewById(rootView, id);
      if (cityTil == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_contact_name_et;
      DPLInnerEditText contactNameEt = ViewBindings.findChildViewById(rootView, id);
      if (contactNameEt == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_contact_name_til;
      RelativeLayout contactNameTil = ViewBindings.findChildViewById(rootView, id);
      if (contactNameTil == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_country_region_error;
      TextView countryRegionError = ViewBindings.findChildViewById(rootView, id);
      if (countryRegionError == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_country_region_error_ll;
      LinearLayout countryRegionErrorLl = ViewBindings.findChildViewById(rootView, id);
      if (countryRegionErrorLl == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_country_region_security_info_ll;
      LinearLayout countryRegionSecurityInfoLl = ViewBindings.findChildViewById(rootView, id);
      if (countryRegionSecurityInfoLl == null) {
        break missingId;
      }

      // The lookup result is cast to CountryFlagImageView, so a plain ImageView with this ID ends
      // bind with ClassCastException rather than the missing-view error.
      id = R.id.activity_add_shipping_address_country_region_selected_country_flag_iv;
      CountryFlagImageView countryFlagIv = ViewBindings.findChildViewById(rootView, id);
      if (countryFlagIv == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_country_region_selected_iv;
      ImageView countryRegionSelectedIv = ViewBindings.findChildViewById(rootView, id);
      if (countryRegionSelectedIv == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_country_region_selected_tv;
      TextView countryRegionSelectedTv = ViewBindings.findChildViewById(rootView, id);
      if (countryRegionSelectedTv == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_country_region_view;
      RelativeLayout countryRegionView = ViewBindings.findChildViewById(rootView, id);
      if (countryRegionView == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_error;
      TextView addressError = ViewBindings.findChildViewById(rootView, id);
      if (addressError == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_mobile_et;
      DPLInnerEditText mobileEt = ViewBindings.findChildViewById(rootView, id);
      if (mobileEt == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_mobile_til;
      RelativeLayout mobileTil = ViewBindings.findChildViewById(rootView, id);
      if (mobileTil == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_state_et;
      DPLInnerEditText stateEt = ViewBindings.findChildViewById(rootView, id);
      if (stateEt == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_state_region_error;
      TextView stateRegionError = ViewBindings.findChildViewById(rootView, id);
      if (stateRegionError == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_state_region_selected_iv;
      ImageView stateRegionSelectedIv = ViewBindings.findChildViewById(rootView, id);
      if (stateRegionSelectedIv == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_state_til;
      RelativeLayout stateTil = ViewBindings.findChildViewById(rootView, id);
      if (stateTil == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_street_addr_et;
      DPLInnerEditText streetAddrEt = ViewBindings.findChildViewById(rootView, id);
      if (streetAddrEt == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_two_error;
      TextView twoError = ViewBindings.findChildViewById(rootView, id);
      if (twoError == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_two_et;
      DPLInnerEditText twoEt = ViewBindings.findChildViewById(rootView, id);
      if (twoEt == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_zip_code_et;
      DPLInnerEditText zipCodeEt = ViewBindings.findChildViewById(rootView, id);
      if (zipCodeEt == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_address_zip_code_til;
      RelativeLayout zipCodeTil = ViewBindings.findChildViewById(rootView, id);
      if (zipCodeTil == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_contact_name_error;
      TextView contactNameError = ViewBindings.findChildViewById(rootView, id);
      if (contactNameError == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_mobile_error;
      TextView mobileError = ViewBindings.findChildViewById(rootView, id);
      if (mobileError == null) {
        break missingId;
      }

      id = R.id.activity_add_shipping_zip_code_error;
      TextView zipCodeError = ViewBindings.findChildViewById(rootView, id);
      if (zipCodeError == null) {
        break missingId;
      }

      id = R.id.activity_shipping_country_front_hint;
      TextView countryFrontHint = ViewBindings.findChildViewById(rootView, id);
      if (countryFrontHint == null) {
        break missingId;
      }

      id = R.id.activity_shipping_zip_code_front_hint;
      TextView zipCodeFrontHint = ViewBindings.findChildViewById(rootView, id);
      if (zipCodeFrontHint == null) {
        break missingId;
      }

      id = R.id.address_one_must_input_tv;
      TextView addressOneMustInputTv = ViewBindings.findChildViewById(rootView, id);
      if (addressOneMustInputTv == null) {
        break missingId;
      }

      id = R.id.address_two_must_input_tv;
      TextView addressTwoMustInputTv = ViewBindings.findChildViewById(rootView, id);
      if (addressTwoMustInputTv == null) {
        break missingId;
      }

      id = R.id.city_must_input_tv;
      TextView cityMustInputTv = ViewBindings.findChildViewById(rootView, id);
      if (cityMustInputTv == null) {
        break missingId;
      }

      id = R.id.contact_name_must_input_tv;
      TextView contactNameMustInputTv = ViewBindings.findChildViewById(rootView, id);
      if (contactNameMustInputTv == null) {
        break missingId;
      }

      id = R.id.country_must_input_tv;
      TextView countryMustInputTv = ViewBindings.findChildViewById(rootView, id);
      if (countryMustInputTv == null) {
        break missingId;
      }

      id = R.id.country_title_tv;
      TextView countryTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (countryTitleTv == null) {
        break missingId;
      }

      // Cast to DPLCheckBox; a standard CheckBox with this ID would fail the cast.
      id = R.id.id_shipping_address_default_checkbox;
      DPLCheckBox defaultCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (defaultCheckbox == null) {
        break missingId;
      }

      id = R.id.id_shipping_address_draft_discard;
      ImageView draftDiscard = ViewBindings.findChildViewById(rootView, id);
      if (draftDiscard == null) {
        break missingId;
      }

      id = R.id.id_shipping_address_draft_layout;
      LinearLayout draftLayout = ViewBindings.findChildViewById(rootView, id);
      if (draftLayout == null) {
        break missingId;
      }

      id = R.id.id_shipping_address_draft_message;
      TextView draftMessage = ViewBindings.findChildViewById(rootView, id);
      if (draftMessage == null) {
        break missingId;
      }

      // Cast to FlexboxLayout; any other ViewGroup with this ID fails the cast.
      id = R.id.id_shipping_address_group;
      FlexboxLayout addressGroup = ViewBindings.findChildViewById(rootView, id);
      if (addressGroup == null) {
        break missingId;
      }

      id = R.id.id_shipping_address_scrollview;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.phone_number_must_input_tv;
      TextView phoneNumberMustInputTv = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberMustInputTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_address_desc_tv;
      TextView addressDescTv = ViewBindings.findChildViewById(rootView, id);
      if (addressDescTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_address_one_ll;
      LinearLayout addressOneLl = ViewBindings.findChildViewById(rootView, id);
      if (addressOneLl == null) {
        break missingId;
      }

      id = R.id.shipping_address_address_two_desc_tv;
      TextView addressTwoDescTv = ViewBindings.findChildViewById(rootView, id);
      if (addressTwoDescTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_address_two_ll;
      LinearLayout addressTwoLl = ViewBindings.findChildViewById(rootView, id);
      if (addressTwoLl == null) {
        break missingId;
      }

      id = R.id.shipping_address_address_two_title_ll;
      LinearLayout addressTwoTitleLl = ViewBindings.findChildViewById(rootView, id);
      if (addressTwoTitleLl == null) {
        break missingId;
      }

      id = R.id.shipping_address_city_desc_tv;
      TextView cityDescTv = ViewBindings.findChildViewById(rootView, id);
      if (cityDescTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_city_ll;
      LinearLayout cityLl = ViewBindings.findChildViewById(rootView, id);
      if (cityLl == null) {
        break missingId;
      }

      id = R.id.shipping_address_contact_name_desc_tv;
      TextView contactNameDescTv = ViewBindings.findChildViewById(rootView, id);
      if (contactNameDescTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_contact_name_ll;
      LinearLayout contactNameLl = ViewBindings.findChildViewById(rootView, id);
      if (contactNameLl == null) {
        break missingId;
      }

      id = R.id.shipping_address_country_ll;
      LinearLayout countryLl = ViewBindings.findChildViewById(rootView, id);
      if (countryLl == null) {
        break missingId;
      }

      id = R.id.shipping_address_mobile_desc_tv;
      TextView mobileDescTv = ViewBindings.findChildViewById(rootView, id);
      if (mobileDescTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_mobile_ll;
      LinearLayout mobileLl = ViewBindings.findChildViewById(rootView, id);
      if (mobileLl == null) {
        break missingId;
      }

      id = R.id.shipping_address_scroll_content;
      LinearLayout scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.shipping_address_state_desc_tv;
      TextView stateDescTv = ViewBindings.findChildViewById(rootView, id);
      if (stateDescTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_state_ll;
      LinearLayout stateLl = ViewBindings.findChildViewById(rootView, id);
      if (stateLl == null) {
        break missingId;
      }

      id = R.id.shipping_address_step_two_tv;
      TextView stepTwoTv = ViewBindings.findChildViewById(rootView, id);
      if (stepTwoTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_top_hint_iv;
      ImageView topHintIv = ViewBindings.findChildViewById(rootView, id);
      if (topHintIv == null) {
        break missingId;
      }

      id = R.id.shipping_address_top_hint_tv;
      TextView topHintTv = ViewBindings.findChildViewById(rootView, id);
      if (topHintTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_zip_code_desc_tv;
      TextView zipCodeDescTv = ViewBindings.findChildViewById(rootView, id);
      if (zipCodeDescTv == null) {
        break missingId;
      }

      id = R.id.shipping_address_zipcode_ll;
      LinearLayout zipcodeLl = ViewBindings.findChildViewById(rootView, id);
      if (zipcodeLl == null) {
        break missingId;
      }

      id = R.id.state_must_input_tv;
      TextView stateMustInputTv = ViewBindings.findChildViewById(rootView, id);
      if (stateMustInputTv == null) {
        break missingId;
      }

      id = R.id.step_progress;
      LinearLayout stepProgress = ViewBindings.findChildViewById(rootView, id);
      if (stepProgress == null) {
        break missingId;
      }

      // Final lookup. If several IDs are absent, only the first in this sequence is ever reported,
      // so fixing one may reveal the next on the following run.
      id = R.id.zipcode_must_input_tv;
      TextView zipcodeMustInputTv = ViewBindings.findChildViewById(rootView, id);
      if (zipcodeMustInputTv == null) {
        break missingId;
      }

      // Reached only when all lookups succeed. The cast throws ClassCastException if the root is
      // not a RelativeLayout, and that check comes only after every child lookup has passed.
      return new ShippingAddressInfoBinding((RelativeLayout) rootView, addressTil, addressTwoTil,
          cityEt, cityRegionError, cityRegionSelectedIv, cityTil, contactNameEt, contactNameTil,
          countryRegionError, countryRegionErrorLl, countryRegionSecurityInfoLl, countryFlagIv,
          countryRegionSelectedIv, countryRegionSelectedTv, countryRegionView, addressError,
          mobileEt, mobileTil, stateEt, stateRegionError, stateRegionSelectedIv, stateTil,
          streetAddrEt, twoError, twoEt, zipCodeEt, zipCodeTil, contactNameError, mobileError,
          zipCodeError, countryFrontHint, zipCodeFrontHint, addressOneMustInputTv,
          addressTwoMustInputTv, cityMustInputTv, contactNameMustInputTv, countryMustInputTv,
          countryTitleTv, defaultCheckbox, draftDiscard, draftLayout, draftMessage, addressGroup,
          scrollView, phoneNumberMustInputTv, addressDescTv, addressOneLl, addressTwoDescTv,
          addressTwoLl, addressTwoTitleLl, cityDescTv, cityLl, contactNameDescTv, contactNameLl,
          countryLl, mobileDescTv, mobileLl, scrollContent, stateDescTv, stateLl, stepTwoTv,
          topHintIv, topHintTv, zipCodeDescTv, zipcodeLl, stateMustInputTv, stepProgress,
          zipcodeMustInputTv);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form, so the message names the missing view instead of showing a raw
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals the missing view with a NullPointerException that carries the resource name, so a
    // layout that lacks one ID fails at bind time rather than later at some field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
