/*
 * A FrameLayout that shows a searchable, fast-scrolling list of states or cities taken from a
 * StateBottomChooserModel and reports the tapped row to an OnItemClickStateListener. Every
 * constructor runs initViews, which inflates the layout, wires the search field, adapter, side bar
 * and touch listener, and reads mModel, mCountryCode and mIsCloseMultiLangInputCountry as they
 * stand at that moment. Each edit of the search text goes through mTextWatcherAddress, which
 * filters mModel.list into the adapter. Item clicks then pass the list currently shown, not the
 * full model list, so positions match what the user sees. An upward drag on the list hides the
 * keyboard once; tapping the search field re-arms that.
 */
package com.alibaba.intl.android.i18n.country.layout;

import android.alibaba.support.base.service.AliSourcingBaseService;
import android.alibaba.support.base.service.pojo.LBSCountryInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.StateChooserBuilder;
import com.alibaba.intl.android.i18n.country.OnItemClickStateListener;
import com.alibaba.intl.android.i18n.country.model.StateBottomChooserModel;
import com.alibaba.intl.android.i18n.country.model.StateBottomChooserModelItem;
import com.alibaba.intl.android.input.DPLInnerEditText;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;
import com.alibaba.intl.android.material.recyclerview.fastscroll.views.FastScrollRecyclerView;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.stream.Collectors;

public class StateBottomChooserListLayout extends FrameLayout implements
    OnItemClickListener, AliSourcingBaseService.LocatedCountryCallback, View.OnClickListener {

    private View mLBSView;
    StateBottomChooserModel mModel;
    private DPLInnerEditText mShippingAddressEdit;

    private boolean mIsCloseMultiLangInputCountry;

    private OnItemClickStateListener mListener;
    private StateBottomChooserAdapter mAdapter;

    private FastScrollRecyclerView mRecyclerViewExtended;
    private ProgressBar mProgressBarGetLocationCountry;
    private View mViewGetCurrentLocation;
    private TextView mTextViewLocationCountryLabel;
    private View mViewCurrentLocation;
    private LoadableImageView mImageViewLocationCountryFlag;
    private TextView mTextViewLocationCountryName;
    private SideBar mSideBar;
    private ImageView mClearSearchDataIv;

    private boolean isCallLocationService = false;
    private boolean isShowLBSLocation = true;
    private LBSCountryInfo mLBSCountryInfo;
    /**
     * Held weakly so this view does not keep the dialog fragment alive after it is dismissed.
     */
    private WeakReference<DialogFragment> mParentDialogFragment = null;
    private StateBottomChooserModelItem mLocationItem;
    private String mCountryCode;

    private boolean mNotShowStateKeyBoard = false;

    /**
     * Clearing the text fires mTextWatcherAddress, which restores the full model list and hides
     * the clear icon.
     */
    public void cleanSearchData() {
        mShippingAddressEdit.setText("");
    }

    public DialogFragment getParentDialogFragment() {
        // Returns null both when no fragment was ever set and when the referenced fragment has
        // already been garbage-collected.
        return (mParentDialogFragment == null) ? null : mParentDialogFragment.get();
    }

    public void initViews(Context context) {
        View.inflate(context,
            R.layout.view_bottom_chooser_list, this);

        mShippingAddressEdit = (DPLInnerEditText) findViewById(R.id.fragment_shipping_address_country_search_et);

        // mModel may be null here when the view was created without a model.
        if (mModel != null && mModel.mType == StateChooserBuilder.Type.STATE) {
            mShippingAddressEdit.setHint(R.string.shipping_address_chooser_state_search_hint);
        } else {
            mShippingAddressEdit.setHint(R.string.shipping_address_chooser_city_search_hint);
        }

        mShippingAddressEdit.addTextChangedListener(mTextWatcherAddress);
        mShippingAddressEdit.setOnClickListener(this);

        // Chooses which characters the search field accepts: the digits string resource when the
        // flag is set, free text otherwise.
        if (mIsCloseMultiLangInputCountry) {
            mShippingAddressEdit.setKeyListener(DigitsKeyListener.getInstance(
                context.getString(R.string.aliuser_str_account_id_digits)));
        } else {
            mShippingAddressEdit.setKeyListener(TextKeyListener.getInstance());
        }
        mShippingAddressEdit.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

        mClearSearchDataIv = (ImageView) findViewById(R.id.shipping_address_search_clear_iv);
        mClearSearchDataIv.setOnClickListener(this);

        mRecyclerViewExtended = (FastScrollRecyclerView) findViewById(R.id.id_list_bottom_chooser);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerViewExtended.setLayoutManager(linearLayoutManager);

        // The adapter is created with the type and country code read now; setting them later does
        // not reach this adapter instance.
        mAdapter = new StateBottomChooserAdapter(getContext(),
            mModel == null ? null : mModel.mType, mCountryCode);
        mRecyclerViewExtended.setAdapter(mAdapter);
        mAdapter.setArrayList(mModel == null ? null : mModel.list);
        mAdapter.setOnItemClickListener(this);
        mSideBar = (SideBar) findViewById(R.id.id_sidebar_layout_bottom_choose_list);
        // The side bar gets both the list and the adapter so it can scroll the list to an index
        // section.
        mSideBar.setListView(mRecyclerViewExtended, mAdapter);

        StateBottomChooserListLayout layout = this;
        // The listener always returns false, so the RecyclerView still receives and handles every
        // touch and scrolls normally.
        mRecyclerViewExtended.setOnTouchListener((v, event) -> {
            if (layout.getContext() == null) {
                return false;
            }
            // lastY is seeded from the first event of each gesture, then updated on every move, up
            // and cancel.
            if (layout.isFirstClick) {
                lastY = event.getY();
                layout.isFirstClick = false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    // 向上滑动时隐藏键盘
                    float currentY = event.getY();
                    // Smaller y means the finger moved up: for example, lastY 500 then currentY
                    // 450 hides the keyboard, and mKeyBoardHidden stops repeat hide calls until
                    // onClick or setKeyBoardHidden clears it.
                    if (currentY < lastY && !layout.mKeyBoardHidden) {
                        KeyboardUtil.hideKeyboard(layout.mShippingAddressEdit);
                        layout.mKeyBoardHidden = true;
                    }
                    lastY = currentY;
                    // UP and CANCEL end the gesture, so the next event reseeds lastY instead of
                    // comparing against the old gesture.
                    if (event.getAction() != MotionEvent.ACTION_MOVE) {
                        layout.isFirstClick = true;
                    }
                    break;
                default:break;
            }
            return false;
        });
    }

    /**
     * Re-pushes mModel.list to the adapter; needed after setModel or after the model list changes,
     * since neither refreshes the adapter by itself. Any active search filter is dropped.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.setArrayList(mModel == null ? null : mModel.list);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.shipping_address_search_clear_iv) {
            BusinessTrackInterface.getInstance().trackPageView("State_List_Selector", "ShipAddress_associate_dialog_clear");
            mShippingAddressEdit.setText("");
            // Setting the text already triggers the watcher's reset; this call sets the full list
            // again directly, including when mModel or its list is null.
            mAdapter.setArrayList(mModel == null ? null : mModel.list);
        } else if (id == R.id.fragment_shipping_address_country_search_et) {
            // Tapping the search field re-arms the hide-on-upward-drag behaviour in the touch
            // listener.
            mKeyBoardHidden = false;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (mListener != null) {
            // Passes the adapter's current list, which may be filtered and may start with the
            // manual entry, so position indexes that list rather than mModel.list.
            mListener.onItemClick(view, position, mAdapter.getArrayList());
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Without a listener a long click is reported as not consumed.
        return mListener != null && mListener.onItemLongClick(view, position);
    }

    @Override
    public void onPostExecuteCallbackAction(LBSCountryInfo lbsCountryInfo) {
        // Only clears the in-progress flag; the located country info passed in is not stored or
        // shown here.
        isCallLocationService = false;
    }


    @Override
    public void onPreExecuteCallbackAction() {
        mImageViewLocationCountryFlag.setVisibility(GONE);
        mTextViewLocationCountryName.setVisibility(GONE);
        mProgressBarGetLocationCountry.setVisibility(VISIBLE);
        mTextViewLocationCountryLabel.setText(R.string.shipping_address_select_current_location);
    }

    public void requestKeyBoardFocus() {
        // Reads mModel.mType without a null check, so a model must be set first. State lists skip
        // the keyboard when setNotShowStateKeyboard(true) was called.
        if (mModel.mType == StateChooserBuilder.Type.STATE && mNotShowStateKeyBoard) {
            return;
        }

        showKeyboard(mShippingAddressEdit);
    }

    public void setBottomListItemClickListener(OnItemClickStateListener listener) {
        mListener = listener;
    }

    public void setCountryCode(String code) {
        mCountryCode = code;
    }

    public void setIsCloseMultiLangInputCountry(boolean isCloseMultiLangInputCountry) {
        mIsCloseMultiLangInputCountry = isCloseMultiLangInputCountry;
    }
    private float lastY;
    private boolean isFirstClick = true;
    private boolean mKeyBoardHidden = false;

    public void setKeyBoardHidden(boolean keyBoardHidden) {
        mKeyBoardHidden = keyBoardHidden;
    }

    /**
     * Returns this for chaining; the adapter keeps its old list until notifyDataSetChanged is
     * called.
     */
    public StateBottomChooserListLayout setModel(StateBottomChooserModel model) {
        mModel = model;
        return this;
    }

    public void setNotShowStateKeyboard(boolean notShowStateKeyBoard) {
        mNotShowStateKeyBoard = notShowStateKeyBoard;
    }

    public void setParentDialogFragment(DialogFragment fragment) {
        mParentDialogFragment = new WeakReference<DialogFragment>(fragment);
    }

    public void showKeyboard(EditText edit) {
        // The field is made focusable first because requestFocus does nothing on a view that
        // cannot take focus; showSoftInput is then called with no flags.
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) edit.getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
    }

    public void showKeyboard() {
        showKeyboard(mShippingAddressEdit);
    }

    private final TextWatcher mTextWatcherAddress = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // The clear icon is shown only while the search text is non-empty.
            if (!TextUtils.isEmpty(charSequence)) {
                mClearSearchDataIv.setVisibility(View.VISIBLE);
            } else {
                mClearSearchDataIv.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // With no model or no list there is nothing to filter, so the adapter is left as it
            // is.
            if (mModel == null || mModel.list == null) {
                return;
            }
            // An empty query restores the full, unfiltered model list.
            if (TextUtils.isEmpty(editable)) {
                mAdapter.setArrayList(mModel.list);
            } else {
                String keyword = editable.toString();

                ArrayList<StateBottomChooserModelItem> filterList =
                    (ArrayList<StateBottomChooserModelItem>) mModel.list.stream()
                               .filter(item -> {
                                   // Matching is a case-insensitive substring test on either name
                                   // or localLangName; null or empty fields never match. For
                                   // example, "new" matches "New York" and "Newfoundland".
                                   String lowerKeyword = keyword.toLowerCase();
                                   boolean name = !TextUtils.isEmpty(item.name) &&
                                                      item.name.toLowerCase().contains(lowerKeyword);
                                   boolean langName = !TextUtils.isEmpty(item.localLangName) &&
                                                          item.localLangName.toLowerCase().contains(lowerKeyword);
                                   return name || langName;
                               })
                               .collect(Collectors.toList());
                // 非美国地区时，把输入内容作为首个手动条目；若与某条目名称一致，则沿用其编码
                if (!"US".equalsIgnoreCase(mCountryCode)){
                    StateBottomChooserModelItem inputManualEntry = new StateBottomChooserModelItem();
                    inputManualEntry.name = keyword;
                    for (StateBottomChooserModelItem item : filterList) {
                        // The exact-match test uses localLangName when present and falls back to
                        // name only when it is empty, so a typed name does not match an item that
                        // has a local name.
                        String localName = TextUtils.isEmpty(item.localLangName) ? item.name : item.localLangName;
                        // If several filtered items match exactly, the last one's code and local
                        // name win, because the loop does not stop at the first match.
                        if(keyword.equalsIgnoreCase(localName)){
                            inputManualEntry.code = item.code;
                            inputManualEntry.localLangName = item.localLangName;
                        }
                    }
                    // Index 0 puts the manual entry above the filtered matches; an unmatched entry
                    // carries only the typed name and no code.
                    filterList.add(0, inputManualEntry);
                }

                mAdapter.setArrayList(filterList);
            }
        }
    };

    /**
     * Private constructors build without a model, so initViews falls back to the city hint and an
     * adapter with a null type and list.
     */
    private StateBottomChooserListLayout(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    private StateBottomChooserListLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }


    private StateBottomChooserListLayout(@NonNull Context context, @Nullable AttributeSet attrs,
        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The model is assigned before initViews so the hint, adapter type and initial list come from
     * it.
     */
    public StateBottomChooserListLayout(@NonNull Context context, StateBottomChooserModel model) {
        super(context);
        mModel = model;
        initViews(context);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StateBottomChooserListLayout(@NonNull Context context, @Nullable AttributeSet attrs,
        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }
}
