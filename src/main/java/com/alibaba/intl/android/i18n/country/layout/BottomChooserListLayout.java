/*
 * A FrameLayout that shows a searchable, section-indexed list of BottomChooserModelItem entries
 * from a BottomChooserModel. For the COUNTRY type it adds a header row showing the country found
 * by a location lookup. The constructors inflate one of two layouts and wire up the search field,
 * adapter, side bar and touch handling, so the model and scene must be known before initViews
 * runs. Typing in the search field replaces the adapter's list with items whose name, local name
 * or code match. Location results come back through the LocatedCountryCallback methods; a result
 * that arrives before the model has items is parked and applied by notifyDataSetChanged.
 */
package com.alibaba.intl.android.i18n.country.layout;

import android.Manifest;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.support.base.service.AliSourcingBaseService;
import android.alibaba.support.base.service.pojo.LBSCountryInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.country.OnItemClickCountryListener;
import com.alibaba.intl.android.i18n.country.model.BottomChooserModel;
import com.alibaba.intl.android.i18n.country.model.BottomChooserModelItem;
import com.alibaba.intl.android.i18n.localization.sdk.pojo.CountryModel;
import com.alibaba.intl.android.input.DPLInnerEditText;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;
import com.alibaba.intl.android.material.recyclerview.fastscroll.views.FastScrollRecyclerView;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import unnamed.CountryFlagUtils;

/**
 * List layout for choosing a country, with a search field and a current-location header.
 */
public class BottomChooserListLayout extends FrameLayout implements OnItemClickListener, View.OnClickListener, AliSourcingBaseService.LocatedCountryCallback {

    private FastScrollRecyclerView mRecyclerViewExtended;
    private SideBar mSideBar;
    private BottomChooserAdapter mAdapter;
    /**
     * Stops overlapping locate requests: set when a request starts, cleared when
     * onPostExecuteCallbackAction delivers its result.
     */
    private boolean isCallLocationService = false;
    /**
     * Location result waiting to be shown; set only when it arrived while the model list was null
     * or empty, and cleared only after a matching item has been displayed.
     */
    private LBSCountryInfo mLBSCountryInfo;
    BottomChooserModel mModel;

    /**
     * Read only by initViews; only the three-argument constructor sets it before that call, and
     * the value "settings" picks the alternate layout.
     */
    String mScene;

    private ImageView mClearSearchDataIv;
    private DPLInnerEditText mShippingAddressEdit;

    private LoadableImageView mImageViewLocationCountryFlag;
    private TextView mTextViewLocationCountryName;
    private TextView mTextViewLocationCountryLabel;
    private ProgressBar mProgressBarGetLocationCountry;
    /**
     * Because initViews runs inside the constructors, the header is always built with this
     * default; setShowLBSLocation(false) called later removes it instead.
     */
    private boolean isShowLBSLocation = true;
    /**
     * Held weakly so this view does not keep the dialog alive; getParentDialogFragment returns
     * null once it is gone or when it was never set.
     */
    private WeakReference<DialogFragment> mParentDialogFragment = null;

    private OnItemClickCountryListener mListener;

    private View mLBSView;
    private View mViewGetCurrentLocation;
    private View mViewCurrentLocation;

    private int lastVisibleItemPosition = 0;
    /**
     * Touch-tracking state for the keyboard-hiding listener: isFirstClick asks for lastY to be
     * seeded from the next event, and mKeyBoardHidden stops repeated hide calls until the search
     * field is tapped again.
     */
    private boolean isFirstClick = true;
    private float lastY;
    private boolean mKeyBoardHidden = false;

    private OnLocationSelectedListener mLocationSelectedListener;

    /**
     * Item matched to the last location result, or null when nothing matched; a click on the
     * location row is forwarded only while this is set.
     */
    private BottomChooserModelItem mLocationItem;

    private BottomChooserListLayout(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    /**
     * The model is assigned before initViews so the adapter receives its type and list, and so the
     * location header can be added for the COUNTRY type.
     */
    public BottomChooserListLayout(@NonNull Context context, BottomChooserModel model) {
        super(context);
        mModel = model;
        initViews(context);
    }

    /**
     * The scene is stored before initViews because that method chooses the layout from it.
     */
    public BottomChooserListLayout(@NonNull Context context, BottomChooserModel model, String scene) {
        super(context);
        mModel = model;
        mScene = scene;
        initViews(context);
    }

    private BottomChooserListLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private BottomChooserListLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BottomChooserListLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Does nothing while a request is in flight. Otherwise it marks one as started and asks the
     * service to locate with fallback disabled, passing this view wrapped in a WeakReference as
     * the callback.
     */
    private void asyncCurrentLocation() {
        if (isCallLocationService) {
            return;
        }
        isCallLocationService = true;
        AliSourcingBaseService.newInstance().setFallbackEnabled(false).startLocate(getContext(), new WeakReference<AliSourcingBaseService.LocatedCountryCallback>(this));
    }

    /**
     * Returns the first model item whose code equals the result's aliCountryAbbr, ignoring case,
     * so code "DE" matches abbreviation "de". Items or results with a null code never match. The
     * caller has already checked that mModel.list is non-null.
     */
    private BottomChooserModelItem findItemByLbs(LBSCountryInfo info) {
        if (info == null) {
            return null;
        }
        for (BottomChooserModelItem item : mModel.list) {
            String code = item.code;
            String abbr = info.aliCountryAbbr;
            if (code != null && abbr != null && TextUtils.equals(code.toLowerCase(), abbr.toLowerCase())) {
                return item;
            }
        }
        return null;
    }

    /**
     * With no model items yet, the result is only stored so notifyDataSetChanged can apply it
     * later. Otherwise the spinner is hidden and the name shown: either a failure message with no
     * flag, or the matched item's name and flag.
     */
    private void refreshLbsLayout(LBSCountryInfo info) {
        if (mModel == null || mModel.list == null || mModel.list.isEmpty()) {
            mLBSCountryInfo = info;
            return;
        }
        mProgressBarGetLocationCountry.setVisibility(View.GONE);
        mTextViewLocationCountryName.setVisibility(View.VISIBLE);
        BottomChooserModelItem item = findItemByLbs(info);
        mLocationItem = item;
        if (item == null) {
            mImageViewLocationCountryFlag.setVisibility(View.GONE);
            mTextViewLocationCountryName.setText(getContext().getString(R.string.signup_get_location_failed));
            mLocationItem = null;
            return;
        }

        mImageViewLocationCountryFlag.setVisibility(View.VISIBLE);
        CountryModel countryModel = new CountryModel();
        countryModel.name = info.aliCountryFullName;
        countryModel.code = info.aliCountryAbbr;

        // Prefers the item's local-language name and falls back to its plain name when that is
        // empty.
        mTextViewLocationCountryName.setText(TextUtils.isEmpty(item.localLangName) ? item.name : item.localLangName);

        // Flag source, in order: the item's own icon URL; else a URL built from the lowercased
        // code when the code is not all digits; else no flag. item.code is non-null here because
        // findItemByLbs matches only non-null codes.
        if (!TextUtils.isEmpty(item.icon)) {
            mImageViewLocationCountryFlag.setVisibility(VISIBLE);
            mImageViewLocationCountryFlag.load(item.icon);
        } else if (!TextUtils.isDigitsOnly(item.code)) {
            mImageViewLocationCountryFlag.setVisibility(VISIBLE);
            mImageViewLocationCountryFlag.load(CountryFlagUtils.getFlagUrl(item.code.toLowerCase(Locale.ENGLISH)), 1000);
        } else {
            mImageViewLocationCountryFlag.setVisibility(View.GONE);
        }
        // Clears the pending result so a later notifyDataSetChanged does not apply it again.
        mLBSCountryInfo = null;
    }

    /**
     * Emptying the text fires the watcher, which also restores the full, unfiltered list.
     */
    public void cleanSearchData() {
        mShippingAddressEdit.setText("");
    }

    /**
     * With silence set, the lookup starts at once with no permission prompt. Otherwise it runs
     * only when the context is a ParentBaseActivity: coarse location permission is checked against
     * the parent dialog's window when one is set, else the activity's window. The lookup starts
     * only on success; denial leaves the header as it is.
     */
    public void getCurrentLocation(boolean silence) {
        if (silence) {
            asyncCurrentLocation();
        } else {
            if (getContext() instanceof ParentBaseActivity) {
                Window window = ((ParentBaseActivity) getContext()).getWindow();
                Window keyWindow = window;
                if (getParentDialogFragment() != null) {
                    keyWindow = getParentDialogFragment().getDialog().getWindow();
                }

                ((ParentBaseActivity) getContext()).checkPermissionForWindow(keyWindow, new OnPermissionResultListener() {
                    @Override
                    public void onSucceed(String[] permissions) {
                        asyncCurrentLocation();
                    }

                    @Override
                    public void onFailed(String[] deniedPermissions) {

                    }

                    @Override
                    public void onNotAskAgain(String[] deniedPermissions) {

                    }
                }, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
    }

    public DialogFragment getParentDialogFragment() {
        if (mParentDialogFragment != null) {
            return mParentDialogFragment.get();
        }
        return null;
    }

    /**
     * Inflated against the RecyclerView without attaching, so it gets that parent's layout params
     * and is added later as a header. When location permission is already granted, the lookup
     * starts silently at once. Otherwise the row shows the "use my location" label with no spinner
     * or name until the user taps it.
     */
    public View initHeaderView() {
        View lbsCountryView = LayoutInflater.from(getContext()).inflate(R.layout.view_lbs_country, mRecyclerViewExtended, false);
        mViewGetCurrentLocation = lbsCountryView.findViewById(R.id.id_layout_register_country_list_get_current_location);
        mViewGetCurrentLocation.setOnClickListener(this);

        mImageViewLocationCountryFlag = (LoadableImageView) lbsCountryView.findViewById(R.id.id_iv_location_country_flag);
        mTextViewLocationCountryName = (TextView) lbsCountryView.findViewById(R.id.id_iv_location_country_name);
        mTextViewLocationCountryLabel = (TextView) lbsCountryView.findViewById(R.id.id_tv_location_label);
        mProgressBarGetLocationCountry = (ProgressBar) lbsCountryView.findViewById(R.id.id_progress_location_progress);
        Drawable d = mProgressBarGetLocationCountry.getIndeterminateDrawable();
        // Tints the indeterminate spinner drawable orange with SRC_IN, so only its visible pixels
        // take the colour.
        final int red = getResources().getColor(R.color.orange);
        d.setColorFilter(red, PorterDuff.Mode.SRC_IN);
        mViewCurrentLocation = lbsCountryView.findViewById(R.id.id_layout_current_location_country);
        mViewCurrentLocation.setOnClickListener(this);

        //having location permission
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getCurrentLocation(true);
        } else {
            mTextViewLocationCountryLabel.setText(R.string.shipping_address_use_my_location);
            mProgressBarGetLocationCountry.setVisibility(View.GONE);
            mTextViewLocationCountryName.setVisibility(View.GONE);
            mTextViewLocationCountryLabel.setVisibility(View.VISIBLE);
        }
        return lbsCountryView;
    }

    /**
     * Inflates into this view, then wires the search field and clear button, the list with its
     * adapter, the optional location header and the side bar. It reads mModel and mScene, so both
     * must be set before it runs.
     */
    public void initViews(Context context) {

        if (Objects.equals(mScene, "settings")) {
            inflate(context, R.layout.view_bottom_chooser_list_settings, BottomChooserListLayout.this);
        } else {
            inflate(context, R.layout.view_bottom_chooser_list, BottomChooserListLayout.this);
        }

        mShippingAddressEdit = (DPLInnerEditText) findViewById(R.id.fragment_shipping_address_country_search_et);
        mShippingAddressEdit.addTextChangedListener(mTextWatcherAddress);
        mShippingAddressEdit.setOnClickListener(this);
        mClearSearchDataIv = findViewById(R.id.shipping_address_search_clear_iv);
        mClearSearchDataIv.setOnClickListener(this);

        mRecyclerViewExtended = (FastScrollRecyclerView) findViewById(R.id.id_list_bottom_chooser);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewExtended.setLayoutManager(layoutManager);
        // A null model leaves the adapter with a null type and list; setModel plus
        // notifyDataSetChanged fills the list later, but the header is not added at that point.
        mAdapter = new BottomChooserAdapter(getContext(), mModel == null ? null : mModel.mType);
        mRecyclerViewExtended.setAdapter(mAdapter);
        mAdapter.setArrayList(mModel == null ? null : mModel.list);
        mAdapter.setOnItemClickListener(this);

        if (mModel != null && mModel.mType == CountryChooserBuilder.Type.COUNTRY && isShowLBSLocation) {
            mLBSView = initHeaderView();
            mRecyclerViewExtended.addHeaderView(mLBSView);
        }

        mSideBar = (SideBar) findViewById(R.id.id_sidebar_layout_bottom_choose_list);
        // The side bar is bound to the same RecyclerView and adapter so it can jump to sections;
        // its letters come from notifySideBarChanged.
        mSideBar.setListView(mRecyclerViewExtended, mAdapter);

        // hide the keyboard once the finger moves upward over the list
        mRecyclerViewExtended.setOnTouchListener((v, event) -> {

            if (getContext() == null) {
                return false;
            }
            // lastY is seeded from the first event of each gesture, then updated on every move, up
            // and cancel.
            if (isFirstClick) {
                lastY = event.getY();
                isFirstClick = false;
            }

            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
                float moveY = event.getY();
                if (moveY < lastY) {
                    if (!mKeyBoardHidden) {
                        KeyboardUtil.hideKeyboard(mShippingAddressEdit);
                        mKeyBoardHidden = true;
                    }
                }
                lastY = moveY;
                // UP and CANCEL end the gesture, so the next event seeds lastY again; MOVE keeps
                // comparing against the previous position.
                if (action != MotionEvent.ACTION_MOVE) {
                    isFirstClick = true;
                }
                return false;
            }

            return false;
        });

        // Bottom padding equals the navigation bar height, and clipToPadding is off, so the last
        // rows can scroll clear of the bar while drawing behind it.
        mRecyclerViewExtended.setClipToPadding(false);
        mRecyclerViewExtended.setPadding(mRecyclerViewExtended.getPaddingLeft(), mRecyclerViewExtended.getPaddingTop(), mRecyclerViewExtended.getPaddingRight(), ScreenUtils.getNavigationBarHeight(getContext()));
    }

    /**
     * Puts the full model list back into the adapter, replacing any filtered result even while
     * search text remains. It then applies a location result that was parked while the list was
     * empty.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.setArrayList(mModel == null ? null : mModel.list);
            if (mLBSCountryInfo != null) {
                refreshLbsLayout(mLBSCountryInfo);
            }
        }
    }

    /**
     * Builds the side-bar letters from the first character of each item's sectionIndex, with
     * duplicates removed in first-seen order: sections "A", "A", "B" give [A, B]. A null or empty
     * model list leaves the side bar unchanged.
     */
    public void notifySideBarChanged() {
        if (mModel == null || mModel.list == null || mModel.list.isEmpty()) {
            return;
        }
        List<Character> list = new ArrayList<>();
        for (BottomChooserModelItem item : mModel.list) {
            list.add(item.sectionIndex.charAt(0));
        }
        mSideBar.sideBarItem = list.stream().distinct().collect(Collectors.toList());
    }

    private final TextWatcher mTextWatcherAddress = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button is visible only while the field holds text.
            if (!TextUtils.isEmpty(s)) {
                mClearSearchDataIv.setVisibility(VISIBLE);
            } else {
                mClearSearchDataIv.setVisibility(GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text restores the whole model list. Otherwise items are kept whose name,
            // local-language name or code contains the text, ignoring case, so "ger" keeps an item
            // named "Germany" and also one coded "GER". Empty fields never match.
            if (mModel == null || mModel.list == null) {
                return;
            }
            if (TextUtils.isEmpty(s)) {
                mAdapter.setArrayList(mModel.list);
            } else {
                ArrayList<BottomChooserModelItem> collect = (ArrayList<BottomChooserModelItem>) mModel.list.stream()
                        .filter(item -> {
                            String searchData = s.toString().toLowerCase();
                            boolean contain1 = !TextUtils.isEmpty(item.name) && item.name.toLowerCase().contains(searchData);
                            boolean contain2 = !TextUtils.isEmpty(item.localLangName) && item.localLangName.toLowerCase().contains(searchData);
                            boolean contain3 = !TextUtils.isEmpty(item.code) && item.code.toLowerCase().contains(searchData);
                            return contain1 || contain2 || contain3;
                        })
                        .collect(Collectors.toList());
                mAdapter.setArrayList(collect);
            }
        }
    };

    /**
     * Handles four views: the "use my location" row (permission-checked lookup), the
     * located-country row, the clear button and the search field.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_layout_register_country_list_get_current_location) {
            getCurrentLocation(false);
        } else if (view.getId() == R.id.id_layout_current_location_country) {
            // Forwards only when a listener, a model and a matched location item all exist; a
            // failed or pending lookup ignores the tap.
            if (mLocationSelectedListener != null && mModel != null && mLocationItem != null) {
                mLocationSelectedListener.onLocationSelected(mModel.mType, mLocationItem);
            }
        } else if (view.getId() == R.id.shipping_address_search_clear_iv) {
            // Logs a tracking click, clears the text and resets the adapter to the full list.
            BusinessTrackInterface.getInstance().onClickEvent("Country_List_Selector", "ShipAddress_associate_dialog_clear");
            mShippingAddressEdit.setText("");
            mAdapter.setArrayList(mModel == null ? null : mModel.list);
        } else if (view.getId() == R.id.fragment_shipping_address_country_search_et) {
            // Tapping the search field re-arms the list's touch listener so the next upward swipe
            // hides the keyboard again.
            mKeyBoardHidden = false;
        }
    }

    /**
     * Only stores the model; the adapter is refreshed only by notifyDataSetChanged, and the side
     * bar only by notifySideBarChanged.
     */
    public BottomChooserListLayout setModel(BottomChooserModel model) {
        mModel = model;
        return this;
    }

    public BottomChooserListLayout setLocationSelectedListener(OnLocationSelectedListener listener) {
        mLocationSelectedListener = listener;
        return this;
    }

    /**
     * Passes the adapter's current list, which may be the filtered search result, so the position
     * refers to that list rather than to the full model list.
     */
    @Override
    public void onItemClick(View v, int position) {
        if (mListener != null) {
            mListener.onItemClick(v, position, mAdapter.getArrayList());
        }
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        if (mListener != null) {
            return mListener.onItemLongClick(v, position);
        }
        return false;
    }

    /**
     * The in-flight flag is cleared even when the view has been detached, so a later request is
     * allowed; the header is updated only while attached.
     */
    @Override
    public void onPostExecuteCallbackAction(LBSCountryInfo countryInfo) {
        isCallLocationService = false;
        if (!ViewCompat.isAttachedToWindow(this)) {
            return;
        }
        refreshLbsLayout(countryInfo);
    }

    /**
     * Shows the spinner in place of the flag and name, and switches the label to the "current
     * location" text while the lookup runs.
     */
    @Override
    public void onPreExecuteCallbackAction() {

        mImageViewLocationCountryFlag.setVisibility(View.GONE);
        mTextViewLocationCountryName.setVisibility(View.GONE);
        mProgressBarGetLocationCountry.setVisibility(View.VISIBLE);
        mTextViewLocationCountryLabel.setText(R.string.shipping_address_select_current_location);
    }

    public void setBottomListItemClickListener(final OnItemClickCountryListener listener) {
        this.mListener = listener;
    }

    /**
     * Turning the header off removes every header view from the list; turning it back on does not
     * re-add one.
     */
    public BottomChooserListLayout setShowLBSLocation(boolean showLBSLocation) {
        isShowLBSLocation = showLBSLocation;
        if (!isShowLBSLocation) {
            mRecyclerViewExtended.removeAllHeaderView();
        }
        return this;
    }

    /**
     * A null argument still creates a reference, whose get returns null.
     */
    public void setParentDialogFragment(DialogFragment parentDialogFragment) {
        this.mParentDialogFragment = new WeakReference<>(parentDialogFragment);
    }

    /**
     * Receives the chooser type and the matched item when the located-country row is tapped.
     */
    public interface OnLocationSelectedListener {
        void onLocationSelected(CountryChooserBuilder.Type type, BottomChooserModelItem item);
    }
}
