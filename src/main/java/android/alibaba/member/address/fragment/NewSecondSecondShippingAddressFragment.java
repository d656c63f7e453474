/*
 * Runs an editable shipping-address form whose labels, hints, required markers, field order and
 * validators all come from LocalDataUtils for the chosen country. Typed text and chooser picks
 * flow into the shared mShippingAddressInfo model, while the per-field check methods paint error
 * backgrounds and fill mFormTrackMap and mErrorCodeMap; validateFormAndFillData runs them all
 * before getShippingAddressInfo hands the model to the host activity. Address-1 and zip text feed
 * the Google map presenter, whose result callbacks fill popups and whose picks write state, city,
 * zip and phone code back through the field setters. Changes made since the view was built are
 * detected against the mInit snapshot, saved as a JSON draft in shared preferences in
 * onDestroyView, and offered back as an apply banner on the next onCreateView. onCreate must run
 * before onCreateView, because it builds the presenters that the state and city setters call
 * during the first binding.
 */
package android.alibaba.member.address.fragment;

import android.alibaba.member.address.activity.AddShippingAddressActivity;
import android.alibaba.member.address.activity.EditShippingAddressActivity;
import android.alibaba.member.address.activity.ZipCodeSuggestionPopupActivity;
import android.alibaba.member.address.adapter.AddressSearchAdapter;
import android.alibaba.member.address.adapter.ZipCodeSearchAdapter;
import android.alibaba.member.address.cache.ShippingAddressTagListCache;
import android.alibaba.member.address.presenter.CountrySelectPresenter;
import android.alibaba.member.address.presenter.CountrySelectPresenterImpl;
import android.alibaba.member.address.presenter.GoogleMapAddressPresenter;
import android.alibaba.member.address.presenter.GoogleMapAddressPresenterImpl;
import android.alibaba.member.address.sdk.pojo.AddressSearchActualCoreResult;
import android.alibaba.member.address.sdk.pojo.AddressSearchActualResult;
import android.alibaba.member.address.sdk.pojo.AddressSearchResult;
import android.alibaba.member.address.sdk.pojo.AddressTag;
import android.alibaba.member.address.sdk.pojo.RegionEntity;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.alibaba.member.util.LocalDataUtils;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.method.TextKeyListener;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.checkbox.DPLCheckBox;
import com.alibaba.intl.android.font.FontCompat;
import com.alibaba.intl.android.graphics.textdrawable.TextDrawable;
import com.alibaba.intl.android.graphics.util.InputMethodUtil;
import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.CountryChooserItem;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.StateChooserBuilder;
import com.alibaba.intl.android.i18n.StateChooserItem;
import com.alibaba.intl.android.i18n.base.CountryChooserInterface;
import com.alibaba.intl.android.i18n.base.I18nInterface;
import com.alibaba.intl.android.i18n.base.ICountryChooser;
import com.alibaba.intl.android.i18n.base.IStateChooser;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.i18n.base.StateChooserInterface;
import com.alibaba.intl.android.input.DPLInnerEditText;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;
import com.alibaba.intl.android.picture.widget.CountryFlagImageView;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AccioDPLToast;
import unnamed.AddressTagService;
import unnamed.ColorHelper;
import unnamed.CountryFlagUtils;
import unnamed.DensityUtils;
import unnamed.ExecutorRegistry;
import unnamed.LinkUtils;
import unnamed.ModalPopupUtils;

/**
 * Serves as the map presenter's viewer for the address and zip popups, as the country presenter's
 * viewer that switches state and city between typing and picking, and as the single click, focus
 * and touch listener for every field. All three listeners dispatch on the view id.
 */
public class NewSecondSecondShippingAddressFragment extends ParentBaseFragment implements GoogleMapAddressPresenter.GoogleAddressViewer, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, CountrySelectPresenter.CountrySelectViewer {

    public static final String TAG = "NewSecondSecondShippingAddressFragment";

    /**
     * Field containers whose background is swapped between selector_edit_text and
     * selector_edit_error_text to show a field's validity.
     */
    private RelativeLayout mCountryRegionRl, contactNameTil, mobileTil, mAddressTwoTil, stateTil, cityTil;

    /**
     * Field keys shared by mErrorCodeMap and mAddressList; a key mapped to "" means that field
     * currently has no error.
     */
    public static final String COUNTRY = "country";
    public static final String NAME = "name";
    public static final String MOBILE = "mobile";
    public static final String STREET = "street";
    public static final String STREET_TWO = "street_two";
    public static final String STATE = "state";
    public static final String CITY = "city";
    public static final String ZIP = "zip";

    /**
     * Error codes put into mErrorCodeMap under the matching field key, but only when
     * validateFormAndFillData runs with isForceShowErrorView true.
     */
    public static final String COUNTRY_NULL_HINT = "address_form_nocountry_hint";
    public static final String NAME_ERROR_HINT = "wholesale_order_address_contact_name_error_hint";
    public static final String MOBILE_ERROR_HINT = "wholesale_order_new_address_mobile_error_hint";
    public static final String STREET_ERROR_HINT = "wholesale_order_address_street_error_hint";
    public static final String STREET_TWO_ERROR_HINT = "wholesale_order_address_two_street_error_hint";
    public static final String STATE_ERROR_HINT = "wholesale_order_address_state_error_hint";
    public static final String CITY_ERROR_HINT = "wholesale_order_address_city_error_hint";
    public static final String ZIP_ERROR_HINT = "address_zip_error";

    /**
     * Request code for ZipCodeSuggestionPopupActivity. onActivityResult does not compare it; it
     * reads the zipCodeSelect and verifySuggestSelect extras from any RESULT_OK reply.
     */
    private final int REQUEST_ZIP_CODE_SUGGESTION = 2312;

    EditText address1;

    /**
     * Popup listing address-1 suggestions. Every use checks it for null first, and
     * showSearchResults sizes, positions and shows it.
     */
    ListPopupWindow addressPopupWindow;
    AddressSearchAdapter mAddressSearchAdapter;
    RelativeLayout mAddressTil;
    ListPopupWindow zipCodePopupWindow;
    ZipCodeSearchAdapter mZipCodeSearchAdapter;
    RelativeLayout zipCodeTil;

    /**
     * Page id read from the fragment arguments. It is sent with every tracking event and passed to
     * the chooser builders and the presenter queries.
     */
    String pageIdentity;

    GoogleMapAddressPresenter mGoogleMapAddressPresenter;

    /**
     * Country code from the arguments, replaced when a country is picked. Search queries, choosers
     * and tracking read this field, while validation reads the country code stored in
     * mShippingAddressInfo.
     */
    String mCountryCode;
    String mTradeScene;
    String mOrderId;
    String mSubScene;
    /**
     * Context values that feed only tracking maps. They are filled by the public setters further
     * down.
     */
    String mHasAddress;
    public String mIsOnlyOneError;

    /**
     * The model that every watcher, setter and chooser callback writes to. It is replaced by
     * setShippingAddressInfo, by applying a draft, or by bindDefaultInfo when the model or its
     * address part is null.
     */
    ShippingAddressInfo mShippingAddressInfo;
    private String mOrderParams;
    private String scene;
    private String correctionOperationType;
    private CountryFlagImageView countryFlagIv;
    private TextView stateDescTv;
    private TextView cityDescTv;
    private TextView zipCodeDescTv;
    /**
     * When false, the state field is in picker mode: it is not typable, and onClick opens the
     * state and city chooser instead.
     */
    private boolean mStateCanEdit = true;
    /**
     * When false, the city field is in picker mode; onClick opens the chooser on its city page
     * only if the state field is also in picker mode.
     */
    private boolean mCityCanEdit = true;

    private CountrySelectPresenter mCountrySelectPresenter;

    /**
     * Set by onTouch on ACTION_DOWN, so that a later ACTION_UP tags the view with true;
     * onFocusChange reads that tag to turn a tap on a locked field into a click.
     */
    private boolean isEditClick = false;
    /**
     * Read from the activity intent extra forceDefault, and used as the default checkbox's first
     * state in initBodyControl; bindDefaultInfo may then overwrite it from the loaded address.
     */
    private boolean mForceDefault = false;

    private DPLCheckBox mDefaultCheckBox;

    private ICountryChooser mICountryChooser;
    private IStateChooser mIStateCityChooser;

    private TextView countrySelectedTv;

    private TextView mCountryErrorTip, mContractNameErrorTip, mMobileErrorTip, mAddressErrorTip, mAddressTwoErrorTip, mCityErrorTip, mZipCodeErrorTip, mStateErrorTip;
    private LinearLayout mCountryErrorTipLL;
    private EditText contactNameEt, cityEt;
    private DPLInnerEditText stateEt;
    private DPLInnerEditText zipCodeEt;
    private EditText mobileEt, address2Et;
    private ImageView mStateArrow, mCityArrow;

    /**
     * Maps each field key to its error code, or to "" when the field is valid. initData seeds
     * seven keys; STREET_TWO only appears once checkAddress2 passes or a forced validation fails
     * it.
     */
    private Map<String, String> mErrorCodeMap = new HashMap<>();
    private List<String> mAddressList = new ArrayList<>();

    private String mOrderType;
    private String mZipCode;
    private String mPhoneCode;
    /**
     * Raised by every field setter and by tag changes, so checkAddressInfoChanged reports a change
     * even when every text field still matches the snapshot. It is cleared after the first
     * binding, after tags load, after setShippingAddressInfo and after a successful
     * getShippingAddressInfo.
     */
    private boolean mShippingAddressInfoChanged;

    /**
     * Accumulates the per-field results ("right", "blank" or an error key) plus scene context; it
     * is sent with the save, return, failure and search events.
     */
    private TrackMap mFormTrackMap = new TrackMap();
    private String mCountryName;
    /**
     * Snapshot of the field text taken at the end of onCreateView and again after each successful
     * save. checkAddressInfoChanged calls equals on these values, so they must be set before it
     * runs.
     */
    private String mInitContactName, mInitAddress1Name, mInitAddress2Name,
            mInitZipCodeName, mInitMobileName;
    private boolean mInitDefaultCheck;
    private TextView mContactNameMustInput, mPhoneNumberMustInput, mAddressOneMustInput,
            mAddressTwoMustInput, mStateMustInput, mCityMustInput, mZipCodeMustInput, mCountryMustInput,
            mZipFrontHintTip, mCountryFrontHintTip, mCountryTitleName, mContactTitleName, mMobileTitleName,
            mAddressOneTitleName, mAddressTwoTitleName;

    private String mTaScene;

    /**
     * Banner offering to apply a saved draft. It is hidden when built, and shown by onCreateView
     * only when the stored draft has the same id as the current model.
     */
    private LinearLayout shippingAddressDraftLayout;
    private LinearLayout mScrollLayout, mAddressTwoTitleLL,
            mShippingAddressCountryLL, mShippingAddressContactNameLL, mShippingAddressMobileLL,
            mShippingAddressAddressOneLL, mShippingAddressAddressTwoLL, mShippingAddressStateLL,
            mShippingAddressCityLL, mShippingAddressZipCodeLL, mStepProgress;
    private ScrollView mScrollView;
    /**
     * Preferences file shipping_address_draft, with one JSON draft per address stored under the
     * key "ADDRESS_" plus the model id.
     */
    private SharedPreferences mShippingAddressDraftSP;

    /**
     * Post-incremented in getShippingAddressInfo, so the first save attempt reports 0.
     */
    private int clickSubmitCount = 0;

    private FlexboxLayout mShippingAddressTagGroup;
    /**
     * The tag chip currently highlighted; at most one chip is selected, and the field is null when
     * none is.
     */
    private TextView mSelectedTagView;

    /**
     * Sends an Effective_Interaction event with the given type and the current scene, order and
     * country values.
     */
    private void addEffectiveClickTrack(String clickType) {
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Effective_Interaction",
                new TrackMap("effectiveType", clickType)
                        .addMap("address_scene", mTradeScene)
                        .addMap("has_address", mHasAddress)
                        .addMap("pageIdentity", pageIdentity)
                        .addMap("order_id", mOrderId)
                        .addMap("sub_scene", mSubScene)
                        .addMap("chooseCountry", mCountryCode));
    }

    /**
     * Copies the model into the widgets; if the model or its address part is null, a fresh empty
     * model replaces it and any other values it held are lost. Pending zip and phone code
     * overrides are then applied once, and the country, state and city setters run in that order
     * before the tags load.
     */
    private void bindDefaultInfo() {
        if (mShippingAddressInfo != null && mShippingAddressInfo.address != null) {
            contactNameEt.setText(mShippingAddressInfo.getMyContractPersion());
            address1.setText(mShippingAddressInfo.getMyAddress1());
            address2Et.setText(mShippingAddressInfo.getMyAddress2());
            cityEt.setText(mShippingAddressInfo.getMyCityName());
            stateEt.setText(mShippingAddressInfo.getMyStateName());
            zipCodeEt.setText(mShippingAddressInfo.getMyZip());
            mobileEt.setText(mShippingAddressInfo.getMyMobileNumber());
            mDefaultCheckBox.setChecked(mShippingAddressInfo.getMyIsDefault());
            setMobileCountryCode(mShippingAddressInfo.getMyMobileCountryCode());
        } else {
            mShippingAddressInfo = new ShippingAddressInfo();
        }

        // mZipCode comes from I18nInterface in onCreate and wins over the model's zip. It is
        // nulled after use, so a later rebind, such as after a draft or a correction, keeps the
        // model's own value.
        if (!TextUtils.isEmpty(mZipCode)) {
            zipCodeEt.setText(mZipCode);
            mZipCode = null;
        }
        // Same one-shot override for the phone code from the arguments: it replaces the model's
        // code only on the first binding.
        if (!TextUtils.isEmpty(mPhoneCode)) {
            setMobileCountryCode(mPhoneCode);
            mPhoneCode = null;
        }

        // On the AddressForm page, once the country form data is present, these fields are checked
        // at once so errors show without waiting for a blur. With false, false each check runs
        // fully and sends no blur event.
        if ("AddressForm".equals(getPageInfo().getPageName()) && LocalDataUtils.hasLocalData()) {
            checkMobileNumber(false, false);
            checkAddress1(false, false);
            checkAddress2(false, false);
        }
        // Country goes first because setStateField below reads the model's country code to choose
        // its mode. With isLoadData false the current form data is used, and mCountryName is
        // passed as both the English and the local name.
        setCountryField(mCountryCode, mCountryName, mCountryName, false);
        // With an empty country the state stays in picker mode; with both code and name it is
        // locked to the picker; otherwise the presenter is asked for the province list, and its
        // callback sets the mode.
        setStateField(mShippingAddressInfo.getMyStateCode(), mShippingAddressInfo.getMyStateName());
        setSelectedCityField(mShippingAddressInfo.getMyCityCode(), mShippingAddressInfo.getMyCityName(), mShippingAddressInfo.getMyCityLocalLangName(), false);

        // Tags load through the cache, and the chips are built in the callback. initialTagField
        // ends by clearing mShippingAddressInfoChanged, because building the chips goes through
        // setTagField, which raises it.
        ShippingAddressTagListCache.getInstance().loadTags(() -> initialTagField());
    }

    /**
     * Switches the city field between picker mode and typing. Locked, it shows the arrow, has no
     * cursor and cannot be focused, takes input type TYPE_NULL, drops every input filter
     * (including any length limit from the layout) and sends touches to onTouch. Editable, it
     * reverses each of these. The mCityArrow visibility changes here even when a different
     * EditText is passed in.
     */
    private void changeEditTextState(EditText et, boolean canEdit) {
        if (et == null) {
            return;
        }
        if (!canEdit) {
            mCityArrow.setVisibility(View.VISIBLE);
            et.setHint(LocalDataUtils.getCityPlaceholder(this));
            et.setCursorVisible(false);
            et.setFocusable(false);
            et.setFocusableInTouchMode(false);
            et.setOnTouchListener(this);
            et.setInputType(InputType.TYPE_NULL);
            et.setFilters(new InputFilter[0]);
            et.setLongClickable(false);
        } else {
            mCityArrow.setVisibility(View.GONE);
            et.setHint(R.string.common_input_hint);
            et.setCursorVisible(true);
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            et.setOnTouchListener(null);
            // A single filter that returns null replaces the empty filter array set in picker
            // mode; per the InputFilter contract, null keeps the typed text unchanged.
            et.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                    return null;
                }
            }});
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            et.setLongClickable(true);
        }
    }

    /**
     * State counterpart of changeEditTextState. In picker mode it calls
     * setFocusableInTouchMode(true), which in Android also makes the view focusable, so a tap
     * still gives the state field focus and onFocusChange can open the picker. The locked city
     * field is not focusable, so taps on it reach onClick instead.
     */
    private void changeStateEditTextState(EditText et, boolean canEdit) {
        if (et == null) {
            return;
        }
        if (!canEdit) {
            mStateArrow.setVisibility(View.VISIBLE);
            et.setHint(LocalDataUtils.getProvincePlaceholder(this));
            et.setCursorVisible(false);
            et.setFocusable(false);
            et.setFocusableInTouchMode(true);
            et.setOnTouchListener(this);
            et.setInputType(InputType.TYPE_NULL);
            et.setFilters(new InputFilter[0]);
            et.setLongClickable(false);
        } else {
            mStateArrow.setVisibility(View.GONE);
            et.setHint(R.string.common_input_hint);
            et.setCursorVisible(true);
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            et.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                    return null;
                }
            }});
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            et.setLongClickable(true);
        }
    }

    private boolean checkAddress1(boolean mustInput, boolean isBlur) {
        if (!isActivityAvaiable()) {
            return false;
        }
        if (mustInput && mAddressErrorTip.getVisibility() == View.GONE) {
            return false;
        }
        // Reads the widget text, not the model, because the address watcher copies only non-empty
        // text into the model.
        if (!LocalDataUtils.validateAddress1(address1.getText().toString())) {
            mAddressTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
            mAddressErrorTip.setText(LocalDataUtils.getAddress1ErrorText(this));
            mAddressErrorTip.setVisibility(View.VISIBLE);
            mFormTrackMap.put("Address1", LocalDataUtils.getAddress1ErrorMdsKey());
            if (isBlur) {
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "unfocused_verifyFail",
                        new TrackMap("verifyType", "Address1")
                                .addMap("errorKey", LocalDataUtils.getAddress1ErrorMdsKey())
                                .addMap("pageIdentity", pageIdentity)
                                .addMap("address_scene", mTradeScene)
                                .addMap("has_address", mHasAddress)
                                .addMap("order_id", mOrderId)
                                .addMap("sub_scene", mSubScene)
                                .addMap("chooseCountry", mCountryCode));
            }
            return false;
        }
        mAddressTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mAddressErrorTip.setVisibility(View.GONE);
        mFormTrackMap.put("Address1", "right");
        mErrorCodeMap.put(STREET, "");
        return true;
    }

    /**
     * Same flow as checkAddress1, using the address-2 validator, error text and tracking key, and
     * the STREET_TWO error code.
     */
    private boolean checkAddress2(boolean mustInput, boolean isBlur) {
        if (!isActivityAvaiable()) {
            return false;
        }
        if (mustInput && mAddressErrorTip.getVisibility() == View.GONE) {
            return false;
        }
        if (!LocalDataUtils.validateAddress2(address2Et.getText().toString())) {
            mAddressTwoTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
            mAddressTwoErrorTip.setText(LocalDataUtils.getAddress2ErrorText(this));
            mAddressTwoErrorTip.setVisibility(View.VISIBLE);
            mFormTrackMap.put("Address2", LocalDataUtils.getAddress2ErrorMdsKey());
            if (isBlur) {
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "unfocused_verifyFail",
                        new TrackMap("verifyType", "Address2")
                                .addMap("errorKey", LocalDataUtils.getAddress2ErrorMdsKey())
                                .addMap("pageIdentity", pageIdentity)
                                .addMap("address_scene", mTradeScene)
                                .addMap("has_address", mHasAddress)
                                .addMap("order_id", mOrderId)
                                .addMap("sub_scene", mSubScene)
                                .addMap("chooseCountry", mCountryCode));
            }
            return false;
        }
        mAddressTwoTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mAddressTwoErrorTip.setVisibility(View.GONE);
        mFormTrackMap.put("Address2", "right");
        mErrorCodeMap.put(STREET_TWO, "");
        return true;
    }

    /**
     * Reports whether the form differs from the snapshot. Name, mobile, both address lines, zip
     * and the default checkbox are compared directly; state, city, country and tag have no
     * snapshot and count only through mShippingAddressInfoChanged, which their setters raise.
     */
    private boolean checkAddressInfoChanged() {
        if (!mInitContactName.equals(contactNameEt.getText().toString())) {
            return true;
        }
        if (!mInitMobileName.equals(mobileEt.getText().toString())) {
            return true;
        }
        if (!mInitAddress1Name.equals(address1.getText().toString())) {
            return true;
        }
        if (!mInitAddress2Name.equals(address2Et.getText().toString())) {
            return true;
        }
        if (!mInitZipCodeName.equals(zipCodeEt.getText().toString())) {
            return true;
        }
        if (mInitDefaultCheck != mDefaultCheckBox.isChecked()) {
            return true;
        }
        if (mShippingAddressInfoChanged) {
            return true;
        }
        return false;
    }

    /**
     * Validates the city text, trimmed first, so a value made only of spaces is checked as empty.
     * It uses the same mustInput and isBlur rules as checkAddress1.
     */
    private boolean checkCity(boolean mustInput, boolean isBlur) {
        if (!isActivityAvaiable()) {
            return false;
        }
        if (mustInput && mStateErrorTip.getVisibility() == View.GONE) {
            return false;
        }
        // A city picked from the chooser sets both a city code and notOpenCityVerify, so it passes
        // without running the text validator. Typing in the city field clears the flag, and the
        // validator then runs again.
        if (!TextUtils.isEmpty(mShippingAddressInfo.getMyCityCode())
                && notOpenCityVerify) {
            return true;
        }
        if (!LocalDataUtils.validateCity(cityEt.getText().toString().trim())) {
            cityTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
            mCityErrorTip.setText(LocalDataUtils.getCityErrorText(this));
            mCityErrorTip.setVisibility(View.VISIBLE);
            mFormTrackMap.put("City", LocalDataUtils.getCityErrorMdsKey());
            if (isBlur) {
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "unfocused_verifyFail",
                        new TrackMap("verifyType", "City")
                                .addMap("errorKey", LocalDataUtils.getCityErrorMdsKey())
                                .addMap("pageIdentity", pageIdentity)
                                .addMap("address_scene", mTradeScene)
                                .addMap("has_address", mHasAddress)
                                .addMap("order_id", mOrderId)
                                .addMap("sub_scene", mSubScene)
                                .addMap("chooseCountry", mCountryCode));
            }
            return false;
        }
        cityTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mCityErrorTip.setVisibility(View.GONE);
        mFormTrackMap.put("City", "right");
        mErrorCodeMap.put(CITY, "");
        return true;
    }

    /**
     * Validates the contact name with the same mustInput and isBlur rules as checkAddress1. The
     * form map records it under ContractName, while the blur event uses verifyType ContactName.
     */
    private boolean checkContractName(boolean mustInput, boolean isBlur) {
        if (!isActivityAvaiable()) {
            return false;
        }
        if (mustInput && mContractNameErrorTip.getVisibility() == View.GONE) {
            return false;
        }
        if (!LocalDataUtils.validateName(contactNameEt.getText().toString())) {
            contactNameTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
            mContractNameErrorTip.setVisibility(View.VISIBLE);
            mContractNameErrorTip.setText(LocalDataUtils.getNameErrorText(this));
            mFormTrackMap.put("ContractName", LocalDataUtils.getNameErrorMdsKey());
            if (isBlur) {
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "unfocused_verifyFail",
                        new TrackMap("verifyType", "ContactName")
                                .addMap("errorKey", LocalDataUtils.getNameErrorMdsKey())
                                .addMap("pageIdentity", pageIdentity)
                                .addMap("address_scene", mTradeScene)
                                .addMap("has_address", mHasAddress)
                                .addMap("order_id", mOrderId)
                                .addMap("sub_scene", mSubScene)
                                .addMap("chooseCountry", mCountryCode));
            }
            return false;
        }
        contactNameTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mContractNameErrorTip.setVisibility(View.GONE);
        mFormTrackMap.put("ContractName", "right");
        mErrorCodeMap.put(NAME, "");
        return true;
    }

    /**
     * Has no mustInput or isBlur gate and sends no blur event. It validates the country code
     * stored in the model rather than mCountryCode.
     */
    private boolean checkCountry() {
        if (!isActivityAvaiable()) {
            return false;
        }
        if (!LocalDataUtils.validateCountry(mShippingAddressInfo.getMyCountryCode())) {
            mCountryRegionRl.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
            // The country error text is HTML; LinkUtils replaces its URL spans, and
            // LinkMovementMethod makes the resulting links tappable inside the tip.
            mCountryErrorTip.setText(LinkUtils.replaceUrlSpans(getActivity(), Html.fromHtml(LocalDataUtils.getCountryErrorText(this))));
            mCountryErrorTip.setMovementMethod(LinkMovementMethod.getInstance());
            mCountryErrorTipLL.setVisibility(View.VISIBLE);
            mFormTrackMap.put("Country", LocalDataUtils.getCountryErrorMdsKey());
            return false;
        }
        mCountryRegionRl.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mCountryErrorTipLL.setVisibility(View.GONE);
        mFormTrackMap.put("Country", "right");
        mErrorCodeMap.put(COUNTRY, "");
        return true;
    }

    /**
     * Validates the mobile text with the same mustInput and isBlur rules as checkAddress1. The
     * phone-code prefix is a drawable, not part of the text, so it is never validated here.
     */
    private boolean checkMobileNumber(boolean mustInput, boolean isBlur) {
        if (!isActivityAvaiable()) {
            return false;
        }
        if (mustInput && mMobileErrorTip.getVisibility() == View.GONE) {
            return false;
        }

        if (!LocalDataUtils.validateMobile(mobileEt.getText().toString())) {
            mobileTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
            mMobileErrorTip.setVisibility(View.VISIBLE);
            mMobileErrorTip.setText(LocalDataUtils.getMobileErrorText(this));
            mFormTrackMap.put("Mobile", LocalDataUtils.getMobileErrorMdsKey());
            if (isBlur) {
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "unfocused_verifyFail",
                        new TrackMap("verifyType", "Mobile")
                                .addMap("errorKey", LocalDataUtils.getMobileErrorMdsKey())
                                .addMap("pageIdentity", pageIdentity)
                                .addMap("address_scene", mTradeScene)
                                .addMap("has_address", mHasAddress)
                                .addMap("order_id", mOrderId)
                                .addMap("sub_scene", mSubScene)
                                .addMap("chooseCountry", mCountryCode));
            }
            return false;
        }
        mobileTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mMobileErrorTip.setVisibility(View.GONE);
        mFormTrackMap.put("Mobile", "right");
        mErrorCodeMap.put(MOBILE, "");
        return true;
    }

    /**
     * Validates the trimmed state text with the same mustInput and isBlur rules as checkAddress1.
     */
    private boolean checkState(boolean mustInput, boolean isBlur) {
        if (!isActivityAvaiable()) {
            return false;
        }
        if (mustInput && mStateErrorTip.getVisibility() == View.GONE) {
            return false;
        }
        // A state picked from the chooser sets a state code and notOpenStateVerify, so it passes
        // without the text validator until the user types in the field.
        if (!TextUtils.isEmpty(mShippingAddressInfo.getMyStateCode())
                && notOpenStateVerify) {
            return true;
        }
        if (!LocalDataUtils.validateProvince(stateEt.getText().toString().trim())) {
            stateTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
            mStateErrorTip.setText(LocalDataUtils.getProvinceErrorText(this));
            mStateErrorTip.setVisibility(View.VISIBLE);
            mFormTrackMap.put("State", LocalDataUtils.getProvinceErrorMdsKey());
            if (isBlur) {
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "unfocused_verifyFail",
                        new TrackMap("verifyType", "State")
                                .addMap("errorKey", LocalDataUtils.getProvinceErrorMdsKey())
                                .addMap("pageIdentity", pageIdentity)
                                .addMap("address_scene", mTradeScene)
                                .addMap("has_address", mHasAddress)
                                .addMap("order_id", mOrderId)
                                .addMap("sub_scene", mSubScene)
                                .addMap("chooseCountry", mCountryCode));
            }
            return false;
        }
        stateTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mStateErrorTip.setVisibility(View.GONE);
        mFormTrackMap.put("State", "right");
        mErrorCodeMap.put(STATE, "");
        return true;
    }

    /**
     * Checks the zip and always sends Zip_Code_Verify_Result. validatePostCode returns true when
     * it accepts the code, and zipCodeInvalid holds that raw result, which is also the return
     * value. isFocus true lets an empty zip show as neutral. For example, isFocus true with ""
     * takes the else branch, and the event still reports the validator's verdict. isFocus false
     * with "" and a rejecting validator shows the error and records "blank"; a rejected "12"
     * records "error".
     */
    private boolean checkZipCode(boolean isFocus, boolean isBlur) {
        if (getActivity() == null) {
            return false;
        }
        String countryCode = mShippingAddressInfo.getMyCountryCode();
        String zipCode = zipCodeEt.getText().toString();
        boolean zipCodeInvalid = LocalDataUtils.validatePostCode(zipCode);
        boolean isSuccess = !zipCodeInvalid;
        // The error branch runs only when the validator rejected the zip and, if isFocus is true,
        // the zip is not empty.
        if ((!isFocus || !TextUtils.isEmpty(zipCode)) && !zipCodeInvalid) {
            mZipFrontHintTip.setVisibility(View.GONE);
            zipCodeTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
            mZipCodeErrorTip.setVisibility(View.VISIBLE);
            mZipCodeErrorTip.setText(LocalDataUtils.getPostCodeErrorText(this));
            mFormTrackMap.put("Zipcode", TextUtils.isEmpty(zipCode) ? "blank" : "error");
            if (isBlur) {
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "unfocused_verifyFail",
                        new TrackMap("verifyType", "Zipcode")
                                .addMap("errorKey", TextUtils.isEmpty(zipCode) ? "blank" : "error")
                                .addMap("pageIdentity", pageIdentity)
                                .addMap("address_scene", mTradeScene)
                                .addMap("has_address", mHasAddress)
                                .addMap("order_id", mOrderId)
                                .addMap("sub_scene", mSubScene)
                                .addMap("chooseCountry", mCountryCode));
            }
        } else {
            // The front hint and the error tip take turns in the same spot: the hint is shown
            // whenever the error is hidden.
            mZipFrontHintTip.setVisibility(View.VISIBLE);
            zipCodeTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mZipCodeErrorTip.setVisibility(View.GONE);
            mErrorCodeMap.put(ZIP, "");
            mFormTrackMap.put("Zipcode", "right");
        }
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Zip_Code_Verify_Result",
                new TrackMap("isSuccess", Boolean.toString(isSuccess))
                        .addMap("country", countryCode)
                        .addMap("zipCode", zipCode)
                        .addMap("pageIdentity", pageIdentity)
                        .addMap("address_scene", mTradeScene)
                        .addMap("has_address", mHasAddress)
                        .addMap("order_id", mOrderId)
                        .addMap("sub_scene", mSubScene)
                        .addMap("chooseCountry", mCountryCode));
        return zipCodeInvalid;
    }

    /**
     * Opens the country picker, building it only once; the listener reaches the fragment through a
     * captured reference. A pick sets the phone code and country, reloads the country form,
     * updates mCountryCode and asks for the new province list. It then clears every other field,
     * the zip suggestions, all error visuals and the association flags, so the form restarts blank
     * for the new country. A null first item clears the country and phone code instead.
     */
    private void chooseCountry() {
        if (mICountryChooser == null) {
            NewSecondSecondShippingAddressFragment fragment = this;
            mICountryChooser = CountryChooserInterface.getInstance().getCountryChooserBuilder(getActivity(), "shippingAddress")
                    .setAddressPageId(pageIdentity)
                    .setShowLBSLocation(true)
                    .setDisplayDeepth(CountryChooserBuilder.Type.COUNTRY)
                    .setOnItemSelectedListener(items -> {
                        if (fragment.isActivityAvaiable() && items != null && items.length > 0) {
                            CountryChooserItem item = items[0];
                            if (item != null) {
                                fragment.setMobileCountryCode(item.phoneCode);
                                // isLoadData true fetches the new country's form before
                                // resetAllFieldStatus relabels and reorders the fields.
                                fragment.setCountryField(item.code, item.name, item.localLangName, true);
                                fragment.mCountryCode = item.code;
                                fragment.mFormTrackMap.put("chooseCountry", fragment.mCountryCode);
                                // The state chooser builder captures mCountryCode when it is
                                // built, so this flag forces chooseStateCity to rebuild it for the
                                // new country.
                                fragment.isManuallyUpdateState = true;
                                fragment.mCountrySelectPresenter.getProvinceList(fragment.mShippingAddressInfo.getMyCountryCode());
                            } else {
                                fragment.setMobileCountryCode("");
                                fragment.setCountryField("", "", "", true);
                            }
                            fragment.contactNameEt.setText("");
                            fragment.mobileEt.setText("");

                            fragment.address1.setText("");
                            fragment.address2Et.setText("");

                            // State is cleared before city, so setSelectedCityField sees an empty
                            // state code and makes the city field typable.
                            fragment.setSelectedStateField("", "", "");
                            fragment.setSelectedCityField("", "", "", false);

                            fragment.zipCodeEt.setText("");
                            fragment.clearZipCodeSuggestion();
                            // isFocus true keeps the now-empty zip neutral instead of showing an
                            // error right after the country change.
                            fragment.checkZipCode(true, false);

                            // The programmatic clears above may have shown errors or left
                            // association flags set; both are reset so nothing carries over from
                            // the old country.
                            fragment.clearAllEditStatus();
                            fragment.clearAllRecord();
                            BusinessTrackInterface.getInstance().onClickEvent(fragment.getPageInfo(), "EditAdd_Country",
                                    new TrackMap()
                                            .addMap("address_scene", fragment.mTradeScene)
                                            .addMap("has_address", fragment.mHasAddress)
                                            .addMap("pageIdentity", fragment.pageIdentity)
                                            .addMap("order_id", fragment.mOrderId)
                                            .addMap("sub_scene", fragment.mSubScene)
                                            .addMap("chooseCountry", fragment.mCountryCode)
                                            .addMapAll(fragment.getCommonTrackingInfo(item != null ? item.code : "")));
                        }
                    }).build();
        }

        if (mShippingAddressInfo == null) {
            mShippingAddressInfo = new ShippingAddressInfo();
        }
        // Preselects the model's current country. The model was created just above if it was
        // missing, so this read cannot hit null.
        mICountryChooser.setSelectedCountry(mShippingAddressInfo.getMyCountryCode()).setSelectPage(CountryChooserBuilder.Type.COUNTRY).show(getFragmentManager());
    }

    /**
     * True at start and after every country pick, so chooseStateCity rebuilds its chooser; set
     * false after a state or city pick, so the same chooser is reused until the country changes.
     */
    private boolean isManuallyUpdateState = true;

    /**
     * Opens the state and city picker on the page given by lastSelectType. The chooser is built
     * when it is missing or the country changed, and it captures mCountryCode and
     * isCloseMultiLangInputCountry at build time. A pick applies state, then city, refreshes the
     * zip suggestions and validation, and may clear the zip.
     */
    private void chooseStateCity(StateChooserBuilder.Type lastSelectType) {
        if (isManuallyUpdateState || mIStateCityChooser == null) {
            NewSecondSecondShippingAddressFragment fragment = this;
            mIStateCityChooser = StateChooserInterface.getInstance().getStateChooserBuilder(getActivity(), "shippingAddress")
                    .setAddressPageId(pageIdentity)
                    .setShowLBSLocation(true)
                    .setDisplayDeepth(StateChooserBuilder.Type.CITY)
                    .setSelectedCountry(mCountryCode)
                    .setCloseMultiLangInputCountry(isCloseMultiLangInputCountry)
                    .setOnItemSelectedListener(items -> {
                        if (fragment.isActivityAvaiable() && items != null) {
                            StateChooserItem state = null;
                            StateChooserItem city = null;
                            int length = items.length;
                            // items[0] is the state and items[1] the city. A one-item pick leaves
                            // city null, and any extra items are ignored.
                            for (int i = 0; i < length; i++) {
                                if (i == 0) {
                                    state = items[0];
                                } else if (i == 1) {
                                    city = items[1];
                                }
                            }
                            if (state != null) {
                                // While this flag is raised, the state watcher ignores the
                                // programmatic setText, so the local name and notOpenStateVerify
                                // set here survive; checkState then passes on the code alone.
                                fragment.isStateSelectUpdating = true;
                                fragment.notOpenStateVerify = true;
                                fragment.setSelectedStateField(state.code, state.name, state.localLangName);
                                fragment.checkState(false, false);
                                fragment.isStateSelectUpdating = false;

                            } else {
                                // An empty state pick clears the field through setStateField,
                                // which asks the presenter for provinces again when a country is
                                // set.
                                fragment.setStateField("", "");
                            }
                            if (city != null) {
                                fragment.isCitySelectUpdating = true;
                                fragment.notOpenCityVerify = true;
                                fragment.setSelectedCityField(city.code, city.name.trim(), city.localLangName, false);
                                fragment.checkCity(false, false);
                                // The post code passed is empty, so suggestions are fetched
                                // whenever the city code is non-empty.
                                fragment.queryZipCodeSuggestion(city.code, "");
                                fragment.isCitySelectUpdating = false;
                            } else {
                                // isLoadData is true only when the picker was opened on its city
                                // page; setSelectedCityField passes it on to the presenter's
                                // getCityList.
                                fragment.setSelectedCityField("", "", "", lastSelectType == StateChooserBuilder.Type.CITY);
                                fragment.clearZipCodeSuggestion();
                            }
                            fragment.isAddressAssociateEnter = false;
                            fragment.checkZipCode(true, false);
                            fragment.isManuallyUpdateState = false;
                            if (state != null) {
                                BusinessTrackInterface.getInstance().onClickEvent(fragment.getPageInfo(), "EditAdd_State",
                                        new TrackMap()
                                                .addMap("address_scene", fragment.mTradeScene)
                                                .addMap("has_address", fragment.mHasAddress)
                                                .addMap("pageIdentity", fragment.pageIdentity)
                                                .addMap("order_id", fragment.mOrderId)
                                                .addMap("sub_scene", fragment.mSubScene)
                                                .addMap("chooseCountry", fragment.mCountryCode)
                                                .addMapAll(fragment.getCommonTrackingInfo(state.name)));
                            }
                            if (city != null) {
                                BusinessTrackInterface.getInstance().onClickEvent(fragment.getPageInfo(), "EditAdd_City",
                                        new TrackMap()
                                                .addMap("address_scene", fragment.mTradeScene)
                                                .addMap("has_address", fragment.mHasAddress)
                                                .addMap("pageIdentity", fragment.pageIdentity)
                                                .addMap("order_id", fragment.mOrderId)
                                                .addMap("sub_scene", fragment.mSubScene)
                                                .addMap("chooseCountry", fragment.mCountryCode)
                                                .addMapAll(fragment.getCommonTrackingInfo(city.name)));
                            }

                            // && binds tighter than ||, so the zip is cleared when state and city
                            // are each absent or carry a code that is neither empty nor "0", and
                            // also any of these holds: the zip differs from the last associated
                            // zip while isAddressAssociateEnter is set, the page is AddressForm,
                            // or the country does not require a post code. For example, on
                            // AddressForm with state code "12" and city code "34" the zip is
                            // cleared, while a city code of "0" keeps it.
                            if ((state == null || !TextUtils.isEmpty(state.code) && !"0".equals(state.code))
                                    && (city == null || !TextUtils.isEmpty(city.code) && !"0".equals(city.code))
                                    && (!fragment.zipCodeEt.getText().toString().equals(fragment.mLastAssociateZipCode) && fragment.isAddressAssociateEnter
                                    || "AddressForm".equals(fragment.getPageInfo().getPageName())
                                    || !LocalDataUtils.isPostCodeRequiredCountry(fragment.mShippingAddressInfo.getMyCountryCode()))) {
                                fragment.zipCodeEt.setText("");
                            }
                        }
                    }).build();

        }
        if (mShippingAddressInfo == null) {
            mShippingAddressInfo = new ShippingAddressInfo();
        }
        // Preselects the model's state and city codes, so reopening the picker starts from the
        // current choice.
        mIStateCityChooser.setSelectedState(mShippingAddressInfo.getMyStateCode())
                .setSelectedCity(mShippingAddressInfo.getMyCityCode())
                .setSelectPage(lastSelectType).show(getFragmentManager());
    }

    /**
     * Resets every field except country to its neutral look and shows the zip front hint again.
     * mFormTrackMap and mErrorCodeMap keep whatever they held.
     */
    private void clearAllEditStatus() {
        if (getActivity() == null) {
            return;
        }
        mobileTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mMobileErrorTip.setVisibility(View.GONE);
        contactNameTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mContractNameErrorTip.setVisibility(View.GONE);
        mAddressTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mAddressErrorTip.setVisibility(View.GONE);
        mAddressTwoTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mAddressTwoErrorTip.setVisibility(View.GONE);
        stateTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mStateErrorTip.setVisibility(View.GONE);
        cityTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mCityErrorTip.setVisibility(View.GONE);
        mZipFrontHintTip.setVisibility(View.VISIBLE);
        zipCodeTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
        mZipCodeErrorTip.setVisibility(View.GONE);
    }

    /**
     * Clears the association and chooser flags, so the next address-1 edit triggers a search again
     * and the state and city text validators run again.
     */
    private void clearAllRecord() {
        isAddressAssociateEnter = false;
        notUserInput = false;
        notOpenCityVerify = false;
        notOpenStateVerify = false;
    }

    /**
     * The suggestion list is a static field on LocalDataUtils, shared beyond this instance, and
     * onDestroy clears it too. Focus is restored because queryZipCodeSuggestion makes the zip
     * field unfocusable while suggestions exist, so that a tap reaches onClick and opens the
     * suggestion popup.
     */
    private void clearZipCodeSuggestion() {
        LocalDataUtils.zipCodeSuggestionList.clear();
        if (!zipCodeEt.isFocusable()) {
            zipCodeEt.setFocusable(true);
            zipCodeEt.setFocusableInTouchMode(true);
        }
    }

    /**
     * Gives a chip the gray background and color_value_3 after ColorHelper adjusts that colour.
     * The bold typeface set by selectTag is not reset here.
     */
    private void deSelectTag(TextView tagView) {
        if (tagView != null) {
            tagView.setBackgroundResource(R.drawable.new_bg_textview_gray_trans_with_corner);
            @ColorInt int tagTextColor = ContextCompat.getColor(getContext(), R.color.color_value_3);
            tagTextColor = ColorHelper.adjustColor(tagTextColor);
            tagView.setTextColor(tagTextColor);
        }
    }

    /**
     * Builds the tracking snapshot with isAssociateChanged "false".
     */
    private Map<String, String> getCommonTrackingInfo(@Nullable String content) {
        return getCommonTrackingInfo(content, false);
    }

    /**
     * Binds every view and wires the shared click, focus and touch handlers; this must run before
     * bindDefaultInfo, which writes into these views. Each EditText gets a track tag that names
     * its blur event in onFocusChange, plus the DONE IME action.
     */
    private void initBodyControl(View rootView) {
        mScrollView = rootView.findViewById(R.id.id_shipping_address_scrollview);
        mScrollLayout = rootView.findViewById(R.id.shipping_address_scroll_content);
        mCountryMustInput = rootView.findViewById(R.id.country_must_input_tv);
        mContactNameMustInput = rootView.findViewById(R.id.contact_name_must_input_tv);
        mPhoneNumberMustInput = rootView.findViewById(R.id.phone_number_must_input_tv);
        mAddressOneMustInput = rootView.findViewById(R.id.address_one_must_input_tv);
        mAddressTwoMustInput = rootView.findViewById(R.id.address_two_must_input_tv);
        mStateMustInput = rootView.findViewById(R.id.state_must_input_tv);
        mCityMustInput = rootView.findViewById(R.id.city_must_input_tv);
        mZipCodeMustInput = rootView.findViewById(R.id.zipcode_must_input_tv);
        mCountryTitleName = rootView.findViewById(R.id.country_title_tv);
        mContactTitleName = rootView.findViewById(R.id.shipping_address_contact_name_desc_tv);
        mMobileTitleName = rootView.findViewById(R.id.shipping_address_mobile_desc_tv);
        mAddressOneTitleName = rootView.findViewById(R.id.shipping_address_address_desc_tv);
        mAddressTwoTitleLL = rootView.findViewById(R.id.shipping_address_address_two_title_ll);
        mAddressTwoTitleName = rootView.findViewById(R.id.shipping_address_address_two_desc_tv);
        contactNameTil = rootView.findViewById(R.id.activity_add_shipping_address_contact_name_til);
        contactNameEt = rootView.findViewById(R.id.activity_add_shipping_address_contact_name_et);
        contactNameEt.setOnClickListener(this);
        mAddressErrorTip = rootView.findViewById(R.id.activity_add_shipping_address_error);
        mAddressTwoErrorTip = rootView.findViewById(R.id.activity_add_shipping_address_two_error);
        zipCodeTil = rootView.findViewById(R.id.activity_add_shipping_address_zip_code_til);
        mZipCodeErrorTip = rootView.findViewById(R.id.activity_add_shipping_zip_code_error);
        mZipFrontHintTip = rootView.findViewById(R.id.activity_shipping_zip_code_front_hint);
        mCountryFrontHintTip = rootView.findViewById(R.id.activity_shipping_country_front_hint);
        mContractNameErrorTip = rootView.findViewById(R.id.activity_add_shipping_contact_name_error);
        mobileTil = rootView.findViewById(R.id.activity_add_shipping_address_mobile_til);
        mMobileErrorTip = rootView.findViewById(R.id.activity_add_shipping_mobile_error);
        mAddressTil = rootView.findViewById(R.id.activity_add_shipping_address_address_til);
        address1 = rootView.findViewById(R.id.activity_add_shipping_address_street_addr_et);
        address1.setOnClickListener(this);
        mAddressTwoTil = rootView.findViewById(R.id.activity_add_shipping_address_address_two_til);
        address2Et = rootView.findViewById(R.id.activity_add_shipping_address_two_et);
        address2Et.setOnClickListener(this);
        cityDescTv = rootView.findViewById(R.id.shipping_address_city_desc_tv);
        cityTil = rootView.findViewById(R.id.activity_add_shipping_address_city_til);
        mCityErrorTip = rootView.findViewById(R.id.activity_add_shipping_address_city_region_error);
        cityEt = rootView.findViewById(R.id.activity_add_shipping_address_city_et);
        cityEt.setOnClickListener(this);
        stateTil = rootView.findViewById(R.id.activity_add_shipping_address_state_til);
        mStateArrow = rootView.findViewById(R.id.activity_add_shipping_address_state_region_selected_iv);
        mStateArrow.setOnClickListener(this);
        mCityArrow = rootView.findViewById(R.id.activity_add_shipping_address_city_region_selected_iv);
        mCityArrow.setOnClickListener(this);
        stateDescTv = rootView.findViewById(R.id.shipping_address_state_desc_tv);
        stateEt = rootView.findViewById(R.id.activity_add_shipping_address_state_et);
        stateEt.setOnClickListener(this);
        zipCodeDescTv = rootView.findViewById(R.id.shipping_address_zip_code_desc_tv);
        zipCodeEt = rootView.findViewById(R.id.activity_add_shipping_address_zip_code_et);
        zipCodeEt.setOnClickListener(this);
        mobileEt = rootView.findViewById(R.id.activity_add_shipping_address_mobile_et);
        mobileEt.setOnClickListener(this);

        shippingAddressDraftLayout = rootView.findViewById(R.id.id_shipping_address_draft_layout);
        ImageView draftDiscard = rootView.findViewById(R.id.id_shipping_address_draft_discard);
        draftDiscard.setOnClickListener(this);
        shippingAddressDraftLayout.setVisibility(View.GONE);
        TextView draftMessage = rootView.findViewById(R.id.id_shipping_address_draft_message);
        final String notice_before = getString(R.string.shipping_address_draft_notice) + " ";
        final String notice_link = getString(R.string.shipping_address_draft_apply_link);
        // Only the link text is clickable. For a notice of 12 characters including the trailing
        // space and a link of 5, the span covers offsets 12 to 17, and a tap calls onClick with
        // the message view so its id takes the draft-apply branch.
        Spannable spanNotice = new SpannableString(notice_before + notice_link);
        spanNotice.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                NewSecondSecondShippingAddressFragment.this.onClick(draftMessage);
            }
        }, notice_before.length(), notice_before.length() + notice_link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        draftMessage.setMovementMethod(LinkMovementMethod.getInstance());
        draftMessage.setText(spanNotice);
        countryFlagIv = rootView.findViewById(R.id.activity_add_shipping_address_country_region_selected_country_flag_iv);
        mCountryErrorTip = rootView.findViewById(R.id.activity_add_shipping_address_country_region_error);
        mCountryErrorTipLL = rootView.findViewById(R.id.activity_add_shipping_address_country_region_error_ll);
        mStateErrorTip = rootView.findViewById(R.id.activity_add_shipping_address_state_region_error);
        countrySelectedTv = rootView.findViewById(R.id.activity_add_shipping_address_country_region_selected_tv);
        mShippingAddressTagGroup = rootView.findViewById(R.id.id_shipping_address_group);

        mDefaultCheckBox = rootView.findViewById(R.id.id_shipping_address_default_checkbox);
        mDefaultCheckBox.setOnClickListener(this);
        // The checkbox starts from forceDefault; bindDefaultInfo later replaces the value when a
        // stored address exists.
        mDefaultCheckBox.setChecked(mForceDefault);
        contactNameEt.setTag(R.id.shipping_address_track_tag, "ContractName");
        contactNameEt.setOnFocusChangeListener(this);
        contactNameEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mobileEt.setTag(R.id.shipping_address_track_tag, "Mobile");
        mobileEt.setOnFocusChangeListener(this);
        mobileEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        address1.setTag(R.id.shipping_address_track_tag, "Address1");
        address1.setOnFocusChangeListener(this);
        address1.setImeOptions(EditorInfo.IME_ACTION_DONE);
        address2Et.setTag(R.id.shipping_address_track_tag, "Address2");
        address2Et.setOnFocusChangeListener(this);
        address2Et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        stateEt.setTag(R.id.shipping_address_track_tag, "State");
        stateEt.setOnFocusChangeListener(this);
        stateEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        cityEt.setTag(R.id.shipping_address_track_tag, "City");
        cityEt.setOnFocusChangeListener(this);
        cityEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        zipCodeEt.setTag(R.id.shipping_address_track_tag, "Zipcode");
        zipCodeEt.setOnFocusChangeListener(this);
        zipCodeEt.setImeOptions(EditorInfo.IME_ACTION_DONE);

        stateEt.setOnClickListener(this);
        stateEt.setOnFocusChangeListener(this);
        cityEt.setOnClickListener(this);
        cityEt.setOnFocusChangeListener(this);

        mCountryRegionRl = rootView.findViewById(R.id.activity_add_shipping_address_country_region_view);
        mCountryRegionRl.setOnClickListener(this);
        // Both containers get global layout listeners that receive this fragment; the popups are
        // used only while these fields are laid out.
        mAddressTil.getViewTreeObserver().addOnGlobalLayoutListener(new AddressSearchLayoutListener(this));
        zipCodeTil.getViewTreeObserver().addOnGlobalLayoutListener(new ZipCodeLayoutListener(this));
        mShippingAddressCountryLL = rootView.findViewById(R.id.shipping_address_country_ll);
        mShippingAddressContactNameLL = rootView.findViewById(R.id.shipping_address_contact_name_ll);
        mShippingAddressMobileLL = rootView.findViewById(R.id.shipping_address_mobile_ll);
        mShippingAddressAddressOneLL = rootView.findViewById(R.id.shipping_address_address_one_ll);
        mShippingAddressAddressTwoLL = rootView.findViewById(R.id.shipping_address_address_two_ll);
        mShippingAddressStateLL = rootView.findViewById(R.id.shipping_address_state_ll);
        mShippingAddressCityLL = rootView.findViewById(R.id.shipping_address_city_ll);
        mShippingAddressZipCodeLL = rootView.findViewById(R.id.shipping_address_zipcode_ll);
        mStepProgress = rootView.findViewById(R.id.step_progress);
        // The step progress bar appears only when order params are already known as the view is
        // built, either from the intent URI read in onCreate or from setOrderParams.
        if (mOrderParams != null) {
            mStepProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seeds the ordered key list and marks each seeded field as error-free with "". STREET_TWO is
     * not seeded here.
     */
    private void initData() {
        mAddressList.add(NAME);
        mAddressList.add(MOBILE);
        mAddressList.add(STREET);
        mAddressList.add(COUNTRY);
        mAddressList.add(STATE);
        mAddressList.add(CITY);
        mAddressList.add(ZIP);

        mErrorCodeMap.put(NAME, "");
        mErrorCodeMap.put(MOBILE, "");
        mErrorCodeMap.put(STREET, "");
        mErrorCodeMap.put(COUNTRY, "");
        mErrorCodeMap.put(STATE, "");
        mErrorCodeMap.put(CITY, "");
        mErrorCodeMap.put(ZIP, "");
    }

    /**
     * Rebuilds the tag chips from the cache after the async load, checking first that the activity
     * is still available. The chip whose code equals the model's tag code starts selected, and
     * each chip's click toggles it. The changed flag is cleared at the end, because building the
     * chips goes through setTagField, which raises it.
     */
    private void initialTagField() {
        if (isActivityAvaiable()) {
            String applyTagCode = mShippingAddressInfo != null ? mShippingAddressInfo.getMyTagCode() : "";
            List<AddressTag> addressTagList = ShippingAddressTagListCache.getInstance().getTags();
            if (addressTagList != null) {
                mShippingAddressTagGroup.removeAllViews();

                NewSecondSecondShippingAddressFragment fragment = this;
                for (AddressTag tag : addressTagList) {
                    TextView tagView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.new_item_shipping_address_tag, mShippingAddressTagGroup, false);
                    tagView.setTag(tag);
                    tagView.setText(tag.name);
                    // Initial selection by code: when applyTagCode is "" or null, only a tag whose
                    // code matches it the same way is selected.
                    setTagField(tagView, tag, TextUtils.equals(applyTagCode, tag.code));
                    tagView.setOnClickListener(v -> {
                        fragment.addEffectiveClickTrack("Tag");
                        BusinessTrackInterface.getInstance().onClickEvent(fragment.getPageInfo(), "EditAdd_Tag",
                                new TrackMap()
                                        .addMap("pageIdentity", fragment.pageIdentity)
                                        .addMap("address_scene", fragment.mTradeScene)
                                        .addMap("has_address", fragment.mHasAddress)
                                        .addMap("order_id", fragment.mOrderId)
                                        .addMap("sub_scene", fragment.mSubScene)
                                        .addMap("chooseCountry", fragment.mCountryCode)
                                        .addMapAll(fragment.getCommonTrackingInfo(tag.name)));
                        AddressTag jsonTag = (AddressTag) v.getTag();
                        // canSelected is true unless the tapped chip is the selected one, so a tap
                        // selects a new chip or deselects the current one.
                        fragment.setTagField((TextView) v, jsonTag, v != fragment.mSelectedTagView);
                    });
                    mShippingAddressTagGroup.addView(tagView);
                }
                mShippingAddressInfoChanged = false;
            }
        }
    }

    /**
     * Packs the five values into arguments; onCreate reads them back under the same keys.
     */
    public static NewSecondSecondShippingAddressFragment newInstance(String scene, String pageIdentity, String countryCode, String countryName, String phoneCode) {
        Bundle arguments = new Bundle();
        arguments.putString("scene", scene);
        arguments.putString("pageIdentity", pageIdentity);
        arguments.putString("countryCode", countryCode);
        arguments.putString("countryName", countryName);
        arguments.putString("phoneCode", phoneCode);
        NewSecondSecondShippingAddressFragment fragment = new NewSecondSecondShippingAddressFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Clears old suggestions, then fetches new ones for the city unless the city code is empty or
     * postCode is non-empty and accepted by the validator. For example, ("C1", "") queries, ("C1",
     * "12345") with an accepted zip does not, and ("", anything) never does. On a non-empty result
     * the static list is refilled, the zip field turns unfocusable so a tap opens the popup
     * through onClick, and the view scrolls to it; any error clears the list.
     */
    private void queryZipCodeSuggestion(final String cityCode, final String postCode) {
        clearZipCodeSuggestion();
        boolean validPostCode = !TextUtils.isEmpty(postCode) && LocalDataUtils.validatePostCode(postCode);
        if (!(TextUtils.isEmpty(cityCode) || validPostCode)) {
            TaskFactory.forJob(() -> AddressTagService.getInstance().queryZipCodeSuggestions(cityCode, pageIdentity))
            .onSuccess((result) -> {
                if (result != null && !result.isEmpty()) {
                    // Cleared again because another query may have filled the list while this one
                    // was running.
                    clearZipCodeSuggestion();
                    LocalDataUtils.zipCodeSuggestionList.addAll(result);
                    zipCodeEt.setFocusable(false);
                    scrollToZipCode();
                }
            })
            .onError((e) -> clearZipCodeSuggestion())
            .execute(ExecutorRegistry.getNetworkQueue());
        }
    }

    /**
     * Applies a country's form: it sets the country's field configuration, reorders the field
     * blocks and writes the country into the model, the flag and the label. Only when countryName
     * is non-empty does it also refresh the country error state, required markers, labels, hints
     * and key listeners. With an empty name those keep the previous country's values.
     */
    private void resetAllFieldStatus(String countryCode, String countryName, String localLanguageCountryName) {
        if (getActivity() != null) {
            LocalDataUtils.applyCountryForms(this, countryCode);
            sortItemLayoutOrder(countryCode);

            mShippingAddressInfo.setMyCountryCode(countryCode);
            mShippingAddressInfo.setMyCountryName(countryName);
            mShippingAddressInfo.setMyCountryLocalLangName(localLanguageCountryName);

            countryFlagIv.load(CountryFlagUtils.getFlagUrl(countryCode));
            countryFlagIv.setVisibility(View.VISIBLE);
            // Shows the local-language country name when one is given, else the English name; the
            // model stores both.
            countrySelectedTv.setText(TextUtils.isEmpty(localLanguageCountryName) ? countryName : localLanguageCountryName);
            countrySelectedTv.setTextColor(getResources().getColor(R.color.accio_on_primary));
            if (!TextUtils.isEmpty(countryName)) {
                if (!LocalDataUtils.validateCountry(countryCode)) {
                    mCountryRegionRl.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
                    mCountryErrorTip.setText(LinkUtils.replaceUrlSpans(getActivity(), Html.fromHtml(LocalDataUtils.getCountryErrorText(this))));
                    mCountryErrorTip.setMovementMethod(LinkMovementMethod.getInstance());
                    mCountryErrorTipLL.setVisibility(View.VISIBLE);
                } else {
                    mCountryRegionRl.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
                    mCountryErrorTipLL.setVisibility(View.GONE);
                }
                mCountryMustInput.setVisibility(LocalDataUtils.isCountryRequired() ? View.VISIBLE : View.GONE);
                mContactNameMustInput.setVisibility(LocalDataUtils.isNameRequired() ? View.VISIBLE : View.GONE);
                mPhoneNumberMustInput.setVisibility(LocalDataUtils.isMobileRequired() ? View.VISIBLE : View.GONE);
                mAddressOneMustInput.setVisibility(LocalDataUtils.isAddress1Required() ? View.VISIBLE : View.GONE);
                mAddressTwoMustInput.setVisibility(LocalDataUtils.isAddress2Required() ? View.VISIBLE : View.GONE);
                mStateMustInput.setVisibility(LocalDataUtils.isProvinceRequired() ? View.VISIBLE : View.GONE);
                mCityMustInput.setVisibility(LocalDataUtils.isCityRequired() ? View.VISIBLE : View.GONE);
                mZipCodeMustInput.setVisibility(LocalDataUtils.isPostCodeRequired() ? View.VISIBLE : View.GONE);
                mCountryTitleName.setText(LocalDataUtils.getCountryLabel(this));
                mContactTitleName.setText(LocalDataUtils.getNameLabel(this));
                mMobileTitleName.setText(LocalDataUtils.getMobileLabel(this));
                mAddressOneTitleName.setText(LocalDataUtils.getAddress1Label(this));
                // The address-2 title row is shown only when the country has an address-2 label.
                if (!TextUtils.isEmpty(LocalDataUtils.getAddress2Label())) {
                    mAddressTwoTitleLL.setVisibility(View.VISIBLE);
                    mAddressTwoTitleName.setText(LocalDataUtils.getAddress2Label());
                } else {
                    mAddressTwoTitleLL.setVisibility(View.GONE);
                    mAddressTwoTitleName.setText("");
                }
                stateDescTv.setText(LocalDataUtils.getProvinceLabel(this));
                cityDescTv.setText(LocalDataUtils.getCityLabel(this));
                zipCodeDescTv.setText(LocalDataUtils.getPostCodeLabel(this));
                countrySelectedTv.setHint(LocalDataUtils.getCountryPlaceholder(this));
                contactNameEt.setHint(LocalDataUtils.getNamePlaceholder(this));
                mobileEt.setHint(LocalDataUtils.getMobilePlaceholder(this));
                address1.setHint(LocalDataUtils.getAddress1Placeholder(this));
                address2Et.setHint(LocalDataUtils.getAddress2Placeholder(this));
                zipCodeEt.setHint(LocalDataUtils.getPostCodePlaceholder(this));
                stateEt.setHint(LocalDataUtils.getProvincePlaceholder(this));
                cityEt.setHint(LocalDataUtils.getCityPlaceholder(this));
                mZipFrontHintTip.setText(LocalDataUtils.getPostCodeHint(this));
                if (!TextUtils.isEmpty(LocalDataUtils.getCountryHint(this))) {
                    mCountryFrontHintTip.setVisibility(View.VISIBLE);
                    mCountryFrontHintTip.setText(LocalDataUtils.getCountryHint(this));
                } else {
                    mCountryFrontHintTip.setVisibility(View.GONE);
                    mCountryFrontHintTip.setText("");
                }
                // For these countries every field accepts only the characters in
                // aliuser_str_account_id_digits. The flag is also handed to the state chooser the
                // next time it is built.
                if (LocalDataUtils.isMultiLangDisabled(countryCode)) {
                    isCloseMultiLangInputCountry = true;
                    contactNameEt.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.aliuser_str_account_id_digits)));
                    mobileEt.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.aliuser_str_account_id_digits)));
                    address1.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.aliuser_str_account_id_digits)));
                    address2Et.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.aliuser_str_account_id_digits)));
                    zipCodeEt.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.aliuser_str_account_id_digits)));
                    stateEt.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.aliuser_str_account_id_digits)));
                    cityEt.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.aliuser_str_account_id_digits)));
                } else {
                    isCloseMultiLangInputCountry = false;
                    // setKeyListener also sets the TextView input type from the listener, so the
                    // types are set again afterwards to restore person-name, number and
                    // postal-address keyboards.
                    contactNameEt.setKeyListener(TextKeyListener.getInstance());
                    mobileEt.setKeyListener(TextKeyListener.getInstance());
                    address1.setKeyListener(TextKeyListener.getInstance());
                    address2Et.setKeyListener(TextKeyListener.getInstance());
                    zipCodeEt.setKeyListener(TextKeyListener.getInstance());
                    stateEt.setKeyListener(TextKeyListener.getInstance());
                    cityEt.setKeyListener(TextKeyListener.getInstance());
                    contactNameEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    mobileEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    address1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                    address2Et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                    zipCodeEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                    stateEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                    cityEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                }
            }
        }
    }

    /**
     * Runs after layout via post so that sizes are measured. The target is the zip field's window
     * y plus its height, minus 0.6 of the scroll view height. For example, y 1500, height 100 and
     * scroll height 1000 give 1000. It scrolls only when the current scrollY is below the target,
     * so it never scrolls up.
     */
    private void scrollToZipCode() {
        mScrollView.post(() -> {
            int scroolViewHeight = mScrollView.getMeasuredHeight();
            int[] zipCodeEtLocationOnScreen = new int[2];
            zipCodeEt.getLocationInWindow(zipCodeEtLocationOnScreen);
            int zipCodeEt2SrcollViewBottom = (int) (zipCodeEtLocationOnScreen[1] + zipCodeEt.getMeasuredHeight() - scroolViewHeight * 0.6);
            if (mScrollView.getScrollY() < zipCodeEt2SrcollViewBottom) {
                mScrollView.smoothScrollTo(0, zipCodeEt2SrcollViewBottom);
            }
        });
    }

    /**
     * Gives a chip the orange background and bold sans-serif; the text colour is left as it is.
     */
    private void selectTag(TextView tagView) {
        if (tagView != null) {
            tagView.setBackgroundResource(R.drawable.bg_textview_orange_trans_with_corner);
            tagView.setTypeface(FontCompat.getTextViewTypeface(Typeface.SANS_SERIF), Typeface.BOLD);
        }
    }


    /**
     * Older city setter: unlike setSelectedCityField it never asks the presenter for a city list,
     * shows cityName itself and leaves the local name untouched. With a state code set and an
     * incomplete city, the field keeps its current mode.
     */
    private void setCityField(String cityCode, String cityName, boolean isLoadData) {
        if (mShippingAddressInfo == null || getActivity() == null) {
            return;
        }

        mShippingAddressInfoChanged = true;

        if (TextUtils.isEmpty(mShippingAddressInfo.getMyStateCode())) {
            mCityCanEdit = true;
            changeEditTextState(cityEt, true);
        } else if (!TextUtils.isEmpty(cityCode) && !TextUtils.isEmpty(cityName)) {
            mCityCanEdit = false;
            changeEditTextState(cityEt, false);
        }

        if (TextUtils.isEmpty(cityCode)) {
            mShippingAddressInfo.setMyCityCode("");
        } else {
            mShippingAddressInfo.setMyCityCode(cityCode);
            cityTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mCityErrorTip.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(cityName)) {
            mShippingAddressInfo.setMyCityName("");
            cityEt.setText("");
        } else {
            mShippingAddressInfo.setMyCityName(cityName);
            cityEt.setText(cityName);
            cityTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mCityErrorTip.setVisibility(View.GONE);
        }
    }

    /**
     * Sets or clears the country. An empty code applies the blank form, clears the model's code
     * and name, and shows the select hint without a flag. With isLoadData the country's form data
     * is fetched first and resetAllFieldStatus runs on success. Without it the reset runs at once
     * on the current form data. The changed flag is raised in all cases.
     */
    private void setCountryField(String countryCode, String countryName, String localLanguageCountryName, boolean isLoadData) {
        if (mShippingAddressInfo == null) {
            return;
        }

        mShippingAddressInfoChanged = true;

        if (TextUtils.isEmpty(countryCode)) {
            LocalDataUtils.applyCountryForms(this, "");
            mShippingAddressInfo.setMyCountryCode("");
            mShippingAddressInfo.setMyCountryName("");
            countrySelectedTv.setText(R.string.address_select_hint);
            countryFlagIv.setVisibility(View.GONE);
        } else {
            if (isLoadData) {
                NewSecondSecondShippingAddressFragment fragment = this;
                LocalDataUtils.loadLocalData(new LocalDataUtils.OnRequestLocalDataSuccess() {
                    @Override
                    public void onRequestFail() {
                        // The fetch can finish after the fragment is detached, so each callback
                        // checks the activity first. On failure the country is shown as neutral,
                        // and the submit button of AddShippingAddressActivity is enabled so the
                        // user is not blocked.
                        if (fragment.getActivity() != null) {
                            fragment.mCountryRegionRl.setBackground(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.selector_edit_text));
                            fragment.mCountryErrorTipLL.setVisibility(View.GONE);

                            if (fragment.getActivity() instanceof AddShippingAddressActivity) {
                                ((AddShippingAddressActivity) fragment.getActivity()).setSubmitBtnEnable(true);
                            }
                        }
                    }

                    @Override
                    public void onRequestSuccess() {
                        if (fragment.getActivity() == null) {
                            return;
                        }
                        fragment.resetAllFieldStatus(countryCode, countryName, localLanguageCountryName);
                    }
                }, mTaScene, countryCode);
            } else {
                resetAllFieldStatus(countryCode, countryName, localLanguageCountryName);
            }
        }
    }

    /**
     * Shows the phone code as a text drawable on the left of the mobile field, with a width
     * measured with that field's paint and a 17dp gap. An empty code removes all compound
     * drawables. Only the model's phone code is changed; the typed number is left alone.
     */
    private void setMobileCountryCode(String mobileCountryCode) {
        if (mShippingAddressInfo == null) return;
        Paint p = mobileEt.getPaint();
        if (TextUtils.isEmpty(mobileCountryCode)) {
            mobileEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mShippingAddressInfo.setMyCountryPhoneCode("");
        } else {
            mShippingAddressInfo.setMyCountryPhoneCode(mobileCountryCode);
            mobileEt.setCompoundDrawablesWithIntrinsicBounds(TextDrawable.builder().beginConfig().textColor(getResources().getColor(R.color.accio_on_primary)).fontSize((int) getResources().getDimension(R.dimen.dimen_sp_size_13)).width((int) p.measureText(mobileCountryCode)).endConfig().buildRect(mobileCountryCode, getResources().getColor(R.color.accio_on_primary)), null, null, null);
            mobileEt.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.dimen_17dp));
        }
    }

    /**
     * Sets the city and picks the city field's mode. With no state code it is typable; with both
     * code and name it is locked to the picker; otherwise the presenter is asked for the state's
     * city list, and changeCityCanSelect decides. For example, ("C9", "Lyon", "里昂") stores "Lyon"
     * and shows the local name, while ("", "", "") clears both.
     */
    private void setSelectedCityField(String cityCode, String cityName, String localCityName, boolean isLoadData) {
        if (mShippingAddressInfo == null || getActivity() == null) {
            return;
        }

        mShippingAddressInfoChanged = true;

        if (TextUtils.isEmpty(mShippingAddressInfo.getMyStateCode())) {
            mCityCanEdit = true;
            changeEditTextState(cityEt, true);
        } else if (!TextUtils.isEmpty(cityCode) && !TextUtils.isEmpty(cityName)) {
            mCityCanEdit = false;
            changeEditTextState(cityEt, false);
        } else {
            mCountrySelectPresenter.getCityList(mShippingAddressInfo.getMyStateCode(), isLoadData);
        }

        if (TextUtils.isEmpty(cityCode)) {
            mShippingAddressInfo.setMyCityCode("");
        } else {
            mShippingAddressInfo.setMyCityCode(cityCode);
            cityTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mCityErrorTip.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(cityName)) {
            mShippingAddressInfo.setMyCityName("");
            cityEt.setText("");
        } else {
            mShippingAddressInfo.setMyCityName(cityName);
            cityEt.setText(!TextUtils.isEmpty(localCityName) ? localCityName : cityName);
            cityTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mCityErrorTip.setVisibility(View.GONE);
        }
        // The local name is overwritten even when empty, so a pick without a local name drops the
        // previous one. This runs after the watcher that setText triggers, so it wins over the
        // watcher's own reset.
        this.mShippingAddressInfo.setMyCityLocalLangName(localCityName);
    }

    /**
     * Chooser-side state setter. With no country the field is locked to the picker; any non-empty
     * name also locks it, even with an empty code; otherwise provinces are requested and
     * changeProvinceCanSelect decides. The field shows the local name when present, while the
     * model keeps the English name.
     */
    private void setSelectedStateField(String stateCode, String stateName, String localStateName) {
        if (mShippingAddressInfo == null || getActivity() == null) {
            return;
        }

        mShippingAddressInfoChanged = true;

        if (TextUtils.isEmpty(mShippingAddressInfo.getMyCountryCode())) {
            mStateCanEdit = false;
            changeStateEditTextState(stateEt, false);
        } else if (!TextUtils.isEmpty(stateName)) {
            mStateCanEdit = false;
            changeStateEditTextState(stateEt, false);
        } else {
            mCountrySelectPresenter.getProvinceList(mShippingAddressInfo.getMyCountryCode());
        }

        if (TextUtils.isEmpty(stateCode)) {
            mShippingAddressInfo.setMyStateCode("");
        } else {
            mShippingAddressInfo.setMyStateCode(stateCode);
            stateTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mStateErrorTip.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(stateName)) {
            mShippingAddressInfo.setMyStateName("");
            stateEt.setText("");
        } else {
            mShippingAddressInfo.setMyStateName(stateName);
            stateEt.setText(!TextUtils.isEmpty(localStateName) ? localStateName : stateName);
            stateTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mStateErrorTip.setVisibility(View.GONE);
        }

        this.mShippingAddressInfo.setMyStateLocalLangName(localStateName);
    }

    /**
     * Binding-side state setter: locking needs both code and name, the field shows stateName
     * itself, and the model's local state name is not touched.
     */
    private void setStateField(String stateCode, String stateName) {
        if (mShippingAddressInfo == null || getActivity() == null) {
            return;
        }

        mShippingAddressInfoChanged = true;

        if (TextUtils.isEmpty(mShippingAddressInfo.getMyCountryCode())) {
            mStateCanEdit = false;
            changeStateEditTextState(stateEt, false);
        } else if (!TextUtils.isEmpty(stateCode) && !TextUtils.isEmpty(stateName)) {
            mStateCanEdit = false;
            changeStateEditTextState(stateEt, false);
        } else {
            mCountrySelectPresenter.getProvinceList(mShippingAddressInfo.getMyCountryCode());
        }

        if (TextUtils.isEmpty(stateCode)) {
            mShippingAddressInfo.setMyStateCode("");
        } else {
            mShippingAddressInfo.setMyStateCode(stateCode);
            stateTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mStateErrorTip.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(stateName)) {
            mShippingAddressInfo.setMyStateName("");
            stateEt.setText("");
        } else {
            mShippingAddressInfo.setMyStateName(stateName);
            stateEt.setText(stateName);
            stateTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mStateErrorTip.setVisibility(View.GONE);
        }
    }

    /**
     * Selects or deselects a chip; with a null model it does nothing, not even the visual change.
     * Selecting removes the previous highlight, then records the tag name and code and marks Tag
     * "right" (a null tag only moves the highlight). Deselecting greys the chip, but clears the
     * model's tag and marks "blank" only if this chip was the selected one.
     */
    private void setTagField(TextView tagView, AddressTag addressTag, boolean canSelected) {
        if (mShippingAddressInfo != null) {
            mShippingAddressInfoChanged = true;

            if (canSelected) {
                deSelectTag(mSelectedTagView);
                selectTag(tagView);
                mSelectedTagView = tagView;
                if (addressTag != null) {
                    mShippingAddressInfo.setMyTagName(addressTag.name);
                    mShippingAddressInfo.setMyTagCode(addressTag.code);
                    mFormTrackMap.put("Tag", "right");
                }
            } else {
                deSelectTag(tagView);
                if (mSelectedTagView == tagView) {
                    mSelectedTagView = null;
                    mShippingAddressInfo.setMyTagName("");
                    mShippingAddressInfo.setMyTagCode("");
                    mFormTrackMap.put("Tag", "blank");
                }
            }
        }
    }

    /**
     * Attaches the watchers after bindDefaultInfo, so the first binding's setText calls do not
     * pass through them. The name, address and mobile watchers copy only non-empty text, so
     * clearing a field leaves its previous value in the model; validateFormAndFillData later
     * writes address 2 from the widget.
     */
    private void setTextChangedListener() {
        contactNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence host, int s, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable host) {
                if (!TextUtils.isEmpty(host)) {
                    mShippingAddressInfo.setMyContractName(host.toString());
                }
            }
        });

        address1.addTextChangedListener(mTextWatcherAddress);
        address2Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence host, int s, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable host) {
                if (!TextUtils.isEmpty(host)) {
                    mShippingAddressInfo.setMyAddress2(host.toString());
                }
            }
        });
        cityEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence host, int s, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable host) {
                // Skipped while a chooser pick is being applied. Other programmatic setText calls,
                // such as those from setSelectedCityField, still pass through. Any edit here
                // stores the displayed text as the city name, clears the local name and turns text
                // validation back on.
                if (isCitySelectUpdating) {
                    return;
                }
                mShippingAddressInfo.setMyCityName(!TextUtils.isEmpty(host) ? host.toString() : "");
                mShippingAddressInfo.setMyCityLocalLangName("");
                notOpenCityVerify = false;
            }
        });
        stateEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence host, int s, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable host) {
                // Same rule for the state field: edits not made by the chooser store the text,
                // clear the local state name and re-enable checkState's text validator.
                if (isStateSelectUpdating) {
                    return;
                }
                mShippingAddressInfo.setMyStateName(!TextUtils.isEmpty(host) ? host.toString() : "");
                mShippingAddressInfo.setMyStateLocalLangName("");
                notOpenStateVerify = false;
            }
        });
        zipCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence host, int s, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The text is always copied, so clearing the zip also clears it in
                // mShippingAddressInfo.
                if (editable != null) {
                    mShippingAddressInfo.setMyZipCode(editable.toString());
                }

                // The region search runs only while the zip field has focus and the zip popup
                // exists, so programmatic zip changes never start a search.
                if (getActivity() != null && zipCodePopupWindow != null && (getActivity().getCurrentFocus() == zipCodeEt)) {
                    // The popup is closed and emptied when the country disables post-code search,
                    // the zip is empty, or the validator rejects it, so only accepted zips reach
                    // the presenter.
                    if (LocalDataUtils.isPostCodeSearchDisabled(mCountryCode) || TextUtils.isEmpty(editable) || !LocalDataUtils.validatePostCode(editable.toString())) {
                        zipCodePopupWindow.dismiss();
                        mZipCodeSearchAdapter.setArrayList(new ArrayList<>());
                    } else {

                        if (mGoogleMapAddressPresenter != null) {
                            // The "data" entry stays in mFormTrackMap afterwards and is sent with
                            // later events that use this map.
                            mFormTrackMap.addMap("data", editable.toString());
                            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "ShipAddress_zipCode_search", mFormTrackMap);
                            LanguageSetModel appLanguageSettingModel = LanguageInterface.getInstance().getAppLanguageSetting();
                            mGoogleMapAddressPresenter.getRegionByPostCode(mCountryCode, editable.toString(), appLanguageSettingModel.getLocale().getLanguage(), pageIdentity);
                        }
                    }
                }
            }
        });
        mobileEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence host, int s, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable host) {
                if (!TextUtils.isEmpty(host)) {
                    mShippingAddressInfo.setMyMobileNumber(host.toString());
                }
            }
        });

    }

    /**
     * Used only with forced errors. clearFocus and requestFocus move focus to the first failing
     * field, and the scroll brings it 20 px below the top of the scroll view. For example, a field
     * at window y 900 in a scroll view at y 200 scrolls by 680. Any exception is swallowed, and
     * the focus change still stands.
     */
    private void showErrorView(boolean isForceShowErrorView, View errorView) {
        if (errorView != null && isForceShowErrorView) {
            errorView.clearFocus();
            errorView.requestFocus();
            try {
                int[] errorViewLocationOnScreen = new int[2];
                errorView.getLocationInWindow(errorViewLocationOnScreen);
                int[] scroollViewLocationOnScreen = new int[2];
                mScrollView.getLocationInWindow(scroollViewLocationOnScreen);
                int offset = errorViewLocationOnScreen[1] - scroollViewLocationOnScreen[1] - 20;
                mScrollView.scrollBy(0, offset);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Moves each field block to follow the country's field order, starting at child index 1, so
     * child 0 keeps its place. Unknown field names are skipped without using up an index. For
     * example, an order of city then country puts city at 1 and country at 2. Each block is
     * removed before it is added, because a View can have only one parent.
     */
    private void sortItemLayoutOrder(String countryCode) {
        int index = 1;
        for (Map.Entry<Integer, String> formField : LocalDataUtils.getFieldOrder(countryCode)) {
            if ("address.country".equals(formField.getValue())) {
                mScrollLayout.removeView(mShippingAddressCountryLL);
                mScrollLayout.addView(mShippingAddressCountryLL, index);
                index = index + 1;
            } else if ("contact.fullName".equals(formField.getValue())) {
                mScrollLayout.removeView(mShippingAddressContactNameLL);
                mScrollLayout.addView(mShippingAddressContactNameLL, index);
                index = index + 1;
            } else if ("contact.mobileNo".equals(formField.getValue())) {
                mScrollLayout.removeView(mShippingAddressMobileLL);
                mScrollLayout.addView(mShippingAddressMobileLL, index);
                index = index + 1;
            } else if ("address.address1".equals(formField.getValue())) {
                mScrollLayout.removeView(mShippingAddressAddressOneLL);
                mScrollLayout.addView(mShippingAddressAddressOneLL, index);
                index = index + 1;
            } else if ("address.address2".equals(formField.getValue())) {
                mScrollLayout.removeView(mShippingAddressAddressTwoLL);
                mScrollLayout.addView(mShippingAddressAddressTwoLL, index);
                index = index + 1;
            } else if ("address.province".equals(formField.getValue())) {
                mScrollLayout.removeView(mShippingAddressStateLL);
                mScrollLayout.addView(mShippingAddressStateLL, index);
                index = index + 1;
            } else if ("address.city".equals(formField.getValue())) {
                mScrollLayout.removeView(mShippingAddressCityLL);
                mScrollLayout.addView(mShippingAddressCityLL, index);
                index = index + 1;
            } else if ("address.postCode".equals(formField.getValue())) {
                mScrollLayout.removeView(mShippingAddressZipCodeLL);
                mScrollLayout.addView(mShippingAddressZipCodeLL, index);
                index = index + 1;
            }
        }

    }

    /**
     * Validates every field and copies address 2 and the default flag into the given object. A
     * null object returns false, and a detached fragment returns true without checking. Fields are
     * checked as country, name, mobile, address 1, address 2, state, city, zip; the first failure
     * in that order, zip excepted, gets focus and the scroll when errors are forced. Failures also
     * send submitAddress_verifyFail.
     */
    private boolean validateFormAndFillData(ShippingAddressInfo shippingAddressInfo,
                                            boolean isForceShowErrorView, boolean isBlur) {
        if (shippingAddressInfo == null) {
            return false;
        }

        if (getActivity() == null) {
            return true;
        }
        boolean isSuccess = true;
        View errorView = null;

        // Validation reads mShippingAddressInfo even when a different object is passed in; only
        // the writes at the end go to the parameter.
        String countryCode = mShippingAddressInfo.getMyCountryCode();

        if (!checkCountry()) {
            isSuccess = false;
            errorView = countrySelectedTv;
            if (isForceShowErrorView) {
                mErrorCodeMap.put(COUNTRY, COUNTRY_NULL_HINT);
            }
        }

        // isBlur is passed as mustInput. The callers shown pass false, so each check runs its full
        // validation and sends no blur event.
        if (!checkContractName(isBlur, false)) {
            isSuccess = false;
            if (errorView == null) {
                errorView = contactNameEt;
            }
            if (isForceShowErrorView) {
                mErrorCodeMap.put(NAME, NAME_ERROR_HINT);
            }
        }

        if (!checkMobileNumber(isBlur, false)) {
            isSuccess = false;
            if (errorView == null) {
                errorView = mobileEt;
            }
            if (isForceShowErrorView) {
                mErrorCodeMap.put(MOBILE, MOBILE_ERROR_HINT);
            }
        }

        if (!checkAddress1(isBlur, false)) {
            isSuccess = false;
            if (errorView == null) {
                errorView = address1;
            }
            if (isForceShowErrorView) {
                mErrorCodeMap.put(STREET, STREET_ERROR_HINT);
            }
        }

        if (!checkAddress2(isBlur, false)) {
            isSuccess = false;
            if (errorView == null) {
                errorView = address2Et;
            }
            if (isForceShowErrorView) {
                mErrorCodeMap.put(STREET_TWO, STREET_TWO_ERROR_HINT);
            }
        }

        if (!checkState(isBlur, false)) {
            isSuccess = false;
            if (errorView == null) {
                errorView = stateEt;
            }
            if (isForceShowErrorView) {
                mErrorCodeMap.put(STATE, STATE_ERROR_HINT);
            }
        }

        if (!checkCity(isBlur, false)) {
            isSuccess = false;
            if (errorView == null) {
                errorView = cityEt;
            }
            if (isForceShowErrorView) {
                mErrorCodeMap.put(CITY, CITY_ERROR_HINT);
            }
        }

        String zipCode = zipCodeEt.getText().toString();
        // Unlike checkZipCode there is no isFocus leniency here: a rejected zip shows its error
        // even when empty. As before, the validator's true means the zip is accepted.
        boolean zipCodeInvalid = LocalDataUtils.validatePostCode(zipCode);
        boolean isSuccessJustForTrack = !zipCodeInvalid;
        if (!zipCodeInvalid) {
            isSuccess = false;
            mZipFrontHintTip.setVisibility(View.GONE);
            zipCodeTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_error_text));
            mZipCodeErrorTip.setVisibility(View.VISIBLE);
            mZipCodeErrorTip.setText(LocalDataUtils.getPostCodeErrorText(this));

            if (isForceShowErrorView) {
                mErrorCodeMap.put(ZIP, ZIP_ERROR_HINT);
            }
            mFormTrackMap.put("Zipcode", TextUtils.isEmpty(zipCode) ? "blank" : "error");
        } else {
            mZipFrontHintTip.setVisibility(View.VISIBLE);
            zipCodeTil.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
            mZipCodeErrorTip.setVisibility(View.GONE);
            mErrorCodeMap.put(ZIP, "");
            mFormTrackMap.put("Zipcode", "right");

        }
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Zip_Code_Verify_Result",
                new TrackMap("isSuccess", Boolean.toString(isSuccessJustForTrack))
                        .addMap("country", countryCode)
                        .addMap("zipCode", zipCode)
                        .addMap("pageIdentity", pageIdentity)
                        .addMap("address_scene", mTradeScene)
                        .addMap("has_address", mHasAddress)
                        .addMap("order_id", mOrderId)
                        .addMap("sub_scene", mSubScene)
                        .addMap("chooseCountry", mCountryCode));

        // Overwrites whatever checkAddress2 recorded, so the submit events always report Address2
        // as only blank or right.
        mFormTrackMap.put("Address2", TextUtils.isEmpty(address2Et.getText().toString()) ? "blank" : "right");

        if (!isSuccess) {
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "submitAddress_verifyFail", mFormTrackMap);
            showErrorView(isForceShowErrorView, errorView);
        }
        // Written even when validation fails, so the draft saved in onDestroyView carries the
        // current address 2 and default flag.
        shippingAddressInfo.setMyAddress2(address2Et.getText().toString());
        shippingAddressInfo.setMyDefault(mDefaultCheckBox.isChecked());

        return isSuccess;
    }

    /**
     * Validates and fills the live model.
     */
    private boolean validateFormInfo(boolean isForceShowErrorView, boolean isBlur) {
        return validateFormAndFillData(mShippingAddressInfo, isForceShowErrorView, isBlur);
    }

    /**
     * Inclusive length check; null fails. For example, ("abc", 1, 3) passes and ("", 1, 3) fails.
     */
    private boolean validateLength(String name, int min, int max) {
        if (name == null) {
            return false;
        }
        int length = name.length();
        return length >= min && length <= max;
    }

    /**
     * Presenter callback once a state's cities are known. canSelect true means a list exists, so
     * the city field switches to the picker; false makes it typable, and it also takes focus when
     * isFirst is true.
     */
    @Override
    public void changeCityCanSelect(boolean canSelect, boolean isFirst) {
        if (!isActivityAvaiable()) {
            return;
        }
        mCityCanEdit = !canSelect;
        if (!canSelect && isFirst) {
            cityEt.requestFocus();
        }
        changeEditTextState(cityEt, mCityCanEdit);
    }

    /**
     * Presenter callback for the province list: state and city get the same mode, so both become
     * pickers or both become typable.
     */
    @Override
    public void changeProvinceCanSelect(boolean canSelect) {
        if (!isActivityAvaiable()) {
            return;
        }
        mStateCanEdit = !canSelect;
        mCityCanEdit = !canSelect;
        changeStateEditTextState(stateEt, mStateCanEdit);
        changeEditTextState(cityEt, mCityCanEdit);
    }

    /**
     * Clearing focus fires onFocusChange with hasFocus false for the field that held it, so that
     * field is validated and tracked as on a normal blur.
     */
    public void clearAllEditTextFocus() {
        contactNameEt.clearFocus();
        mobileEt.clearFocus();
        address1.clearFocus();
        address2Et.clearFocus();
        zipCodeEt.clearFocus();
        stateEt.clearFocus();
        cityEt.clearFocus();
    }

    /**
     * Set by onActivityResult to useOriginal or useCorrection from the address-correction screen,
     * and also passed to saveAndContinue there.
     */
    public String getCorrectionOperationType() {
        return correctionOperationType;
    }

    /**
     * Set just before a programmatic setText on address 1, so the address watcher skips one fuzzy
     * search; the watcher clears it on every pass.
     */
    private boolean notUserInput = false;

    /**
     * Tells whether state and city still hold the values last filled in by address or zip
     * association. It returns false once, right after the correction screen was closed without
     * submitting. Otherwise it is true only when both remembered names are non-empty and equal to
     * the current text. For example, "CA" and "LA" remembered with the fields showing them gives
     * true, and editing the city to "SF" gives false.
     */
    public boolean getFilter() {
        if (isFilterSetNull) {
            isFilterSetNull = false;
            return false;
        }
        String provinceEt = stateEt.getText().toString();
        String cityEt1 = cityEt.getText().toString();
        if (!TextUtils.isEmpty(mLastAssociateProvinceName) && !TextUtils.isEmpty(mLastAssociateCityName) && mLastAssociateProvinceName.equals(provinceEt) && mLastAssociateCityName.equals(cityEt1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates with forced error display and returns the live model, the same object the form
     * keeps editing, or null on failure. On success the snapshot and the changed flag are reset,
     * so onDestroyView then sees no change and removes any draft. Every call sends EditAdd_Save
     * with the attempt count.
     */
    public ShippingAddressInfo getShippingAddressInfo() {
        boolean isSuccess = validateFormInfo(true, false);

        ShippingAddressInfo shippingAddressInfo = null;
        if (isSuccess) {
            shippingAddressInfo = mShippingAddressInfo;
            mShippingAddressInfoChanged = false;
            mInitContactName = shippingAddressInfo.getMyContractPersion();
            mInitAddress1Name = mShippingAddressInfo.getMyAddress1();
            mInitAddress2Name = mShippingAddressInfo.getMyAddress2();
            mInitZipCodeName = mShippingAddressInfo.getMyZip();
            mInitMobileName = mShippingAddressInfo.getMyMobileNumber();
            mInitDefaultCheck = mShippingAddressInfo.getMyIsDefault();
        }
        mFormTrackMap.put("clickSubmitCount", String.valueOf(clickSubmitCount++));
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "EditAdd_Save", mFormTrackMap);
        return shippingAddressInfo;
    }


    public String getmOrderParams() {
        return mOrderParams;
    }

    /**
     * Handles two replies. A zip picked in the suggestion popup is set and validated without
     * isFocus, and its choice is tracked. An address-correction choice records the operation type;
     * choosing the suggestion copies the corrected address into the model and rebinds the widgets.
     * Then either the host activity saves, when submitAddress is "true", or getFilter is told to
     * return false once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            String selectedZipCode = data.getStringExtra("zipCodeSelect");
            if (selectedZipCode != null) {
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "SuggestedZipCode_Show", mFormTrackMap);
                // setText goes through the zip watcher, which copies the value into the model; the
                // region search does not start, because the field is not focused at this point.
                zipCodeEt.setText(selectedZipCode);
                checkZipCode(false, false);

                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "EditAdd_Zipcode",
                    new TrackMap()
                        .addMapAll(getCommonTrackingInfo(selectedZipCode, true)));
            }

            String verifySuggestSelect = data.getStringExtra("verifySuggestSelect");
            if (!TextUtils.isEmpty(verifySuggestSelect)) {
                if ("original_address".equals(verifySuggestSelect)) {
                    correctionOperationType = "useOriginal";
                    BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "selected_original_address_edit", mFormTrackMap);
                } else if ("suggest_address".equals(verifySuggestSelect)) {
                    correctionOperationType = "useCorrection";
                    BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "selected_suggest_address_edit", mFormTrackMap);
                    // 处理选择地址
                    if (mShippingAddressInfo.addressCorrectedInfo != null &&
                            mShippingAddressInfo.addressCorrectedInfo.correctedAddress != null) {
                        mShippingAddressInfo.address = mShippingAddressInfo.addressCorrectedInfo.correctedAddress;
                    }
                    // mZipCode and mPhoneCode were nulled by the first binding, so this rebind
                    // shows only the model's values, now including the corrected address.
                    bindDefaultInfo();
                }
                if ("true".equals(data.getStringExtra("submitAddress"))) {
                    if (getActivity() instanceof AddShippingAddressActivity) {
                        ((AddShippingAddressActivity) getActivity()).saveAndContinue(correctionOperationType);
                    } else if (getActivity() instanceof EditShippingAddressActivity) {
                        ((EditShippingAddressActivity) getActivity()).saveAndContinue(correctionOperationType);
                    }
                } else {
                    isFilterSetNull = true;
                }
            }
        }
    }

    /**
     * Tracks the return with the form map and detaches the tag cache's refresh listener before
     * normal back handling.
     */
    @Override
    public boolean onBackPressed() {
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "EditAdd_Return", mFormTrackMap);
        ShippingAddressTagListCache.getInstance().clearRefreshListener();
        return super.onBackPressed();
    }

    /**
     * Single click handler for every wired view. Country opens the country picker. State opens the
     * picker only in picker mode, and city only when both state and city are in picker mode. The
     * checkbox toggles itself and tracks the new value. Zip opens the suggestion popup only while
     * suggestions exist. The draft banner link applies the stored draft, and its close icon
     * deletes it.
     */
    @Override
    public void onClick(View view) {
        if (R.id.activity_add_shipping_address_country_region_view == view.getId()) {
            chooseCountry();
            addEffectiveClickTrack("CountrySelect");
        } else if (R.id.activity_add_shipping_address_state_et == view.getId() || R.id.activity_add_shipping_address_state_region_selected_iv == view.getId()) {
            if (!mStateCanEdit) {
                chooseStateCity(StateChooserBuilder.Type.STATE);
            }
        } else if (R.id.activity_add_shipping_address_city_et == view.getId() || R.id.activity_add_shipping_address_city_region_selected_iv == view.getId()) {
            if (!mStateCanEdit && !mCityCanEdit) {
                chooseStateCity(StateChooserBuilder.Type.CITY);
            }
        } else if (R.id.id_shipping_address_default_checkbox == view.getId()) {
            addEffectiveClickTrack("SetDefault");
            mDefaultCheckBox.toggle();
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "EditAdd_SetDefault",
                    new TrackMap().addMapAll(getCommonTrackingInfo(mDefaultCheckBox.isChecked() ? "true" : "false")));
        } else if (R.id.activity_add_shipping_address_zip_code_et == view.getId()) {
            // While suggestions exist the zip field is unfocusable, so its tap lands here; with no
            // suggestions this branch does nothing and the field is typed in normally.
            if (!LocalDataUtils.zipCodeSuggestionList.isEmpty()) {

                Intent intent = new Intent(getActivity(), ZipCodeSuggestionPopupActivity.class);
                intent.putExtra("popupHeightType", ModalPopupUtils.PopupOptions.heightType);
                intent.putExtra("enablePopupSwipeClose", ModalPopupUtils.PopupOptions.enableSwipeClose);
                intent.putExtra("countryName", mShippingAddressInfo.getMyCountryName());
                intent.putExtra("stateName", mShippingAddressInfo.getMyStateName());
                intent.putExtra("cityName", mShippingAddressInfo.getMyCityName());
                intent.putExtra("searchKeyword", zipCodeEt.getText().toString());
                startActivityForResult(intent, REQUEST_ZIP_CODE_SUGGESTION);

                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "SuggestedZipCode_Show", mFormTrackMap);
            }
        } else if (R.id.id_shipping_address_draft_message == view.getId()) {
            // The key uses the current model's id; the draft replaces the whole model object, and
            // bindDefaultInfo then redraws the form from it.
            String draftKey = "ADDRESS_" + mShippingAddressInfo.id;
            mShippingAddressInfo = JSON.parseObject(
                    mShippingAddressDraftSP.getString(draftKey, ""),
                    ShippingAddressInfo.class);
            bindDefaultInfo();
            // Raised after the rebind, so the applied draft counts as a change even where the text
            // matches the snapshot.
            mShippingAddressInfoChanged = true;

            AccioDPLToast.showSuccess(getActivity(), getString(R.string.shipping_address_draft_apply_message));

            // Fetches zip suggestions for the restored city unless the restored zip is already
            // accepted.
            queryZipCodeSuggestion(mShippingAddressInfo.getMyCityCode(), mShippingAddressInfo.getMyZip());
            shippingAddressDraftLayout.setVisibility(View.GONE);
        } else if (R.id.id_shipping_address_draft_discard == view.getId()) {
            String draftKey = "ADDRESS_" + mShippingAddressInfo.id;
            mShippingAddressDraftSP.edit()
                    .remove(draftKey)
                    .apply();
            shippingAddressDraftLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the arguments and the activity intent, then builds the presenters, the field keys and
     * the default field order, and starts loading the form data for mCountryCode with mTaScene.
     * When the load succeeds the fields are relabelled from the model's country, and on the
     * AddressForm page mobile and both address lines are checked at once.
     * getActivity().getIntent() is called without a null check, so the fragment must be attached
     * here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            scene = arguments.getString("scene");
            pageIdentity = arguments.getString("pageIdentity");
            mCountryCode = arguments.getString("countryCode");
            mCountryName = arguments.getString("countryName");
            mPhoneCode = arguments.getString("phoneCode");
        }
        mFormTrackMap.put("pageIdentity", pageIdentity);
        // A zip from I18nInterface is kept here and applied once by bindDefaultInfo, where it
        // overrides the model's zip.
        mZipCode = I18nInterface.getInstance().getZipCode(getActivity());

        mFormTrackMap.put("chooseCountry", mCountryCode);
        Intent activityIntent = getActivity().getIntent();

        if (activityIntent != null) {
            mForceDefault = activityIntent.getBooleanExtra("forceDefault", false);

            Uri uri = activityIntent.getData();
            if (uri != null) {
                mOrderParams = uri.getQueryParameter("orderParams");
            }
        }
        mGoogleMapAddressPresenter = new GoogleMapAddressPresenterImpl(this);
        mCountrySelectPresenter = new CountrySelectPresenterImpl(this);
        initData();
        LocalDataUtils.initDefaultFieldOrder();
        // A failed load leaves the country neutral and enables the submit button of
        // AddShippingAddressActivity, so the form stays usable without country rules.
        LocalDataUtils.loadLocalData(new LocalDataUtils.OnRequestLocalDataSuccess() {
            @Override
            public void onRequestFail() {
                if (getActivity() != null) {
                    mCountryRegionRl.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_edit_text));
                    mCountryErrorTipLL.setVisibility(View.GONE);
                    if (getActivity() instanceof AddShippingAddressActivity) {
                        ((AddShippingAddressActivity) getActivity()).setSubmitBtnEnable(true);
                    }
                }
            }

            @Override
            public void onRequestSuccess() {
                if (getActivity() != null) {
                    resetAllFieldStatus(mShippingAddressInfo.getMyCountryCode(), mShippingAddressInfo.getMyCountryName(), mShippingAddressInfo.getMyCountryLocalLangName());
                    if ("AddressForm".equals(getPageInfo().getPageName())) {
                        checkMobileNumber(false, false);
                        checkAddress1(false, false);
                        checkAddress2(false, false);
                    }
                }
            }
        }, mTaScene, mCountryCode);
    }

    /**
     * Inflates the view and runs the setup in order: views, then binding, then watchers, so the
     * first binding does not go through the watchers. It then shows the draft banner if a parsable
     * draft with the same id is stored; parse errors are ignored. The snapshot and the changed
     * flag are reset last, so they reflect the bound values rather than the binding itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.new_second_second_fragment_shipping_address_info, container, false);
        initBodyControl(rootView);
        bindDefaultInfo();
        setTextChangedListener();

        Context context = getActivity();
        if (context != null) {
            mShippingAddressDraftSP = context.getSharedPreferences("shipping_address_draft", Context.MODE_PRIVATE);
            String draftKey = "ADDRESS_" + mShippingAddressInfo.id;
            if (mShippingAddressDraftSP.contains(draftKey)) {
                try {
                    ShippingAddressInfo shippingAddressInfo = JSON.parseObject(
                            mShippingAddressDraftSP.getString(draftKey, ""),
                            ShippingAddressInfo.class);
                    if (shippingAddressInfo.id == mShippingAddressInfo.id) {
                        shippingAddressDraftLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignore) {
                }
            }
        }

        // The field setters called during binding raised the flag, so it is cleared here to mean
        // that nothing has changed yet.
        mShippingAddressInfoChanged = false;
        mInitContactName = contactNameEt.getText().toString();
        mInitAddress1Name = address1.getText().toString();
        mInitAddress2Name = address2Et.getText().toString();
        mInitZipCodeName = zipCodeEt.getText().toString();
        mInitMobileName = mobileEt.getText().toString();
        mInitDefaultCheck = mDefaultCheckBox.isChecked();
        return rootView;
    }

    /**
     * The suggestion list is static on LocalDataUtils and would otherwise outlive this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalDataUtils.zipCodeSuggestionList.clear();
    }

    /**
     * Saves a draft when the form changed, and otherwise deletes any stored one. Validation runs
     * first without forced errors, only to copy address 2 and the default flag into the model
     * before it is serialized. The write uses apply and is done before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        String draftKey = "ADDRESS_" + mShippingAddressInfo.id;
        SharedPreferences.Editor draftEditor = mShippingAddressDraftSP.edit();
        if (checkAddressInfoChanged()) {
            validateFormInfo(false, false);
            draftEditor.putString(draftKey, JSON.toJSONString(mShippingAddressInfo));
        } else {
            if (mShippingAddressDraftSP.contains(draftKey)) {
                draftEditor.remove(draftKey);
            }
        }
        draftEditor.apply();
        super.onDestroyView();
    }

    /**
     * When the zip field loses focus it is validated with blur tracking. On focus gain, each field
     * sends an effective-interaction event, and a tapped state or city field in picker mode opens
     * the picker. When any tagged EditText loses focus, it sends EditAdd_ with its track tag and a
     * field snapshot, then runs that field's check with isBlur true.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The zip field has no check in the blur block below, so it is validated here; it still
        // sends its EditAdd_Zipcode event there.
        if (view.getId() == R.id.activity_add_shipping_address_zip_code_et && !hasFocus) {
            mFormTrackMap.put("input_value", mShippingAddressInfo.getMyZip());
            mFormTrackMap.put("input_field", "address.postCode");
            checkZipCode(false, true);
        }

        if (hasFocus) {
            if (view.getId() == R.id.activity_add_shipping_address_state_et) {
                addEffectiveClickTrack("StateSelect");
            } else if (view.getId() == R.id.activity_add_shipping_address_city_et) {
                addEffectiveClickTrack("CitySelect");
            } else if (view.getId() == R.id.activity_add_shipping_address_contact_name_et) {
                addEffectiveClickTrack("ContactName");
            } else if (view.getId() == R.id.activity_add_shipping_address_mobile_et) {
                addEffectiveClickTrack("Mobile");
            } else if (view.getId() == R.id.activity_add_shipping_address_street_addr_et) {
                addEffectiveClickTrack("Address1");
            } else if (view.getId() == R.id.activity_add_shipping_address_two_et) {
                addEffectiveClickTrack("Address2");
            } else if (view.getId() == R.id.activity_add_shipping_address_zip_code_et) {
                addEffectiveClickTrack("ZipCode");
            }

            // 省 & 城市不可编辑时：直接选择省 & 城市
            if ((view.getId() == R.id.activity_add_shipping_address_state_et && !mStateCanEdit)
                || (view.getId() == R.id.activity_add_shipping_address_city_et && !mCityCanEdit) ) {
                InputMethodUtil.hideInputMethod(getActivity());
                // view.getTag() is the plain tag slot, separate from the keyed track tag. onTouch
                // sets it to true on a finger tap, so only a real tap opens the picker, and
                // clearing it to false keeps the next focus gain from opening the picker again.
                if (view.getTag() instanceof Boolean && ((Boolean) view.getTag())) {
                    view.performClick();
                    view.setTag(false);
                }
            }
        } else if (view instanceof EditText) {
            if (view.getTag(R.id.shipping_address_track_tag) instanceof String) {
                EditText et = (EditText) view;
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "EditAdd_" + view.getTag(R.id.shipping_address_track_tag),
                        new TrackMap()
                                .addMap("pageIdentity", pageIdentity)
                                .addMap("address_scene", mTradeScene)
                                .addMap("has_address", mHasAddress)
                                .addMap("order_id", mOrderId)
                                .addMap("sub_scene", mSubScene)
                                .addMap("chooseCountry", mCountryCode)
                                .addMapAll(getCommonTrackingInfo(et.getText().toString())));

                // Each check reads the widget, while input_value records the model's copy; for
                // fields cleared by the user these can differ, since those watchers skip empty
                // text.
                try {
                    if (view.getId() == R.id.activity_add_shipping_address_contact_name_et) {
                        mFormTrackMap.put("input_value", mShippingAddressInfo.getMyContractPersion());
                        mFormTrackMap.put("input_field", "address.fullName");
                        checkContractName(false, true);
                    }

                    if (view.getId() == R.id.activity_add_shipping_address_mobile_et) {
                        mFormTrackMap.put("input_value", mShippingAddressInfo.getMyMobileNumber());
                        mFormTrackMap.put("input_field", "address.mobileNo");
                        checkMobileNumber(false, true);
                    }

                    if (view.getId() == R.id.activity_add_shipping_address_street_addr_et) {
                        mFormTrackMap.put("input_value", mShippingAddressInfo.getMyAddress1());
                        mFormTrackMap.put("input_field", "address.address1");
                        checkAddress1(false, true);
                    }

                    if (view.getId() == R.id.activity_add_shipping_address_two_et) {
                        mFormTrackMap.put("input_value", mShippingAddressInfo.getMyAddress2());
                        mFormTrackMap.put("input_field", "address.address2");
                        checkAddress2(false, true);
                    }

                    if (view.getId() == R.id.activity_add_shipping_address_state_et) {
                        mFormTrackMap.put("input_value", mShippingAddressInfo.getMyStateName());
                        mFormTrackMap.put("input_field", "address.province");
                        checkState(false, true);
                    }

                    if (view.getId() == R.id.activity_add_shipping_address_city_et) {
                        mFormTrackMap.put("input_value", mShippingAddressInfo.getMyCityName());
                        mFormTrackMap.put("input_field", "address.city");
                        checkCity(false, true);
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Registered only on fields in picker mode. Returning false lets the normal focus and click
     * handling go on after the tap is marked.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isEditClick = true;
                break;
            case MotionEvent.ACTION_UP:
                if (isEditClick) {
                    view.setTag(true);
                }
                break;
        }
        return false;
    }

    /**
     * Province and city names last filled in by address or zip association; getFilter compares the
     * current text against them.
     */
    private String mLastAssociateProvinceName;
    private String mLastAssociateCityName;
    /**
     * Zip text left by the last address association, used by the state chooser's rule for clearing
     * the zip.
     */
    private String mLastAssociateZipCode = "";
    /**
     * Set when an address-search result is applied; cleared by a state or city pick and by
     * clearAllRecord.
     */
    private boolean isAddressAssociateEnter = false;

    /**
     * Watcher for address 1. It copies non-empty text into the model, then starts a fuzzy place
     * search only when address 1 has focus, the popup exists, the country allows association and
     * the edit did not come from code. Empty text closes and empties the popup. Up to 2 characters
     * also closes it; from 3 characters a search runs. For example, "ab" closes the popup and
     * "abc" queries the presenter.
     */
    private final TextWatcher mTextWatcherAddress = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence host, int s, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable host) {
            if (!TextUtils.isEmpty(host)) {
                mShippingAddressInfo.setMyAddress1(host.toString());
            }
            if (getActivity() == null || addressPopupWindow == null || !(getActivity().getCurrentFocus() == address1)) {
                notUserInput = false;
                return;
            }
            if (LocalDataUtils.isAssociationDisabled(mCountryCode)) {
                notUserInput = false;
                return;
            }
            if (notUserInput) {
                notUserInput = false;
                return;
            }

            if (TextUtils.isEmpty(host)) {
                addressPopupWindow.dismiss();
                mAddressSearchAdapter.setArrayList(new ArrayList<>());
                return;
            }

            if (host.length() > 2) {
                if (mGoogleMapAddressPresenter != null) {
                    BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "ShipAddress_Associate_search", new TrackMap("data", host.toString()).addMap("address_scene", mTradeScene).addMap("has_address", mHasAddress).addMap("pageIdentity", pageIdentity).addMap("order_id", mOrderId).addMap("sub_scene", mSubScene).addMap("chooseCountry", mCountryCode));
                    LanguageSetModel appLanguageSettingModel = LanguageInterface.getInstance().getAppLanguageSetting();
                    // A missing country is only tracked; the search still runs with the empty
                    // code.
                    if (TextUtils.isEmpty(mCountryCode)) {
                        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "fuzzy_country_null", mFormTrackMap);
                    }
                    mGoogleMapAddressPresenter.queryFuzzyPlace(mCountryCode, host.toString(), true, appLanguageSettingModel.getLocale().getLanguage(), pageIdentity);
                }
            } else {
                addressPopupWindow.dismiss();
                mAddressSearchAdapter.setArrayList(new ArrayList<>());
            }
        }
    };

    /**
     * Applies a region picked from the zip popup. It acts only when both province and city are
     * present; otherwise it only closes the popup. Empty code-and-name pairs clear the field, and
     * other values are set and remembered for getFilter, the city name trimmed. The chosen region
     * is stored in the model as JSON.
     */
    public void selectActualRegionResult(RegionEntity regionEntity) {
        if (!isActivityAvaiable()) {
            return;
        }
        if (zipCodePopupWindow != null) {
            zipCodePopupWindow.dismiss();
            mZipCodeSearchAdapter.setArrayList(new ArrayList<>());
            if ((regionEntity.province != null && regionEntity.city != null)) {
                KeyboardUtil.hideKeyboard(zipCodeEt);
                if (TextUtils.isEmpty(regionEntity.province.code) && TextUtils.isEmpty(regionEntity.province.name)) {
                    setSelectedStateField("", "", "");
                } else {
                    mLastAssociateProvinceName = regionEntity.province.name;
                    setSelectedStateField(regionEntity.province.code, regionEntity.province.name, "");
                }

                if (TextUtils.isEmpty(regionEntity.city.code) && TextUtils.isEmpty(regionEntity.city.name)) {
                    setSelectedCityField("", "", "", false);
                } else {
                    mLastAssociateCityName = regionEntity.city.name;
                    if (!TextUtils.isEmpty(mLastAssociateCityName)) {
                        mLastAssociateCityName = mLastAssociateCityName.trim();
                    }
                    // The setter gets the untrimmed city name; only the remembered copy is
                    // trimmed.
                    setSelectedCityField(regionEntity.city.code, regionEntity.city.name, "", false);
                }
                cityEt.clearFocus();
                stateEt.clearFocus();
                isStateSelectUpdating = false;
                isCitySelectUpdating = false;
                mShippingAddressInfo.setChosenZipSearchResult(JSON.toJSONString(regionEntity));
            }
        }
    }

    /**
     * Raised only while a chooser pick is being applied, so the state and city watchers leave the
     * model alone.
     */
    boolean isStateSelectUpdating = false;
    boolean isCitySelectUpdating = false;
    /**
     * Set after a chooser pick, so checkState and checkCity accept a picked value that has a code;
     * typing clears them again.
     */
    boolean notOpenStateVerify = false;
    boolean notOpenCityVerify = false;

    /**
     * Presenter callback for a picked address-1 suggestion. A null result means the typed text
     * itself was chosen: the <b> markers are stripped, the HTML is decoded, and the text is
     * written back without starting a new search. Otherwise the result's parts are copied into a
     * core result and applied through the overload below, the raw result is stored as JSON, and
     * the pick is tracked as an association.
     */
    @Override
    public void selectActualResult(AddressSearchActualResult addressSearchActualResult, String address1) {
        if (!isActivityAvaiable()) {
            return;
        }
        if (addressPopupWindow != null) {
            addressPopupWindow.dismiss();
            mAddressSearchAdapter.setArrayList(new ArrayList<>());
            if (addressSearchActualResult == null) {
                KeyboardUtil.hideKeyboard(this.address1);
                this.address1.clearFocus();
                notUserInput = true;
                this.address1.setText(Html.fromHtml(address1.replace("<b>", "").replace("</b>", "")));
            } else {
                AddressSearchActualCoreResult addressSearchCoreResult = new AddressSearchActualCoreResult();
                addressSearchCoreResult.address1 = addressSearchActualResult.address1;
                addressSearchCoreResult.address2 = addressSearchActualResult.address2;
                // Country fields are copied only when a phone code is present; the overload
                // applies only the phone code from them and never changes the country.
                if (addressSearchActualResult.country != null) {
                    if (!TextUtils.isEmpty(addressSearchActualResult.country.phoneCode)) {
                        addressSearchCoreResult.countryCode = addressSearchActualResult.country.code;
                        addressSearchCoreResult.countryName = addressSearchActualResult.country.name;
                        addressSearchCoreResult.phoneCode = addressSearchActualResult.country.phoneCode;
                    }
                }
                if (addressSearchActualResult.province != null) {
                    addressSearchCoreResult.provinceCode = addressSearchActualResult.province.code;
                    addressSearchCoreResult.provinceName = addressSearchActualResult.province.name;
                }

                if (addressSearchActualResult.city != null) {
                    addressSearchCoreResult.cityCode = addressSearchActualResult.city.code;
                    addressSearchCoreResult.cityName = addressSearchActualResult.city.name;
                }

                if (!TextUtils.isEmpty(addressSearchActualResult.zip)) {
                    addressSearchCoreResult.zip = addressSearchActualResult.zip;
                }

                KeyboardUtil.hideKeyboard(this.address1);
                selectActualResult(addressSearchCoreResult);
                this.mShippingAddressInfo.setChosenFuzzyResult(JSON.toJSONString(addressSearchActualResult));
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "EditAdd_Address1",
                        new TrackMap()
                                .addMap("pageIdentity", pageIdentity)
                                .addMap("address_scene", mTradeScene)
                                .addMap("has_address", mHasAddress)
                                .addMap("order_id", mOrderId)
                                .addMap("sub_scene", mSubScene)
                                .addMap("chooseCountry", mCountryCode)
                                .addMapAll(getCommonTrackingInfo(this.address1.getText().toString(), true)));
            }
        }
    }

    private boolean isCloseMultiLangInputCountry = false;
    private boolean isFilterSetNull = false;

    /**
     * Fills the form from an address-search result and marks the association. Address 1 is written
     * without starting a search, and address 2 is set or cleared. State is applied before city, so
     * the city setter sees the new state code. It then refreshes zip suggestions, provinces, the
     * zip and the phone code, clears focus and scrolls to the zip.
     */
    public void selectActualResult(AddressSearchActualCoreResult addressSearchActualResult) {
        if (!isActivityAvaiable()) {
            return;
        }
        if (addressSearchActualResult == null) {
            return;
        }
        isAddressAssociateEnter = true;
        if (!TextUtils.isEmpty(addressSearchActualResult.address1)) {
            notUserInput = true;
            // The <b> markers added to the echo row in showSearchResults are removed before the
            // HTML is decoded.
            address1.setText(Html.fromHtml(addressSearchActualResult.address1.replace("<b>", "").replace("</b>", "")));
        }
        if (!TextUtils.isEmpty(addressSearchActualResult.address2)) {
            address2Et.setText(Html.fromHtml(addressSearchActualResult.address2.replace("<b>", "").replace("</b>", "")));
        } else {
            address2Et.setText("");
        }
        if (TextUtils.isEmpty(addressSearchActualResult.provinceCode) && TextUtils.isEmpty(addressSearchActualResult.provinceName)) {
            setSelectedStateField("", "", "");
        } else {
            mLastAssociateProvinceName = addressSearchActualResult.provinceName;
            setSelectedStateField(addressSearchActualResult.provinceCode, addressSearchActualResult.provinceName, "");
        }

        if (TextUtils.isEmpty(addressSearchActualResult.cityCode) && TextUtils.isEmpty(addressSearchActualResult.cityName)) {
            setSelectedCityField("", "", "", false);
            clearZipCodeSuggestion();
        } else {
            mLastAssociateCityName = addressSearchActualResult.cityName;
            if (!TextUtils.isEmpty(mLastAssociateCityName)) {
                mLastAssociateCityName = mLastAssociateCityName .trim();
            }
            setSelectedCityField(addressSearchActualResult.cityCode, mLastAssociateCityName, "", false);
            // Suggestions are fetched unless the result brings a zip the validator accepts.
            queryZipCodeSuggestion(addressSearchActualResult.cityCode, addressSearchActualResult.zip);
        }

        mCountrySelectPresenter.getProvinceList(mShippingAddressInfo.getMyCountryCode());

        if (!TextUtils.isEmpty(addressSearchActualResult.zip)) {
            zipCodeEt.setText(addressSearchActualResult.zip);
        } else {
            zipCodeEt.setText("");
        }
        // Remembered after setText, so it holds exactly what the field shows, "" when the result
        // had no zip.
        mLastAssociateZipCode = zipCodeEt.getText().toString();
        // isFocus true keeps a missing zip neutral instead of showing an error straight away.
        checkZipCode(true, false);

        if (!TextUtils.isEmpty(addressSearchActualResult.phoneCode)) {
            setMobileCountryCode(addressSearchActualResult.phoneCode);
        } else {
            setMobileCountryCode("");
        }

        // Clearing focus on address lines that held it fires their blur validation and tracking
        // through onFocusChange.
        address1.clearFocus();
        address2Et.clearFocus();
        scrollToZipCode();
        isStateSelectUpdating = false;
        isCitySelectUpdating = false;
    }

    /**
     * Like the other setters below, it stores the value and mirrors it into mFormTrackMap, so
     * later save, return and failure events carry it.
     */
    public void setHasAddress(String mHasAddress) {
        this.mHasAddress = mHasAddress;
        mFormTrackMap.put("has_address", mHasAddress);
    }

    public void setIsOnlyOneError(String isOnlyOneError) {
        mIsOnlyOneError = isOnlyOneError;
        mFormTrackMap.put("isOnlyOneError", isOnlyOneError);
    }

    public void setOrderId(String mOrderId) {
        this.mOrderId = mOrderId;
        mFormTrackMap.put("order_id", mOrderId);
    }

    public void setOrderParams(String mOrderParams) {
        this.mOrderParams = mOrderParams;
        mFormTrackMap.put("orderParams", mOrderParams);
    }

    public void setOrderType(String orderType) {
        this.mOrderType = orderType;
        mFormTrackMap.put("orderType", orderType);
    }

    /**
     * Requires a model to exist. The corrected address stored here is copied into the model when
     * the correction screen reports suggest_address.
     */
    public void setShippingAddressCorrectedInfo(ShippingAddressInfo.AddressCorrectedInfo addressCorrectedInfo) {
        mShippingAddressInfo.addressCorrectedInfo = addressCorrectedInfo;
    }

    /**
     * Must run before onCreateView for bindDefaultInfo to show this address. It also clears the
     * changed flag.
     */
    public void setShippingAddressInfo(ShippingAddressInfo shippingAddressInfo) {
        this.mShippingAddressInfo = shippingAddressInfo;
        mShippingAddressInfoChanged = false;
    }

    public void setSubScene(String mSubScene) {
        this.mSubScene = mSubScene;
        mFormTrackMap.put("sub_scene", mSubScene);
    }

    /**
     * mTaScene is also passed to the form-data loads, so it must be set before onCreate for the
     * first load to use it. The same value is tracked under two keys.
     */
    public void setTaScene(String taScene) {
        this.mTaScene = taScene;
        mFormTrackMap.put("taScene", mTaScene);
        mFormTrackMap.put("businessType", mTaScene);
    }

    /**
     * The trade scene is tracked under both address_scene and channel.
     */
    public void setTradeScene(String mTradeScene) {
        this.mTradeScene = mTradeScene;
        mFormTrackMap.put("address_scene", mTradeScene);
        mFormTrackMap.put("channel", mTradeScene);
    }

    /**
     * Shows the zip-region popup. An empty result or an empty zip closes it and tracks a failure.
     * Otherwise an echo row with the typed zip is put first, so the list has at least two rows.
     * Each row is 50 dp, up to four: at 2 px per dp, 3 rows give 300 px and 7 give 400 px. The
     * incoming list itself is modified.
     */
    @Override
    public void showSearchRegionResults(ArrayList<RegionEntity> regionEntityArrayList) {
        if (getActivity() == null || zipCodePopupWindow == null) {
            return;
        }
        if (regionEntityArrayList == null || regionEntityArrayList.size() <= 0 || TextUtils.isEmpty(zipCodeEt.getText())) {
            zipCodePopupWindow.dismiss();
            mZipCodeSearchAdapter.setArrayList(new ArrayList<>());

            BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "ShipAddress_zipcode_associate_search_response_fail_other", null, mFormTrackMap);
        } else {
            BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "ShipAddress_zipcode_associate_search_ok", null, mFormTrackMap);

            RegionEntity entity = new RegionEntity();
            entity.zip = zipCodeEt.getText().toString();
            regionEntityArrayList.add(0, entity);

            mZipCodeSearchAdapter.setArrayList(regionEntityArrayList);
            int modelDpHeight = DensityUtils.dpToPx(getContext(), 50.0F);
            int dpHeight;
            int itemSize = regionEntityArrayList.size();
            if (itemSize > 4) {
                dpHeight = modelDpHeight * 4;
            } else {
                dpHeight = modelDpHeight * itemSize;
            }
            zipCodePopupWindow.setWidth(zipCodeTil.getWidth());
            zipCodePopupWindow.setHeight(dpHeight);

            int[] location = new int[2];
            zipCodeTil.getLocationOnScreen(location);
            // The field counts as near the top when its screen y is below heightPixels divided by
            // 3.13; on a 2400 px screen that is about 766 px, and prompt-below is used. Both
            // branches set the same background.
            if (location[1] < getContext().getResources().getDisplayMetrics().heightPixels / 3.13) {
                zipCodePopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_white_round_corner_spinner));
                zipCodePopupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
                zipCodePopupWindow.show();
            } else {
                zipCodePopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_white_round_corner_spinner));
                zipCodePopupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
                zipCodePopupWindow.show();
            }
        }
    }

    /**
     * Shows the address-1 suggestion popup. A null list returns without tracking, and a response
     * arriving after address 1 was emptied is ignored. The typed text, wrapped in <b>, is put
     * first as an echo row; picking it reaches selectActualResult with a null result. Height and
     * placement follow the same rules as the zip popup.
     */
    @Override
    public void showSearchResults(ArrayList<AddressSearchResult> addressSearchResultArrayList) {
        if (getActivity() == null || addressPopupWindow == null || addressSearchResultArrayList == null) {
            return;
        }
        if (TextUtils.isEmpty(address1.getText())) {
            return;
        }

        if (addressSearchResultArrayList.size() > 0) {
            BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "ShipAddress_associate_search_ok", null, mFormTrackMap);
        } else {
            BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "ShipAddress_associate_search_response_fail_other", null, mFormTrackMap);
        }

        AddressSearchResult searchResult = new AddressSearchResult();
        searchResult.mainText = "<b>"+address1.getText().toString()+"</b>";
        addressSearchResultArrayList.add(0, searchResult);
        mAddressSearchAdapter.setArrayList(addressSearchResultArrayList);
        int modelDpHeight = DensityUtils.dpToPx(getContext(), 50.0F);
        int dpHeight;
        int itemSize = addressSearchResultArrayList.size();
        if (itemSize > 4) {
            dpHeight = modelDpHeight * 4;
        } else {
            dpHeight = modelDpHeight * itemSize;
        }
        addressPopupWindow.setWidth(mAddressTil.getWidth());
        addressPopupWindow.setHeight(dpHeight);

        int[] location = new int[2];
        mAddressTil.getLocationOnScreen(location);
        if (location[1] < getContext().getResources().getDisplayMetrics().heightPixels / 3.13) {
            addressPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_white_round_corner_spinner));
            addressPopupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
            addressPopupWindow.show();
        } else {
            addressPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_white_round_corner_spinner));
            addressPopupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
            addressPopupWindow.show();
        }

    }

    /**
     * Builds a snapshot of every field's current text, plus the country code and the default flag,
     * for tracking. A null content becomes "", and isAssociateChanged records whether the event
     * came from an association pick.
     */
    private Map<String, String> getCommonTrackingInfo(@Nullable String content, boolean isClickAssociate) {
        Map<String, String> properties = new HashMap<>();
        properties.put("content", content == null ? "" : content);
        properties.put("currentCountry", mCountryCode);
        properties.put("currentState", stateEt.getText().toString());
        properties.put("currentCity", cityEt.getText().toString());
        properties.put("currentName", contactNameEt.getText().toString());
        properties.put("currentMobile", mobileEt.getText().toString());
        properties.put("currentAddress1", address1.getText().toString());
        properties.put("currentAddress2", address2Et.getText().toString());
        properties.put("currentZipCode", zipCodeEt.getText().toString());
        properties.put("currentIsDefault", mDefaultCheckBox.isChecked() ? "true" : "false");
        properties.put("isAssociateChanged", isClickAssociate ? "true" : "false");
        return properties;
    }

    /**
     * Uses the host's page info when the host is a ParentBaseActivity. Otherwise a cached
     * PageTrackInfo is named AddressForm when the model has a snapshot id that is neither empty
     * nor the text "null", and AddressForm1 otherwise. Checks elsewhere compare this name with
     * "AddressForm" to decide whether to validate fields early.
     */
    @Override
    public PageTrackInfo getPageInfo() {
        if (getActivity() != null && getActivity() instanceof ParentBaseActivity) {
            return ((ParentBaseActivity) getActivity()).getPageInfo();
        }
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("");
        }
        String pageName = mShippingAddressInfo != null && !TextUtils.isEmpty(mShippingAddressInfo.getMyAddressSnapshotId()) && !TextUtils.equals(mShippingAddressInfo.getMyAddressSnapshotId(), "null") ? "AddressForm" : "AddressForm1";
        mPageTrackInfo.setPageName(pageName);
        return mPageTrackInfo;
    }
}
