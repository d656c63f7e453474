/*
 * Shows a bottom sheet where the user picks a country, then a state, then a city, with one
 * ViewPager page per level and tabs joined by arrows. Each page is a list layout built by the
 * inner adapter over one of three shared models. Lists are fetched through the presenter, which
 * calls back onRequestListSuccess or onRequestListFailed. A tap on a page either requests the next
 * level or, at the deepest allowed level, reports the full selection to the item-select listener.
 * The page count grows as levels get a selection and a non-empty list, capped by mDisplayDeepth.
 * When codes are preset, a bitmask delays the page jump until every pending list has arrived.
 */
package com.alibaba.intl.android.i18n.country.layout;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.CountryChooserItem;
import com.alibaba.intl.android.i18n.base.ICountryChooser;
import com.alibaba.intl.android.i18n.country.CountryChooserContract;
import com.alibaba.intl.android.i18n.country.OnItemClickCountryListener;
import com.alibaba.intl.android.i18n.country.model.BottomChooserModel;
import com.alibaba.intl.android.i18n.country.model.BottomChooserModelItem;
import com.alibaba.intl.android.i18n.country.presenter.CountryChooserPresenter;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ViewLoadStateHelper;

public class BottomChooserLayout extends FrameLayout implements View.OnClickListener, CountryChooserContract.ICountryChooserViewer {

    View mBottomCloseContainer;
    TextView mTitleTextView;
    TabLayout mTabLayout;
    public ViewPager mViewPager;
    ProgressBar mProgressBar;
    ImageView mCloseImageView;
    private OnCloseClickListener mOnCloseClickListener;
    ChooserPageAdapter mPageAdapter;
    String mAddressPageId;
    ICountryChooser.OnItemSelectListener mOnItemSelectListener;
    String mScene;
    private CountryChooserContract.ICountryChooserPresenter mCountryChooserPresenter;
    /**
     * One model per level; the pages, getModel(int) and connect all index these by Type ordinal,
     * so page position equals the level's ordinal.
     */
    BottomChooserModel mCountryModel = new BottomChooserModel(CountryChooserBuilder.Type.COUNTRY);
    BottomChooserModel mStateModel = new BottomChooserModel(CountryChooserBuilder.Type.STATE);
    BottomChooserModel mCityModel = new BottomChooserModel(CountryChooserBuilder.Type.CITY);
    private TextView mErrorTitleTv;
    private TextView mErrorMessageTv;
    private TextView mErrorRefreshTv;
    private LinearLayout mErrorView;
    private View dialogContentView;
    /**
     * Deepest level the user may reach; getCount caps the pages at its ordinal plus one, and click
     * treats a tap on this level as final.
     */
    CountryChooserBuilder.Type mDisplayDeepth = CountryChooserBuilder.Type.COUNTRY;
    // One bit per Type ordinal for list requests still pending from setSelectItem
    private int requestZipFlag = 0;
    /**
     * Page to open once the pending requests finish; null means setModel falls back to
     * requestDeepest.
     */
    private Integer initialDeepest = null;
    /**
     * Highest ordinal passed to setModel in the current batch of requests; reset to zero when the
     * batch completes. It is taken from mDisplayDeepth at construction only, so later
     * setDisplayDeepth calls do not change it.
     */
    private int requestDeepest = mDisplayDeepth.ordinal();
    private boolean isShowLBSLocation = true;
    /**
     * Held weakly so this view does not keep the dialog alive; it is handed to every page layout
     * created in instantiateItem.
     */
    private WeakReference<DialogFragment> mParentDialogFragment = null;

    public BottomChooserLayout(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public BottomChooserLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BottomChooserLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BottomChooserLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    public void setDialogContentView(View dialogContentView) {
        this.dialogContentView = dialogContentView;
    }

    public void setParentDialogFragment(DialogFragment dialogFragment) {
        mParentDialogFragment = new WeakReference<>(dialogFragment);
    }

    public DialogFragment getParentDialogFragment() {
        return mParentDialogFragment != null ? mParentDialogFragment.get() : null;
    }

    /**
     * The presenter is created before inflation so callbacks have a viewer. The adapter exists
     * before the pager receives it, and setupWithViewPager with auto-refresh makes the tabs
     * re-read getPageTitle whenever the adapter is notified.
     */
    public void initViews(Context context) {
        mCountryChooserPresenter = new CountryChooserPresenter(this);
        inflate(context, R.layout.view_bottom_chooser, this);
        mPageAdapter = new ChooserPageAdapter();
        mTitleTextView = findViewById(R.id.id_tv_bottom_chooser_title);
        mTabLayout = findViewById(R.id.id_tab_bottom_chooser);
        mBottomCloseContainer = findViewById(R.id.rl_bottom_chooser_container);
        mCloseImageView = findViewById(R.id.id_iv_bottom_chooser_close);
        mCloseImageView.setOnClickListener(this);
        mProgressBar = findViewById(R.id.id_pb_bottom_chooser);
        addArrowInTabLayout(mTabLayout);
        mViewPager = findViewById(R.id.id_pager_bottom_chooser);
        // A limit of 3 keeps all three level pages alive, so their cached layouts stay attached
        // while the user swipes between them.
        mViewPager.setOffscreenPageLimit(3);
        mTabLayout.setupWithViewPager(mViewPager, true);
        mErrorView = findViewById(R.id.bottom_chooser_error_view);
        mErrorTitleTv = findViewById(R.id.bottom_chooser_error_title);
        mErrorMessageTv = findViewById(R.id.bottom_chooser_error_message);
        mErrorRefreshTv = findViewById(R.id.bottom_chooser_error_refresh_button);
        mErrorRefreshTv.setOnClickListener(this);
        if (mPageAdapter != null) {
            mViewPager.setAdapter(mPageAdapter);
        }
        // On the newest API levels the close container's bottom padding is raised to the
        // navigation bar height plus 8dp, so its content sits above that bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            mBottomCloseContainer.setPadding(mBottomCloseContainer.getPaddingLeft(), mBottomCloseContainer.getPaddingTop(), mBottomCloseContainer.getPaddingRight(), ScreenUtils.getNavigationBarHeight(getContext()) + ScreenUtils.dp2px(8f));
        }
    }

    /**
     * onDetachedFromWindow destroys the presenter but keeps the reference, so on reattach the same
     * presenter is given this view again rather than being rebuilt.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mCountryChooserPresenter == null) {
            mCountryChooserPresenter = new CountryChooserPresenter(BottomChooserLayout.this);
        } else {
            mCountryChooserPresenter.setViewer(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mCountryChooserPresenter != null) {
            mCountryChooserPresenter.onDestroy();
        }
    }

    /**
     * The TabLayout's first child holds the tab views; giving it a tinted arrow as a middle
     * divider draws an arrow between neighbouring tabs, such as country > state.
     */
    private void addArrowInTabLayout(TabLayout tabLayout) {
        View tabView = tabLayout.getChildAt(0);
        if (tabView instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) tabView;
            Drawable iconImg = getContext().getResources().getDrawable(R.drawable.ic_md_arrow_right);
            iconImg.setColorFilter(getResources().getColor(R.color.color_standard_N2_3), PorterDuff.Mode.SRC_IN);
            linearLayout.setDividerDrawable(iconImg);
            linearLayout.setDividerPadding(getResources().getDimensionPixelOffset(R.dimen.dimen_standard_s3));
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
    }

    public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
        this.mOnCloseClickListener = onCloseClickListener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_iv_bottom_chooser_close) {
            if (mOnCloseClickListener != null) {
                mOnCloseClickListener.onCloseClick();
            }
        } else if (v.getId() == R.id.bottom_chooser_error_refresh_button) {
            // A refresh after any failure restarts from the country list, whichever level failed.
            requestList(mScene, CountryChooserBuilder.Type.COUNTRY, null, mAddressPageId);
        }
    }

    /**
     * Skips the request while preset requests are pending or the country list is already loaded,
     * so a preset selection is not raced by a plain country fetch.
     */
    public void firstRequest() {
        if (requestZipFlag == 0 && (mCountryModel.list == null || mCountryModel.list.isEmpty())) {
            requestList(mScene, CountryChooserBuilder.Type.COUNTRY, null, mAddressPageId);
        }
    }

    public BottomChooserLayout setScene(String scene) {
        this.mScene = scene;
        return this;
    }

    public BottomChooserLayout setAddressPageId(String pageId) {
        this.mAddressPageId = pageId;
        return this;
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    @Override
    public void setOnItemSelectListener(ICountryChooser.OnItemSelectListener onItemSelectListener) {
        this.mOnItemSelectListener = onItemSelectListener;
    }

    /**
     * Notifying the adapter makes getCount reapply the new depth cap.
     */
    public void setDisplayDeepth(CountryChooserBuilder.Type displayDeepth) {
        this.mDisplayDeepth = displayDeepth;
        if (mPageAdapter != null) {
            mPageAdapter.notifyDataSetChanged();
        }
    }

    public void setShowLBSLocation(boolean showLBSLocation) {
        this.isShowLBSLocation = showLBSLocation;
        if (mPageAdapter != null) {
            mPageAdapter.notifyDataSetChanged();
        }
    }

    public void setInitialDeepest(Integer initialDeepest) {
        // With no requests pending, a non-null page is applied at once; otherwise it is stored
        // until they finish. A null argument clears any stored page.
        if (mViewPager != null && initialDeepest != null && requestZipFlag == 0) {
            mViewPager.setCurrentItem(initialDeepest);
        } else {
            this.initialDeepest = initialDeepest;
        }
    }

    /**
     * Any type that is not CITY or STATE, including COUNTRY, maps to the country model.
     */
    private BottomChooserModel getModel(CountryChooserBuilder.Type type) {
        BottomChooserModel model;
        switch (type) {
            case CITY: {
                model = mCityModel;
                break;
            }
            case STATE: {
                model = mStateModel;
                break;
            }
            case COUNTRY:
            default: {
                model = mCountryModel;
                break;
            }
        }
        return model;
    }

    private BottomChooserModel getModel(int position) {
        return getModel(CountryChooserBuilder.Type.values()[position]);
    }

    /**
     * Links models through selected items: the previous level's selected item gets this model as
     * children, and this level's selected item gets the next model. For STATE, the selected
     * country's children become the state model and the selected state's children the city model.
     * click later walks these children to clear their isSelect flags.
     */
    private void connect(CountryChooserBuilder.Type type) {
        BottomChooserModel model = getModel(type);
        if (type.ordinal() > 0) {
            BottomChooserModel lastModel = getModel(type.ordinal() - 1);
            if (lastModel.selectedItem != null) {
                lastModel.selectedItem.children = model;
            }
        }
        if (type.ordinal() < CountryChooserBuilder.Type.values().length - 1) {
            BottomChooserModel nextModel = getModel(type.ordinal() + 1);
            if (model.selectedItem != null) {
                model.selectedItem.children = nextModel;
            }
        }
    }

    /**
     * Clearing this level's bit lets setModel tell when every request from setSelectItem has
     * returned.
     */
    @Override
    public void onRequestListSuccess(CountryChooserBuilder.Type type, BottomChooserModel model, String selectedCode) {
        requestZipFlag = requestZipFlag & ~(1 << type.ordinal());
        mViewPager.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorView.setVisibility(View.GONE);
        // When detached, the reply is dropped, but the loading-finished notice below is still
        // sent.
        if (ViewCompat.isAttachedToWindow(this)) {
            if (model != null && model.list != null && !model.list.isEmpty()) {
                setModel(type, model, selectedCode, true);
            } else {
                // An empty list means the previous level has nothing below it, so its choice is
                // final. An empty STATE list calls itemClick(0), clearing state and city and
                // reporting the selection; for COUNTRY this passes -1, which also clears both.
                itemClick(type.ordinal() - 1);
            }
        }
        notifyPageFinishesLoading();
    }

    /**
     * Shows the error view in place of the pager; the refresh button on it restarts from the
     * country list.
     */
    @Override
    public void onRequestListFailed(CountryChooserBuilder.Type type, String code, String errorMsg) {
        requestZipFlag = requestZipFlag & ~(1 << type.ordinal());
        mViewPager.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorView.setVisibility(View.VISIBLE);
        // These three codes select the no-connection wording and a try-again button; any other
        // code gets the default message with a refresh button.
        if ("ANDROID_SYS_NETWORK_ERROR".equals(code) || "ANDROID_SYS_NO_NETWORK".equals(code) || "ANDROID_SYS_MTOP_APICALL_ASYNC_TIMEOUT".equals(code)) {
            mErrorTitleTv.setText(R.string.common_error_title_no_connection);
            mErrorMessageTv.setText(R.string.common_error_message_no_connection);
            mErrorRefreshTv.setText(R.string.checkout_result_button_try_again);
        } else {
            mErrorTitleTv.setText(R.string.common_error_title_default);
            mErrorMessageTv.setText(R.string.common_error_message_default_with_refresh);
            mErrorRefreshTv.setText(R.string.common_refresh);
        }
        // Wiping the failed level's list and selection makes getCount drop that page and any page
        // that depends on it.
        if (ViewCompat.isAttachedToWindow(this)) {
            BottomChooserModel model = getModel(type);
            model.list = null;
            model.selectedItem = null;
            mPageAdapter.notifyDataSetChanged();
        }
        notifyPageFinishesLoading();
    }

    /**
     * Applies a loaded list to a level and selects selectedCode in it. The page jump happens only
     * when no preset request remains pending.
     */
    public void setModel(CountryChooserBuilder.Type type, BottomChooserModel model, String selectedCode, boolean setCurrentItem) {
        requestZipFlag = requestZipFlag & ~(1 << type.ordinal());
        // Example: setSelectItem with country and state codes and neither list loaded sets bits 0
        // and 1. If the state reply comes first, one bit stays set, requestDeepest becomes 1 and
        // the pager does not move. When the country reply clears the last bit, the pager opens
        // initialDeepest, or else page 1.
        requestDeepest = Math.max(requestDeepest, type.ordinal());
        model.setSelectedItem(selectedCode);
        // Fields are copied into the held model rather than replacing it, since page layouts built
        // in instantiateItem were given that instance.
        copyModel(getModel(type), model);
        mPageAdapter.notifyDataSetChanged();
        if (requestZipFlag == 0) {
            if (setCurrentItem) {
                mViewPager.setCurrentItem(initialDeepest != null ? initialDeepest : requestDeepest);
                initialDeepest = null;
            }
            requestDeepest = 0;
        }
        // Linking runs after the copy so the new selectedItem is the one joined to the
        // neighbouring models.
        connect(type);
    }

    /**
     * Presets a country/state/city selection. Empty codes are skipped. Levels whose list is
     * missing are requested with the given country and state codes rather than the current
     * selections, and their bits are set before the requests go out. Levels already loaded are
     * just marked selected.
     */
    public void setSelectItem(String countryCode, String stateCode, String cityCode) {
        List<String> codeList = new ArrayList<>();
        codeList.add(countryCode);
        codeList.add(stateCode);
        codeList.add(cityCode);
        for (int position = 0; position < CountryChooserBuilder.Type.values().length; position++) {
            CountryChooserBuilder.Type type = CountryChooserBuilder.Type.values()[position];
            String code = codeList.get(position);
            BottomChooserModel model = getModel(type);
            // Replies can arrive in any order; each one clears its own bit, and only the last one
            // moves the pager.
            if (!TextUtils.isEmpty(code) && model.list == null) {
                requestZipFlag = requestZipFlag | (1 << type.ordinal());
                requestList(mScene, type, code, countryCode, stateCode, mAddressPageId);
            } else if (!TextUtils.isEmpty(code) && model.list != null) {
                model.setSelectedItem(code);
                mPageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes the parent codes for the request from the current country and state selections; the
     * refresh and click paths use this overload.
     */
    private void requestList(String scene, CountryChooserBuilder.Type type, String code, String pageId) {
        String countryCode = mCountryModel.selectedItem == null ? null : mCountryModel.selectedItem.code;
        String stateCode = mStateModel.selectedItem == null ? null : mStateModel.selectedItem.code;
        requestList(scene, type, code, countryCode, stateCode, pageId);
    }

    /**
     * Shows the spinner and hides the pager and error view until the presenter calls back with
     * success or failure.
     */
    private void requestList(String scene, CountryChooserBuilder.Type type, String code, String countryCode, String stateCode, String pageId) {
        mProgressBar.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.INVISIBLE);
        mErrorView.setVisibility(View.GONE);
        mCountryChooserPresenter.requestList(scene, type, code, countryCode, stateCode, pageId);
    }

    /**
     * A shallow copy: the list and the selected item are shared with the source model, not
     * duplicated.
     */
    private void copyModel(BottomChooserModel destination, BottomChooserModel source) {
        destination.list = source.list;
        destination.defaultTitle = source.defaultTitle;
        destination.selectedItem = source.selectedItem;
    }

    /**
     * Treats the level at position as final. Every deeper level's list and selection is cleared,
     * and the listener gets the current country/state/city triple. Example: position 1 (state)
     * clears only the city; position 0 clears the city and the state.
     */
    private void itemClick(int position) {
        boolean hasSelectListener = false;
        if (position < CountryChooserBuilder.Type.CITY.ordinal()) {
            hasSelectListener = true;
            if (mCityModel.selectedItem != null) {
                mCityModel.selectedItem.isSelect = false;
            }
            mCityModel.selectedItem = null;
            mCityModel.list = null;
        }
        if (position < CountryChooserBuilder.Type.STATE.ordinal()) {
            hasSelectListener = true;
            if (mStateModel.selectedItem != null) {
                mStateModel.selectedItem.isSelect = false;
            }
            mStateModel.selectedItem = null;
            mStateModel.list = null;
        }
        // Only refreshes the pages when a deeper level was cleared, which shrinks getCount.
        if (hasSelectListener) {
            mPageAdapter.notifyDataSetChanged();
        }
        // Deeper entries are null after the clearing above, so the listener sees nothing below the
        // final level.
        if (mOnItemSelectListener != null) {
            mOnItemSelectListener.onItemSelect(mCountryModel.selectedItem, mStateModel.selectedItem, mCityModel.selectedItem);
        }
    }

    /**
     * Both the dialog content view and this view are told loading ended, on success and on failure
     * alike.
     */
    private void notifyPageFinishesLoading() {
        ViewLoadStateHelper.notifyLoadFinished(dialogContentView);
        ViewLoadStateHelper.notifyLoadFinished(this);
    }

    /**
     * Only the page on screen is cleared, through its cached layout; other pages keep their search
     * text.
     */
    public void cleanSearchData() {
        BottomChooserListLayout chooserListLayout = mPageAdapter.mViewArrayMap.get(mViewPager.getCurrentItem());
        if (chooserListLayout != null) {
            chooserListLayout.cleanSearchData();
        }
    }

    public interface OnCloseClickListener {
        void onCloseClick();
    }

    /**
     * Creates one list layout per page position and caches it in mViewArrayMap. destroyItem only
     * removes the view, so instantiateItem re-adds the cached layout instead of rebuilding it.
     */
    public class ChooserPageAdapter extends PagerAdapter {
        /**
         * Cache of page layouts keyed by page position, which equals level ordinal.
         */
        SparseArray<BottomChooserListLayout> mViewArrayMap = new SparseArray<>();

        /**
         * A page exists only if the level above has a selection and this level's list is
         * non-empty. Example: a country picked and a non-empty state list gives 2; a state picked
         * and a non-empty city list gives 3. Tabs show only when more than one page exists.
         */
        @Override
        public int getCount() {
            int count = 1;
            if (mCountryModel.selectedItem != null && mStateModel.list != null && !mStateModel.list.isEmpty()) {
                count = 2;
                if (mStateModel.selectedItem != null && mCityModel.list != null && !mCityModel.list.isEmpty()) {
                    count = 3;
                }
            }
            if (count > 1) {
                mTabLayout.setVisibility(View.VISIBLE);
            } else {
                mTabLayout.setVisibility(View.GONE);
            }
            if (mDisplayDeepth == null) {
                mDisplayDeepth = CountryChooserBuilder.Type.COUNTRY;
            }
            // Example: a count of 3 with the depth set to STATE returns 2, so the city page never
            // appears.
            return Math.min(count, mDisplayDeepth.ordinal() + 1);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        /**
         * Leaves the layout in mViewArrayMap so instantiateItem can reuse it.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        /**
         * The tab shows the selected item's local-language name if set, else its name, else the
         * model's default title; the local name is used only when the name is non-empty.
         */
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            BottomChooserListLayout chooserListLayout = mViewArrayMap.get(position);
            BottomChooserModel model = getModel(position);
            // Tabs re-read titles after each adapter notification, so this also refreshes the
            // page's list and side bar at those moments.
            if (chooserListLayout != null) {
                chooserListLayout.notifyDataSetChanged();
                chooserListLayout.notifySideBarChanged();
            }
            if (model.selectedItem != null && !TextUtils.isEmpty(model.selectedItem.name)) {
                if (TextUtils.isEmpty(model.selectedItem.localLangName)) {
                    return model.selectedItem.name;
                } else {
                    return model.selectedItem.localLangName;
                }
            } else {
                return model.defaultTitle;
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A cached layout is added to the container only if it is detached, which avoids
            // adding the same view twice.
            BottomChooserListLayout chooserListLayout = mViewArrayMap.get(position);
            if (chooserListLayout != null) {
                if (chooserListLayout.getParent() == null) {
                    container.addView(chooserListLayout);
                }
                return chooserListLayout;
            }
            BottomChooserModel model = getModel(position);
            chooserListLayout = new BottomChooserListLayout(getContext(), model, mScene);
            chooserListLayout.setParentDialogFragment(getParentDialogFragment());
            OnBottomListItemClickCountryListener clickListener = new OnBottomListItemClickCountryListener(position);
            chooserListLayout.setBottomListItemClickListener(clickListener);
            chooserListLayout.setLocationSelectedListener(clickListener);
            chooserListLayout.setShowLBSLocation(isShowLBSLocation);
            container.addView(chooserListLayout);
            mViewArrayMap.put(position, chooserListLayout);
            return chooserListLayout;
        }
    }

    /**
     * Bound to one page position; list taps and location picks both go through click, which uses
     * that position to decide between requesting the next level and finishing.
     */
    public class OnBottomListItemClickCountryListener implements OnItemClickCountryListener, BottomChooserListLayout.OnLocationSelectedListener {
        int pagePosition;

        public OnBottomListItemClickCountryListener(int pagePosition) {
            this.pagePosition = pagePosition;
        }

        /**
         * Selection is taken from sourceList at the tapped position, so a filtered or searched
         * list still maps to the right item.
         */
        @Override
        public void onItemClick(View view, int position, ArrayList<BottomChooserModelItem> sourceList) {
            BottomChooserModel model = getModel(pagePosition);
            if (model != null) {
                model.setSelectedItem(position, sourceList);
                // Gray items can be selected in the model, but they trigger no request and no
                // report.
                if (model.selectedItem != null && !model.selectedItem.gray) {
                    click(model.selectedItem);
                    if (mPageAdapter != null) {
                        mPageAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public boolean onItemLongClick(View view, int position) {
            return false;
        }

        /**
         * Selects the located item in this page's model by its code, then follows the same path as
         * a tap.
         */
        @Override
        public void onLocationSelected(CountryChooserBuilder.Type type, BottomChooserModelItem item) {
            BottomChooserModel model = getModel(pagePosition);
            model.setSelectedItem(item.code);
            click(model.selectedItem);
            if (mPageAdapter != null) {
                mPageAdapter.notifyDataSetChanged();
            }
        }

        /**
         * The selectedItem argument must be non-null here, since it is marked selected when a
         * deeper level follows.
         */
        private void click(BottomChooserModelItem selectedItem) {
            BottomChooserModel model = getModel(pagePosition);
            if (mDisplayDeepth == null) {
                mDisplayDeepth = CountryChooserBuilder.Type.COUNTRY;
            }
            // Example: with the depth set to CITY, a tap on the state page (1 < 2) clears every
            // item's flag and those of its children, marks the tapped item and requests the city
            // list. A tap on the city page, or a tap on a level with no loaded list, ends the
            // selection.
            if (pagePosition < mDisplayDeepth.ordinal() && model.list != null) {
                for (BottomChooserModelItem listItem : model.list) {
                    listItem.isSelect = false;
                    if (listItem.children != null && listItem.children.list != null && !listItem.children.list.isEmpty()) {
                        for (BottomChooserModelItem childItem : listItem.children.list) {
                            childItem.isSelect = false;
                        }
                    }
                }
                selectedItem.isSelect = true;
                // The next level's list comes back through onRequestListSuccess; if it is empty,
                // that callback ends the selection at this level.
                requestList(mScene, CountryChooserBuilder.Type.values()[pagePosition + 1], null, mAddressPageId);
            } else {
                // Ends the selection at this page's level and reports it to the item-select
                // listener.
                itemClick(pagePosition);
            }
        }
    }
}
