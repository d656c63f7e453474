/*
 * Implements a bottom-sheet picker for a state and then a city, one ViewPager page per level with
 * a TabLayout header. A tap on a page's list goes to OnBottomListItemClickListener, which either
 * asks StateChooserPresenter for the next level's list or ends the selection through itemClick.
 * Results return through onRequestListSuccess or onRequestListFailed, which store data into the
 * per-level model via setModel. A bitmask of pending requests decides when the pager may jump to
 * the deepest loaded page. Each level owns one StateBottomChooserModel instance that is shared by
 * reference with its page layout and linked to the next level through the selected item's
 * children.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.StateChooserBuilder.Type;
import com.alibaba.intl.android.i18n.base.IStateChooser.OnItemSelectListener;
import com.alibaba.intl.android.i18n.country.OnItemClickStateListener;
import com.alibaba.intl.android.i18n.country.StateChooserContract;
import com.alibaba.intl.android.i18n.country.model.StateBottomChooserModel;
import com.alibaba.intl.android.i18n.country.model.StateBottomChooserModelItem;
import com.alibaba.intl.android.i18n.country.presenter.StateChooserPresenter;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.ToastHelper;

import static com.alibaba.intl.android.i18n.StateChooserBuilder.Type.CITY;
import static com.alibaba.intl.android.i18n.StateChooserBuilder.Type.STATE;
import static com.alibaba.intl.android.i18n.StateChooserBuilder.Type.values;

public class StateBottomChooserLayout extends FrameLayout implements View.OnClickListener, StateChooserContract.IStateChooserViewer {
    TextView mTitleTextView;
    TabLayout mTabLayout;
    ImageView mCloseImageView;
    ProgressBar mProgressBar;
    public ViewPager mViewPager;

    /**
     * One model per level, never replaced: copyModel overwrites its fields so the page layout
     * built around the same instance sees new data without being rebuilt.
     */
    StateBottomChooserModel mStateModel = new StateBottomChooserModel(STATE);
    StateBottomChooserModel mCityModel = new StateBottomChooserModel(CITY);

    ChooserPageAdapter mPageAdapter; // 填充页面数据配置

    String mScene;
    String mAddressPageId;

    public interface OnCloseClickListener{
        public void onCloseClick();
    }
    private StateChooserContract.IStateChooserPresenter mStateChooserPresenter;

    Type mDisplayDeepth = STATE; // 显示的最大道道几级（省或者城市)

    /**
     * Bitmask with one bit per Type ordinal; a set bit means that level's list request is still
     * pending, and 0 means nothing is pending.
     */
    private int requestZipFlag = 0; // 请求标志
    private Integer initialDeepest = null; // 初始化的选中页卡
    private int requestDeepest = mDisplayDeepth.ordinal(); // 跟随初始化的选中页卡调整
    private OnCloseClickListener mOnCloseClickListener;
    OnItemSelectListener mOnItemSelectListener;
    private String mSelectedCity;
    /**
     * Held weakly so this view does not keep the dialog alive; the getter returns null if it was
     * never set or has been collected.
     */
    private WeakReference<DialogFragment> mParentDialogFragment = null;
    private String mCountryCode;
    private boolean mIsCloseMultiLangInputCountry;

    /**
     * item click 点击事件
     */
    public class OnBottomListItemClickListener implements OnItemClickStateListener {

        int pagePosition; // 指示正在操作的page页

        public OnBottomListItemClickListener(int pagePosition) {
            this.pagePosition = pagePosition;
        }

        @Override
        public void onItemClick(View view, int position, ArrayList<StateBottomChooserModelItem> list) {
            // The listener is bound to its page index, so the model is looked up by that index,
            // which is also the level's Type ordinal.
            StateBottomChooserModel model = getModel(pagePosition);
            if (model != null) {
                model.setSelectedItem(position, list);

                StateBottomChooserModelItem selectedItem = model.selectedItem;
                // Gray items are ignored entirely: nothing is requested, no callback fires and the
                // tabs are not refreshed.
                if (selectedItem != null && !selectedItem.gray) {
                    click(selectedItem);
                    // 刷新页卡
                    if(mPageAdapter != null){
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
         * If the item has a code, the page is shallower than the display depth, and the list
         * exists, the next level is loaded; otherwise the tap is final and itemClick reports the
         * selection.
         */
        private void click(StateBottomChooserModelItem selectedItem) {
            StateBottomChooserModel model = getModel(pagePosition);
            if(mDisplayDeepth == null){
                mDisplayDeepth = STATE;
            }
            // 点击当前页卡的 指定 item
            if (!TextUtils.isEmpty(selectedItem.code) && pagePosition < mDisplayDeepth.ordinal()) {// 请求下一级别的列表
                if (model.list != null) {
                    for (StateBottomChooserModelItem stateBottomChooserModelItem : model.list) {
                        // Clears the selection mark on every item of this level and on each item's
                        // linked children list, so only the newly tapped item stays marked.
                        stateBottomChooserModelItem.isSelect = false;
                        if (stateBottomChooserModelItem.children != null && stateBottomChooserModelItem.children.list != null &&
                                !stateBottomChooserModelItem.children.list.isEmpty()) {
                            for (StateBottomChooserModelItem itemStateBottomChooserModelItem : stateBottomChooserModelItem.children.list) {
                                itemStateBottomChooserModelItem.isSelect = false;
                            }
                        }
                    }
                    selectedItem.isSelect = true;

                    // Loads the next level with no keyword; the 4-argument requestList takes the
                    // state code from mStateModel.selectedItem.
                    requestList(mScene, values()[pagePosition + 1], null, mAddressPageId);
                    return;
                }
            } // else 当前item 是最下级
            itemClick(pagePosition);
        }
    }

    /**
     * Only this constructor sets the country code; with the other constructors it stays null until
     * nothing sets it.
     */
    public StateBottomChooserLayout(@NonNull Context context, String countryCode) {
        super(context);
        mCountryCode = countryCode;
        initViews(context);
    }

    public DialogFragment getParentDialogFragment() {
        if(mParentDialogFragment != null){
            return mParentDialogFragment.get();
        } else {
            return null;
        }
    }

    public void setParentDialogFragment(DialogFragment dialogFragment) {
        mParentDialogFragment = new WeakReference<>(dialogFragment);
    }

    public StateBottomChooserLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StateBottomChooserLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StateBottomChooserLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    public void initViews(Context context) {
        // The presenter is created before inflation so it exists before any request;
        // onAttachedToWindow rebinds it later if the view is reattached.
        mStateChooserPresenter = new StateChooserPresenter(this);

        View.inflate(context, R.layout.view_bottom_chooser, this);

        mPageAdapter = new ChooserPageAdapter();

        mTitleTextView = findViewById(R.id.id_tv_bottom_chooser_title);
        mTabLayout = findViewById(R.id.id_tab_bottom_chooser);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_START);  // 页卡靠起始端排列
        mCloseImageView = findViewById(R.id.id_iv_bottom_chooser_close);
        mCloseImageView.setOnClickListener(this);

        mProgressBar =findViewById(R.id.id_pb_bottom_chooser);
        addArrowInTabLayout(mTabLayout); // 添加箭头

        mViewPager = findViewById(R.id.id_pager_bottom_chooser);
        // Keeps up to three pages on each side of the current one, so the page layouts stay
        // attached while the user switches tabs.
        mViewPager.setOffscreenPageLimit(3);
        // With autoRefresh true, the tabs are rebuilt whenever the adapter calls
        // notifyDataSetChanged, which is how the page count and titles reach the header.
        mTabLayout.setupWithViewPager(mViewPager, true);

        if(mPageAdapter != null){
            mViewPager.setAdapter(mPageAdapter);
        }

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // When a tab is selected, the cached layout for that page is told to let its
                // keyboard show again.
                StateBottomChooserListLayout itemLayout = mPageAdapter.mViewArrayMap.get(tab.getPosition());

                if (itemLayout != null) {
                    itemLayout.setKeyBoardHidden(false);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public void setSelectedCity(String selectedCity) {
        mSelectedCity = selectedCity;
    }

    private void addArrowInTabLayout(TabLayout tabLayout) {
        // The tab strip is the first child of the TabLayout; its divider drawable is used to place
        // a tinted arrow between tabs only (SHOW_DIVIDER_MIDDLE), never before the first tab or
        // after the last.
        if (tabLayout.getChildAt(0) instanceof LinearLayout) {
            LinearLayout targetLayout = (LinearLayout) tabLayout.getChildAt(0);

            Drawable arrowDrawable = getContext().getResources().getDrawable(R.drawable.ic_md_arrow_right);
            arrowDrawable.setColorFilter(getResources().getColor(R.color.T1_2), PorterDuff.Mode.SRC_IN);
            targetLayout.setDividerDrawable(arrowDrawable);

            targetLayout.setDividerPadding(getResources().getDimensionPixelOffset(R.dimen.dimen_standard_s3));

            targetLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_iv_bottom_chooser_close) {
            if(mOnCloseClickListener != null){
                mOnCloseClickListener.onCloseClick();
            }
        }
    }

    /**
     * Page layouts are created lazily and kept in mViewArrayMap by position, so a page that was
     * removed from the pager is re-added rather than rebuilt.
     */
    public class ChooserPageAdapter extends PagerAdapter {

        SparseArray<StateBottomChooserListLayout> mViewArrayMap = new SparseArray<>();

        /**
         * Starts at one page and adds a second once a state is selected and the city list has
         * items, then caps the count at the display depth's ordinal plus one. For example, two
         * candidate pages with a depth whose ordinal is 0 give one page. This also makes the tab
         * row visible.
         */
        @Override
        public int getCount() {
            int pageCount = 1;

            if (mStateModel.selectedItem != null &&
                    mCityModel.list != null && !mCityModel.list.isEmpty()) {
                pageCount++;

            }
            mTabLayout.setVisibility(VISIBLE);
            // A null depth from setDisplayDeepth is reset to STATE here and in click, so the count
            // never dereferences null.
            if(mDisplayDeepth == null){
                mDisplayDeepth = STATE;
            }
            return Math.min(pageCount, mDisplayDeepth.ordinal() + 1);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        // 根据页卡状态,更新文字
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are queried on every adapter refresh, so this is also where an existing
            // page's list is told to redraw.
            StateBottomChooserListLayout itemLayout = mViewArrayMap.get(position);
            StateBottomChooserModel model = getModel(position);

            if (null != itemLayout) {
                itemLayout.notifyDataSetChanged();
            }
            if (model.mType == STATE) {
                return getResources().getString(R.string.shipping_address_chooser_state_head_title);
            } else {
                return getResources().getString(R.string.shipping_address_chooser_city_head_title);
            }
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            StateBottomChooserListLayout itemLayout = mViewArrayMap.get(position);
            if (null != itemLayout) {
                // destroyItem only detaches the view while the cache keeps it, so a cached layout
                // may have no parent and must be added back.
                if (itemLayout.getParent() == null) {
                    container.addView(itemLayout);
                }
                return itemLayout;
            }

            final StateBottomChooserModel model = getModel(position);

            itemLayout = new StateBottomChooserListLayout(getContext(), model);
            itemLayout.setParentDialogFragment(getParentDialogFragment());
            // The click listener is bound to this page's position, which links taps back to the
            // correct level model.
            itemLayout.setBottomListItemClickListener(new OnBottomListItemClickListener(position));
            itemLayout.setCountryCode(mCountryCode);
            // The country code and flag are passed in only when a layout is first built; cached
            // layouts keep the values they were built with.
            itemLayout.setIsCloseMultiLangInputCountry(mIsCloseMultiLangInputCountry);

            // When a city was preselected and the city level was requested, the state page starts
            // without its keyboard so that it does not cover the city page.
            if (requestDeepest == CITY.ordinal() && !TextUtils.isEmpty(mSelectedCity)) {
                itemLayout.setNotShowStateKeyboard(position == STATE.ordinal()); // 如果有city有数据的话,state上不需要键盘存在
            }

            container.addView(itemLayout);
            mViewArrayMap.put(position, itemLayout);

            return itemLayout;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // The removed view stays in mViewArrayMap for later reuse by instantiateItem.
            container.removeView((View) object);
        }
    }

    private StateBottomChooserModel getModel(int position) {
        // Maps a page index to a level through Type ordinals; an index outside values() throws.
        return getModel(values()[position]);
    }

    private StateBottomChooserModel getModel(Type type) {
        // Any type other than CITY falls through to the state model.
        switch (type) {
            case CITY:
                return mCityModel;
            case STATE:
            default:
                return mStateModel;
        }
    }

    private void requestList(String sceneTag, Type type, String keyWord, String bottomDialogFragmentAddressPageId) {
        // The state code for the request is the code of the currently selected state, or null if
        // no state is selected.
        requestList(sceneTag, type, keyWord, mCountryCode, mStateModel.selectedItem == null ? null : mStateModel.selectedItem.code, bottomDialogFragmentAddressPageId);
    }

    private void requestList(String sceneTag, Type type, String keyWord, String countryCode, String stateCode, String bottomDialogFragmentAddressPageId) {
        // The pager stays hidden and the spinner shown until onRequestListSuccess or
        // onRequestListFailed swaps them back.
        mProgressBar.setVisibility(VISIBLE);
        mViewPager.setVisibility(INVISIBLE);

        mStateChooserPresenter.requestList(sceneTag, type, keyWord, countryCode, stateCode, bottomDialogFragmentAddressPageId);
    }

    // 点击一个item之后的响应
    // 先刷新数据,指定下一个请求的item
    // 触发回调
    private void itemClick(int position) {
        // Levels deeper than the tapped position are cleared (selection mark, selected item and
        // list), so getCount drops their pages on the refresh below.
        boolean needNotify = false;
        if (position < CITY.ordinal()) {
            if (mCityModel.selectedItem != null) {
                mCityModel.selectedItem.isSelect = false;
            }
            mCityModel.selectedItem = null;
            mCityModel.list = null;
            needNotify = true;
        }
        if (position < STATE.ordinal()) {
            if (mStateModel.selectedItem != null) {
                mStateModel.selectedItem.isSelect = false;
            }
            mStateModel.selectedItem = null;
            mStateModel.list = null;
            needNotify = true;
        }
        // 刷新UI
        if(needNotify){
            mPageAdapter.notifyDataSetChanged(); // 当前是页卡,为了调整显示的页卡
        }

        // The listener always receives both levels' current selections, either of which may be
        // null after the clearing above.
        if(mOnItemSelectListener != null){
            mOnItemSelectListener.onItemSelect(mStateModel.selectedItem, mCityModel.selectedItem);
        }
    }

    // 请求第一级列表数据 -- 供外界使用
    public void firstRequest(){
        // 还在请求 或者，已经有数据了
        if (requestZipFlag != 0 ||
                (mStateModel.list != null && !mStateModel.list.isEmpty())) {
            // Skips the request when any request is pending or the state list is already
            // non-empty. This request does not set a pending bit itself.
            return;
        }

        // 第一个item 的请求开启, 请求入参为空
        requestList(mScene, STATE, null, mAddressPageId);
    }

    // 清除当前及之前页卡的搜索数据
    public void cleanSearchData(){
        // 针对当前显示的页卡
        int viewIndex = mViewPager.getCurrentItem();
        // Clears the search text on the current page and every page before it; pages with no
        // cached layout are skipped.
        for (int i = 0; i<= viewIndex; i++) {
            StateBottomChooserListLayout itemLayout = mPageAdapter.mViewArrayMap.get(i);
            if(itemLayout != null){
                itemLayout.cleanSearchData();
            }
        }
    }

    // 从请求序列中移出当前的请求,并且把初始界面设置跳至最大的请求设置
    public void setModel(Type type, StateBottomChooserModel model, String initialSelectedData, boolean shouldShowFirst) {
        // Clears this level's pending bit and records the deepest level loaded so far in this
        // batch.
        requestZipFlag = requestZipFlag & ~(1 << type.ordinal());
        requestDeepest = Math.max(requestDeepest, type.ordinal());

        // The initial selection is applied to the incoming model before its fields are copied into
        // the long-lived one.
        model.setSelectedItem(initialSelectedData);
        copyModel(getModel(type), model);

        mPageAdapter.notifyDataSetChanged();

        // The pager moves only after the last pending response. For example, with two requests
        // pending (flag 3), the first result leaves the flag at 1 and does nothing; the second
        // reaches 0 and jumps to initialDeepest if one is stored, otherwise to requestDeepest.
        if (requestZipFlag == 0) {
            if (shouldShowFirst) {
                mViewPager.setCurrentItem(initialDeepest == null ? requestDeepest : initialDeepest);
                initialDeepest = null;
            }
            // Reset once the batch completes, so the next batch starts counting depth from 0.
            requestDeepest = 0;
        }
        // Runs after the copy, so the links point at the updated selected items.
        connect(type);
    }

    @Override
    public void onRequestListSuccess(Type type, StateBottomChooserModel model, String initialData) {
        requestZipFlag = requestZipFlag & ~(1 << type.ordinal());
        mViewPager.setVisibility(VISIBLE);
        mProgressBar.setVisibility(INVISIBLE);
        // Data is applied only while attached. A detached view still clears the pending bit and
        // restores the pager and spinner.
        if(ViewCompat.isAttachedToWindow(this)){
            if (model != null && model.list != null && !model.list.isEmpty()) {
                setModel(type, model, initialData, true);
            } else {
                // An empty result means the previous level has no children, so its selection is
                // treated as final and reported.
                itemClick(type.ordinal()-1);
            }
        }

        // 弹出键盘
        StateBottomChooserListLayout itemLayout = mPageAdapter.mViewArrayMap.get(mViewPager.getCurrentItem());
        if(itemLayout != null){
            // The keyboard opens on the current page only for a city list that arrived without
            // preselected data.
            if(type == CITY && initialData == null){
                itemLayout.showKeyboard();
            }
        }
    }

    @Override
    public void onRequestListFailed(Type type, String initialData) {
        requestZipFlag = requestZipFlag & ~(1 << type.ordinal());
        mViewPager.setVisibility(VISIBLE);
        mProgressBar.setVisibility(INVISIBLE);
        if(ViewCompat.isAttachedToWindow(this)){
            // 提示 服务器挂了
            ToastHelper.showToast(getContext(), getResources().getString(R.string.severerror), Toast.LENGTH_LONG);
            // When attached, a failure clears this level's model, shows a server-error toast, and
            // ends the selection at the previous level, just as an empty result does.
            StateBottomChooserModel model = getModel(type);
            model.list = null;
            model.selectedItem = null;
            mPageAdapter.notifyDataSetChanged();
            itemClick(type.ordinal() - 1);
        }


    }

    public StateBottomChooserLayout setScene(String scene) {
        mScene = scene;
        return this;
    }

    public StateBottomChooserLayout setAddressPageId(String addressPageId) {
        mAddressPageId = addressPageId;
        return this;
    }

    public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener){
        mOnCloseClickListener = onCloseClickListener;
    }

    @Override
    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        mOnItemSelectListener = onItemSelectListener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Because onDetachedFromWindow destroys the presenter, reattaching rebinds this view to it
        // through setViewer.
        if(mStateChooserPresenter == null){
            mStateChooserPresenter = new StateChooserPresenter(this);
        }else{
            mStateChooserPresenter.setViewer(this);
        }
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void setDisplayDeepth(Type DisplayDeepth) {
        mDisplayDeepth = DisplayDeepth;
        // 刷新tab个数
        if(mPageAdapter != null){
            mPageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(mStateChooserPresenter != null){
            mStateChooserPresenter.onDestroy();
        }
    }

    /**
     * Copies fields into the long-lived instance instead of replacing it, because page layouts and
     * children links hold that instance.
     */
    private void copyModel(StateBottomChooserModel dest,StateBottomChooserModel src){
        dest.list = src.list;
        dest.defaultTitle = src.defaultTitle;
        dest.selectedItem = src.selectedItem;
        // type不变,就不拷贝了
    }

    /**
     * requestList之后：结束此model一些必要的事情
     */
    private void connect(Type completeModelType){
        // Links the levels through the selected items: the previous level's selected item gets
        // this model as children, and this level's selected item gets the next model. click later
        // walks these links.
        StateBottomChooserModel currentModel = getModel(completeModelType);
        if(completeModelType.ordinal() > 0){ // 不是第一个
            StateBottomChooserModel previousModel = getModel(completeModelType.ordinal() - 1);
            if(previousModel.selectedItem != null){
                previousModel.selectedItem.children = currentModel; // 把前一个选中item的、选中的更新 引用 本类
            }
        }
        if(completeModelType.ordinal() < values().length -1){  // 不是最后一个
            StateBottomChooserModel nextModel = getModel(completeModelType.ordinal() + 1);
            // With no selected item at this level, no forward link is made.
            if(currentModel.selectedItem != null){ // 可能这个item本身就不选中
                currentModel.selectedItem.children = nextModel;
            }
        }
    }

    public View getTabView(TabLayout tabLayout, int position){
        TabLayout.Tab tabAtIndex = tabLayout.getTabAt(position);
        Field tabIndicator = null;
        try {
            // Reads TabLayout.Tab's private customView field by reflection; a missing field gives
            // null, and an access failure leaves the result null as well.
            tabIndicator = TabLayout.Tab.class.getDeclaredField("customView");
        } catch (NoSuchFieldException e) {
            return null;
        }
        tabIndicator.setAccessible(true);
        View indicatorView = null;
        try {
            indicatorView = (View) tabIndicator.get(tabAtIndex);
        } catch (IllegalAccessException e) {
        }
        return indicatorView;
    }

    public void requestKeyBoardFocus(){
        // Runs after 600 ms so the current page's layout exists and is attached before focus and
        // the keyboard are requested.
        postDelayed(()->{
            StateBottomChooserListLayout itemLayout = mPageAdapter.mViewArrayMap.get(mViewPager.getCurrentItem());
            if(itemLayout != null){
                itemLayout.requestKeyBoardFocus();
                itemLayout.setKeyBoardHidden(false);
            }
        }, 600);
    }

    public void notifyDataSetChanged(){
        postDelayed(() -> {
            // Runs after 200 ms and refreshes only the current page, only when the cache holds
            // more entries than the current index.
            if (mPageAdapter.mViewArrayMap.size() > mViewPager.getCurrentItem()) {
                StateBottomChooserListLayout listLayout = mPageAdapter.mViewArrayMap.get(mViewPager.getCurrentItem());
                if(listLayout != null){
                    listLayout.notifyDataSetChanged();
                }
            }
        }, 200);
    }

    public void setInitialDeepest(Integer deepest) {
        // With no requests pending, a non-null depth moves the pager at once; otherwise it is
        // stored until they finish. A null value clears any stored depth.
        if (mViewPager != null && deepest != null && requestZipFlag == 0) {
            mViewPager.setCurrentItem(deepest);
            return;
        }
        initialDeepest = deepest;
    }

    // 按级别设置选中项, 还没有列表数据的级别先发起请求
    public void setSelectItem(Type type, String countryCode, String stateCode, String cityCode) {
        // Index 0 holds the state code and index 1 the city code, paired with values() in order.
        List<String> selectedCodes = new ArrayList<>();
        selectedCodes.add(stateCode);
        selectedCodes.add(cityCode);
        for (int i = 0; i < values().length; i++) {
            Type currentType = values()[i];
            String selectedCode = selectedCodes.get(i);
            StateBottomChooserModel model = getModel(currentType);
            // Each level up to the requested type that has no list yet is requested, with its code
            // as the keyword. The city level is skipped when the state code is the literal string
            // "null".
            if (type.ordinal() >= currentType.ordinal() && model.list == null
                    && (currentType != CITY || !"null".equals(stateCode))) {
                // The pending bit is set before the request, so setModel waits for every request
                // in this batch before moving the pager.
                requestZipFlag |= 1 << currentType.ordinal();
                requestList(mScene, currentType, selectedCode, countryCode, stateCode, mAddressPageId);
            } else if (model.list != null) {
                model.setSelectedItem(selectedCode);
                mPageAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setIsCloseMultiLangInputCountry(boolean isCloseMultiLangInputCountry) {
        mIsCloseMultiLangInputCountry = isCloseMultiLangInputCountry;
        // Triggers the adapter refresh; pages take the flag in instantiateItem.
        if (mPageAdapter != null) {
            mPageAdapter.notifyDataSetChanged();
        }
    }
}
