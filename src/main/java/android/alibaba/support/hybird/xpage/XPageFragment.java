/*
 * Shows one page of an X-page layout: an optional top-tabs web view above a ViewPager2 whose pages
 * are hybrid web fragments, one per frame of a page held in an activity-scoped view model. The
 * arguments decide the mode. A page index picks a page from the shared data and renders it in
 * onViewCreated, while index -1 starts from a single HybridRequest shown as one page until update
 * supplies the data, and that entry fragment is kept by reusing its item id. A child-fragment
 * lifecycle callback prefetches or redraws the pages next to the current one and recycles the
 * others. The pre-render flag routes loading through the view model's web-view handler and is
 * cleared on the first resume. Messages and page selection reach the top tabs through fireEvent
 * and the frame fragments through their global event callback.
 */
package android.alibaba.support.hybird.xpage;

import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.alibaba.support.hybird.FragmentHybridCommon;
import android.alibaba.support.hybird.view.HybridWebView;
import android.alibaba.support.hybird.view.WebViewType;
import android.alibaba.support.hybird.xpage.viewmodel.XPageDataViewModel;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.interfaces.IHybridActivityBase;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.android.intl.hybrid.models.IHybridWebSettings;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import unnamed.RequestParamsBuilder;
import unnamed.Logger5;
import unnamed.ViewPagerHelper;

/**
 * Implements the page-load listener only to pass results on to the listener set through
 * setPageLoadListener.
 */
public class XPageFragment extends ParentBaseFragment implements IWebViewPageLoadListener {


    /**
     * These three argument keys are written by the four-argument newInstance and read by
     * initParamsFromIntent, which also accepts them from the host activity's intent extras.
     */
    public static final String ARGS_PAGE_INDEX = "pageIndex";
    public static final String ARGS_IS_FIRST_X_PAGE = "isFirstXPage";
    public static final String ARGS_IS_PRE_RENDER = "isFreRender";
    private static String TAG = "XPageFragment";
    /**
     * FragmentStateAdapter tags each child fragment it adds as this prefix plus the item id, so
     * prefix + getItemId(position) finds the fragment for a page in the child manager.
     */
    private static String PREFIX_FRAGMENT_TAG = "f";
    private ViewPager2 vp_pages;
    private FrameLayout fl_top_tabs;
    private HybridWebView mTopTabsWebView;
    private XPageDataViewModel mXPageDataViewModel;
    /**
     * Set at the start of every loadTopTabWebView call, even when that call returns early, so
     * onResume does not start the load again.
     */
    private boolean mIsTopWebViewHasBeenLoad = false;
    private XPageDataViewModel.XPage mXPage;
    //当降成请求单Url时，保存HybridRequest供Fragment渲染
    protected HybridRequest mHybridRequest;
    private boolean mIsFirstXPage = false;
    /**
     * True only until the first onResume. While it is set, the top-tab load and the current page's
     * pre-render are posted to the view model's web-view handler, and page-change events and
     * neighbour prefetch are skipped.
     */
    private boolean mIsPreRender = false;
    /**
     * A value of -1 means the fragment started from a single HybridRequest rather than from a page
     * of the shared data.
     */
    private int mPageIndex = 0;
    private XPageDataViewModel.XPageData mXPageData;

    private IWebViewPageLoadListener mPageLoadListener = null;
    /**
     * Position of the entry page in the pager; stays 0 until renderXPage sets it to the top tabs'
     * selected index for the first X page.
     */
    private int mEntryPagePosition = 0;
    /**
     * Item id of the entry page, taken from the request url's hashCode. getItemId returns it for
     * the entry position and containsItem accepts it, so the fragment built for the single url
     * survives the switch to the full frame list.
     */
    private long mEntryPageItemId = 0;
    private FragmentManager mFragmentManager = null;
    /**
     * Kept in a field so onViewCreated can replace it and onDestroy can unregister it.
     */
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallback = null;

    private XPageActivity mParentActivity = null;

    /**
     * Adds the shared page metadata first, then this view's kind ("top" or "page"), its index,
     * page id and url query. Frame indexes take the form pageIndex-frameIndex, e.g. "2-1" for
     * frame 1 of page 2.
     */
    private void addMetaData(HybridWebView webView, String type, String idx, String pageId, String pageUrlQuery) {
        webView.addMetaData(mXPageData.getBasePageMetaData());
        webView.addMetaData("Position", type);
        webView.addMetaData("PageIdx", idx);
        webView.addMetaData("PageId", pageId);
        webView.addMetaData("PageQuery", pageUrlQuery);
    }

    /**
     * Returns null when the child manager is not set yet or no fragment carries the tag. The cast
     * relies on the adapter creating only FragmentHybridCommon pages.
     */
    private FragmentHybridCommon getTargetHybridFragment(int position) {
        if (mFragmentManager == null) {
            return null;
        }
        String tag = "";
        if (vp_pages != null && vp_pages.getAdapter() != null) {
            tag = PREFIX_FRAGMENT_TAG + vp_pages.getAdapter().getItemId(position);
        }
        final FragmentHybridCommon fragment = (FragmentHybridCommon) mFragmentManager.findFragmentByTag(tag);
        return fragment;
    }

    /**
     * Reached directly from renderXPage, from a post to the web-view handler when pre-rendering,
     * or from onResume if that post has not run yet.
     */
    private void loadTopTabWebView() {
        mIsTopWebViewHasBeenLoad = true;
        if (mTopTabsWebView == null || mXPage == null || mXPage.top_tabs == null) {
            return;
        }

        XPageDataViewModel.XPageUnit xPageUnit = mXPage.top_tabs;
        String url = xPageUnit.url;
        // core type 3 loads the url without the extra request headers
        if (mTopTabsWebView.getCurrentViewCoreType() != 3) {
            mTopTabsWebView.loadUrl(url, RequestParamsBuilder.addCommonParams(null));
        } else {
            mTopTabsWebView.loadUrl(url);
        }
    }

    /**
     * Single-url entry point: marks the fragment as the first X page with page index -1 and no
     * pre-render, so onViewCreated shows the request as one page and does not call update.
     */
    public static XPageFragment newInstance(HybridRequest request) {
        return newInstance(request, true, -1, false);
    }

    /**
     * Requires mXPage to be set, as update does before calling. Builds a fresh top-tabs web view
     * if the page has one, then positions the pager and links tab selection and swipes in both
     * directions.
     */
    private void renderXPage() {
        int currentSelectIndex = 0;
        boolean hasTopTabs = false;
        if (mXPage.top_tabs != null) {
            ViewGroup.LayoutParams params = fl_top_tabs.getLayoutParams();
            XPageDataViewModel.TopTabs topTabs = mXPage.top_tabs;
            params.height = topTabs.height;
            fl_top_tabs.setLayoutParams(params);
            if (mTopTabsWebView != null) {
                // A top-tabs view left from an earlier render is removed and destroyed before the
                // new one takes its place.
                fl_top_tabs.removeView(mTopTabsWebView);
                mTopTabsWebView.destroy();
            }
            mTopTabsWebView = new HybridWebView(getContext(), WebViewType.TOP_TABS, topTabs.key);
            IHybridWebSettings settings = mTopTabsWebView.getHybridWebSettings();
            settings.setUserAgentString(settings.getUserAgentString() + " HavanaSession,UT4Aplus/0.2.29");
            addMetaData(mTopTabsWebView, "top", String.valueOf(mPageIndex), topTabs.getPageId(), topTabs.getPageUrlQuery());
            // Stays 0 (transparent) when the color string is empty or Color.parseColor rejects it.
            int webViewBackgroundColor = 0;
            try {
                if (!TextUtils.isEmpty(topTabs.background_color)) {
                    webViewBackgroundColor = Color.parseColor(topTabs.background_color);
                }
            } catch (Throwable e) {
                // No ops
            }
            mTopTabsWebView.setBackgroundColor(webViewBackgroundColor);

            //设置顶部TabsWebView的参数
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            mTopTabsWebView.setLayoutParams(layoutParams);

            fl_top_tabs.removeAllViews();
            fl_top_tabs.addView(mTopTabsWebView);

            // When pre-rendering, the load is posted to the view model's web-view handler instead
            // of running now; onResume runs it if the post has not run by then.
            if (mIsPreRender) {
                mTopTabsWebView.setPreRender(true);
                mXPageDataViewModel.getWebViewHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadTopTabWebView();
                    }
                });
            } else {
                loadTopTabWebView();
            }
            fl_top_tabs.setVisibility(View.VISIBLE);
            Logger5.debug(TAG, "show topTabsWebView");
            // Later property updates can hide the tabs (INVISIBLE keeps their space) or change
            // their height; a null field leaves the current value as it is.
            topTabs.getTopTabPropertiesLiveData().observe(getViewLifecycleOwner(), (properties) -> {
                Logger5.debug(TAG, "update toptabs properties");
                if (properties.visible != null) {
                    Logger5.debug(TAG, "update toptabs visbile to " + (properties.visible));
                    fl_top_tabs.setVisibility(properties.visible ? View.VISIBLE : View.INVISIBLE);
                }
                if (properties.height != null) {
                    Logger5.debug(TAG, "update toptabs height to " + (properties.height));
                    ViewGroup.LayoutParams params1 = fl_top_tabs.getLayoutParams();
                    params1.height = properties.height;
                    fl_top_tabs.setLayoutParams(params1);
                }
            });
            // The top tabs' selected index decides which frame is shown first.
            currentSelectIndex = topTabs.getTopTabSelectedIndex().getValue();

            hasTopTabs = true;
        } else {
            Logger5.debug(TAG, "topTabsWebView is null");
        }
        // Setting the limit to the item count keeps every frame's fragment alive instead of
        // letting ViewPager2 drop far pages.
        vp_pages.setOffscreenPageLimit(vp_pages.getAdapter().getItemCount());
        // A normal page jumps straight to the selected frame. For the first X page, the fragment
        // already shown for the single url is kept as the entry and given this frame's key and
        // metadata.
        if (!mIsFirstXPage) {
            vp_pages.setCurrentItem(currentSelectIndex, false);
            vp_pages.getAdapter().notifyDataSetChanged();
        } else if (mIsFirstXPage) {
            mEntryPagePosition = currentSelectIndex;
            // The entry fragment still carries the tag built from the url hash, because getItemId
            // returns mEntryPageItemId for mEntryPagePosition.
            Fragment fragment = mFragmentManager.findFragmentByTag(PREFIX_FRAGMENT_TAG + mEntryPageItemId);
            if (fragment != null) {

                FragmentHybridCommon flexible = (FragmentHybridCommon) fragment;
                XPageDataViewModel.XPageUnit xPageUnit = mXPage.frames.get(currentSelectIndex);
                flexible.setXPageUnitKey(xPageUnit.key);
                HybridWebView webView = flexible.getWebView();
                if (webView != null) {
                    addMetaData(webView, "page", mPageIndex + "-" + currentSelectIndex, xPageUnit.getPageId(), xPageUnit.getPageUrlQuery());
                }
            }
            // Because containsItem accepts mEntryPageItemId, this refresh swaps the single-page
            // list for the frames without removing the entry fragment.
            vp_pages.getAdapter().notifyDataSetChanged();
            // Position 0 needs no move, since the pager already shows it.
            if (mEntryPagePosition != 0) {
                vp_pages.setCurrentItem(mEntryPagePosition, false);
            }

        }
        // Tab taps in the top web view reach the pager through this LiveData, with smooth
        // scrolling.
        if (hasTopTabs) {
            mXPage.top_tabs.getTopTabSelectedIndex().observe(getViewLifecycleOwner(), (index) -> {
                Logger5.debug(TAG, "switch toptabs index" + index);
                vp_pages.setCurrentItem((Integer) index, true);
            });
        }
        // Swipes flow the other way. The new index goes to the top tabs as an "xpage_swiperchange"
        // event, e.g. {"index":2}, and a page whose web view has not loaded a url asks the handler
        // to prepare a web view. Nothing is sent while pre-rendering.
        vp_pages.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Logger5.debug(TAG, "onPageSelected" + position);
                super.onPageSelected(position);
                if (!mIsPreRender) {
                    FragmentHybridCommon fragment = getTargetHybridFragment(position);
                    if (fragment == null
                            || !fragment.isHasBeenLoadUrl()) {
                        if (mXPageDataViewModel.isWebViewHandlerValid()) {
                            mXPageDataViewModel.getWebViewHandler().prepareWebView();
                        }
                    }
                    if (mTopTabsWebView != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("index", position);
                        mTopTabsWebView.fireEvent("xpage_swiperchange", jsonObject.toJSONString());
                    }
                }
            }
        });

    }

    /**
     * Pages come from mXPage.frames; with no frame list the adapter falls back to one page showing
     * mHybridRequest.
     */
    public RecyclerView.Adapter<?> createViewPagerAdapter (){
        return new FragmentStateAdapter(this) {


            public final IHybridActivityBase getHybridActivity(Context context) {
                if (context != null && context instanceof IHybridActivityBase) {
                    return (IHybridActivityBase) context;
                }
                return null;
            }

            @Override
            public boolean containsItem(long itemId) {
                // Returning true for the entry id stops FragmentStateAdapter from removing the
                // entry fragment after notifyDataSetChanged.
                if (itemId == mEntryPageItemId) {
                    return true;
                }
                if (mXPage != null && mXPage.frames != null) {
                    for (XPageDataViewModel.XPageUnit xPageUnit : mXPage.frames) {
                        // Frame ids are the units' hash codes, matching what getItemId returns.
                        if (itemId == xPageUnit.getHashCode()) {
                            return true;
                        }
                    }
                }
                //单页面降级的处理
                return super.containsItem(itemId);
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // url stays null when there is neither a frame list nor a request.
                String url = null, xPageUnitKey = null, bgColor = null;
                if (mXPage != null && mXPage.frames != null) {
                    XPageDataViewModel.XPageUnit unit = mXPage.frames.get(position);
                    url = unit.url;
                    xPageUnitKey = unit.key;
                    bgColor = unit.background_color;
                } else if (mHybridRequest != null) {
                    //单个url开启downgrade时的处理
                    url = mHybridRequest.mUrl;
                }
                HybridRequest request = new HybridRequest();
                request.mUrl = url;
                // Only the entry page of the first X page loads normally, and every other page is
                // built as a preload. Example: for a first X page with entry 0, position 0 gives
                // false and position 1 gives true; a non-first page gives true for every position.
                boolean isPreloadWebView = !mIsFirstXPage || position != mEntryPagePosition;
                FragmentHybridCommon fragment = FragmentHybridCommon.newInstance(request, getHybridActivity(getActivity()), xPageUnitKey, bgColor, isPreloadWebView);
                fragment.setWebViewType(WebViewType.X_PAGE_UNIT);
                return fragment;
            }

            @Override
            public int getItemCount() {
                //单页面降级的处理
                if (mXPage == null || mXPage.frames == null) {
                    // One page is shown while there is no frame list, as before update has run.
                    return 1;
                }
                return mXPage.frames.size();
            }

            @Override
            public long getItemId(int position) {
                // Checked before the frame list so the entry fragment keeps its id even after
                // frames arrive.
                if (mIsFirstXPage && position == mEntryPagePosition) {
                    return mEntryPageItemId;
                } else if (mXPage != null && mXPage.frames != null) {
                    XPageDataViewModel.XPageUnit unit = mXPage.frames.get(position);
                    return unit.getHashCode();
                } else {
                    //单页面降级的处理
                    return position;
                }
            }


        };
    }

    /**
     * Null until update has selected a page.
     */
    public String getPageKey() {
        if (mXPage == null) {
            return null;
        }
        return mXPage.getPageKey();
    }

    /**
     * The fragment's own arguments win; the activity's intent extras are used only when there are
     * none. Any exception while reading is swallowed, which leaves the defaults in place.
     */
    public void initParamsFromIntent() {
        Bundle bundle = getArguments();
        if (bundle == null && getActivity().getIntent() != null) {
            bundle = getActivity().getIntent().getExtras();
        }
        if(bundle == null){
            return;
        }
        try {
            // A missing index reads as -1, which means single-url mode; the HybridRequest is read
            // only in that case.
            mPageIndex = bundle.getInt(ARGS_PAGE_INDEX, -1);
            if(mPageIndex == -1) {
                mHybridRequest = (HybridRequest) bundle.getSerializable("_extra_hybrid_request");
                if (mHybridRequest != null && !TextUtils.isEmpty(mHybridRequest.mUrl)) {
                    mEntryPageItemId = mHybridRequest.mUrl.hashCode();
                }
            }

            mIsFirstXPage = bundle.getBoolean(ARGS_IS_FIRST_X_PAGE, false);
            mIsPreRender = bundle.getBoolean(ARGS_IS_PRE_RENDER, false);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean isAnalyticsPage() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so every XPageFragment in that activity shares one
        // XPageDataViewModel and its XPageData.
        mXPageDataViewModel = ViewModelProviders.of(getActivity()).get(XPageDataViewModel.class);
        mFragmentManager = getChildFragmentManager();
        // Requires the host to be an XPageActivity.
        mParentActivity = (XPageActivity) getContext();
        initParamsFromIntent();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_x_page, container, false);
        vp_pages = rootView.findViewById(R.id.vp_pages);
        fl_top_tabs = rootView.findViewById(R.id.fl_top_tabs);
        ViewPagerHelper.configure(vp_pages);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The top-tabs web view and the child lifecycle callback are released here rather than in
        // onDestroyView.
        if (mTopTabsWebView != null) {
            mTopTabsWebView.destroy();
        }
        if (mFragmentLifecycleCallback != null && mFragmentManager != null) {
            mFragmentManager.unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallback);
        }

        Logger5.debug(TAG, String.valueOf(mPageIndex) + "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger5.debug(TAG, String.valueOf(mPageIndex) + "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger5.debug(TAG, String.valueOf(mPageIndex) + "onDetach");
    }

    @Override
    public void onPageLoadResult(boolean success, int code) {
        // Results are dropped when no listener has been set.
        if (mPageLoadListener != null) {
            mPageLoadListener.onPageLoadResult(success, code);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger5.debug(TAG, String.valueOf(mPageIndex) + "onPause");
        if (mTopTabsWebView != null) {
            mTopTabsWebView.onPause();
        }
        //recycle webView
        if (mFragmentManager != null) {
            // Every child fragment's web view is recycled on pause, including the one on screen.
            List<Fragment> fragments = mFragmentManager.getFragments();
            for (Fragment fragment : fragments) {
                FragmentHybridCommon common = (FragmentHybridCommon) fragment;
                HybridWebView hybridWebView = common.getWebView();
                if (hybridWebView != null) {
                    hybridWebView.recycle();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger5.debug(TAG, String.valueOf(mPageIndex) + "onResume");
        // The first resume ends pre-render mode. If the posted top-tab load has not run yet it
        // runs here, and from then on page changes and prefetch work normally.
        if (mIsPreRender) {
            if (!mIsTopWebViewHasBeenLoad) {
                loadTopTabWebView();
            }

        }
        mIsPreRender = false;
        if (mTopTabsWebView != null) {
            mTopTabsWebView.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger5.debug(TAG, String.valueOf(mPageIndex) + "onStart");
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs again when the view is recreated for the same instance, so the old
        // callback is unregistered first to avoid handling each event twice.
        if (mFragmentLifecycleCallback != null) {
            mFragmentManager.unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallback);
        }
        mFragmentLifecycleCallback = new FragmentManager.FragmentLifecycleCallbacks() {

            // Returns the bare prefix when there is no previous page; adapter tags always end in
            // an item id, so that tag matches no child. Example: item 0 of 3 gives -1 and the bare
            // prefix, while item 2 gives the prefix plus the id of item 1.
            public final String previousFragmentTag() {
                int currentItem = vp_pages.getCurrentItem();
                int itemCount = vp_pages.getAdapter().getItemCount();
                String tag = PREFIX_FRAGMENT_TAG;
                currentItem--;
                if (currentItem < 0 || currentItem >= itemCount) {
                    return tag;
                }
                return PREFIX_FRAGMENT_TAG + vp_pages.getAdapter().getItemId(currentItem);
            }

            // Works like previousFragmentTag for the following page: item 2 of 3 gives 3, which is
            // out of range, so the bare prefix comes back.
            public final String nextFragmentTag() {
                int currentItem = vp_pages.getCurrentItem();
                int itemCount = vp_pages.getAdapter().getItemCount();
                String tag = PREFIX_FRAGMENT_TAG;
                currentItem++;
                if (currentItem < 0 || currentItem >= itemCount) {
                    return tag;
                }
                return PREFIX_FRAGMENT_TAG + vp_pages.getAdapter().getItemId(currentItem);
            }

            @Override
            public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentPaused(fm, f);
                Logger5.debug(TAG, "onFragmentPaused-tag" + f.getTag());
            }

            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentResumed(fm, f);

                Logger5.debug(TAG, "onFragmentResumed-Index" + vp_pages.getCurrentItem());
                Logger5.debug(TAG, "onFragmentResumed-tag" + f.getTag());

                RecyclerView.Adapter adapter = vp_pages.getAdapter();
                if (adapter == null) {
                    return;
                }
                FragmentHybridCommon fragment = (FragmentHybridCommon) f;
                // The resumed fragment becomes the activity's current fragment interface.
                updateCurrentFragmentInterface(fragment);

                HybridWebView flexible = null;
                int currentItem = vp_pages.getCurrentItem();

                if (mXPage != null) {
                    flexible = fragment.getWebView();
                    XPageDataViewModel.XPageUnit xPageUnit = mXPage.getXPageUnit(fragment.getXPageUnitKey());
                    // An empty Position entry marks a web view that has no metadata yet, so each
                    // frame gets it on its first resume only.
                    if (flexible != null && TextUtils.isEmpty(flexible.getMetaData("Position"))) {
                        if (xPageUnit != null) {
                            addMetaData(flexible, "page", mPageIndex + "-" + currentItem, xPageUnit.getPageId(), xPageUnit.getPageUrlQuery());
                        }
                    }
                }
                String tag1 = PREFIX_FRAGMENT_TAG + adapter.getItemId(currentItem);
                String tag2 = previousFragmentTag();
                String tag3 = nextFragmentTag();
                // prefetch or redraw the neighbouring pages, recycle all pages further away
                List<Fragment> fragments = mFragmentManager.getFragments();
                for (Fragment f0 : fragments) {
                    String tag = f0.getTag();
                    FragmentHybridCommon currFragment = (FragmentHybridCommon) f0;
                    // Example with four pages and item 1 current: items 0 and 2 are neighbours and
                    // get prefetched or redrawn, item 3 is recycled, and item 1 is left alone.
                    if (tag.equals(tag2) || tag.equals(tag3)) {
                        // Prefetch needs the data's enablePagePrefetch flag and runs on the
                        // web-view handler; a neighbour that has already loaded its url is only
                        // redrawn.
                        if (mXPageData != null && mXPageData.enablePagePrefetch
                                && !mIsPreRender
                                && !currFragment.isHasBeenLoadUrl()) {
                            mXPageDataViewModel.getWebViewHandler()
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            currFragment.doPreRender(false);
                                        }
                                    });
                        } else if (currFragment.getWebView() != null) {
                            currFragment.getWebView().redraw();
                        }
                    } else {
                        if (!tag.equals(tag1) && currFragment.getWebView() != null) {
                            currFragment.getWebView().recycle();
                        }
                    }
                }
            }

            @Override
            public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentStarted(fm, f);
                FragmentHybridCommon fragment = (FragmentHybridCommon) f;
                String tag = f.getTag();
                Logger5.debug(TAG, "onFragmentStarted" + tag);
                RecyclerView.Adapter adapter = vp_pages.getAdapter();
                if (adapter == null) {
                    return;
                }
                String currentFragmentTag = PREFIX_FRAGMENT_TAG + adapter.getItemId(vp_pages.getCurrentItem());
                // In pre-render mode only the current page is pre-rendered, with
                // doPreRender(true); neighbours wait until pre-render mode ends.
                if (mIsPreRender) {
                    if (currentFragmentTag.equals(tag)) {
                        if (!fragment.isHasBeenLoadUrl()) {
                            mXPageDataViewModel.getWebViewHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.doPreRender(true);
                                }
                            });

                        }
                    }
                } else {
                    // Outside pre-render mode, a neighbour that starts without a loaded url is
                    // pre-rendered through the handler with doPreRender(false) when prefetch is
                    // enabled.
                    if (tag.equals(previousFragmentTag()) || tag.equals(nextFragmentTag())) {
                        //由于一个Fragment的生命周期会回调多次onFragmentStarted这里使用一个标志位控制
                        if (mXPageData != null && mXPageData.enablePagePrefetch
                                && !mIsPreRender
                                && !fragment.isHasBeenLoadUrl()) {
                            mXPageDataViewModel.getWebViewHandler()
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.doPreRender(false);
                                        }
                                    });
                        }
                    }
                }
            }
        };
        // Passing false limits the callback to direct children of this child manager, not
        // fragments nested inside them.
        mFragmentManager.registerFragmentLifecycleCallbacks(mFragmentLifecycleCallback, false);

        // The adapter must be set before update, because renderXPage reads its item count.
        vp_pages.setAdapter(createViewPagerAdapter());
        if (mPageIndex != -1) {
            update(mPageIndex);
        }
    }

    private void updateCurrentFragmentInterface(FragmentHybridCommon fragment) {
        if (mParentActivity != null) {
            mParentActivity.setCurrentFragmentInterface(fragment);
        }
    }

    /**
     * Sends a message to the top tabs and the frame pages. With postToAll every view gets it and
     * the result is null. Otherwise delivery stops at the first view whose unit key equals
     * pageKey, top tabs first, and that unit is returned.
     */
    public XPageDataViewModel.XPageUnit postMessage(String params, String pageKey, boolean postToAll) {
        if (mTopTabsWebView != null) {
            if (postToAll || pageKey.equals(mTopTabsWebView.getXPageUnitKey())) {
                mTopTabsWebView.fireEvent("xpage_message", params);
                if (!postToAll) {
                    return mXPage.top_tabs;
                }
            }
        }
        if (mFragmentManager == null) {
            return null;
        }

        // Frames receive the params parsed into a JSON object map. If parsing fails the frames get
        // nothing and null is returned, though the top tabs may already have received the raw
        // string.
        Map<String, Object> outerMap = null;
        try {
            JSONObject jsonObject = JSON.parseObject(params);
            outerMap = jsonObject.getInnerMap();
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }
        if (outerMap == null) {
            return null;
        }

        List<Fragment> fragments = mFragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            FragmentHybridCommon f = (FragmentHybridCommon) fragment;
            if (postToAll || pageKey.equals(f.getXPageUnitKey())) {
                f.fireGlobalEventCallback("xpage_message", outerMap);
                if (!postToAll) {
                    return mXPage.getXPageUnit(f.getXPageUnitKey());
                }
            }
        }
        return null;
    }

    public void setPageLoadListener(IWebViewPageLoadListener loadListener) {
        mPageLoadListener = loadListener;
    }

    /**
     * A missing or out-of-range index leaves the shown page as it is, though mPageIndex and
     * mXPageData are still overwritten. onViewCreated calls this for an indexed fragment; being
     * public, it can also be called later for the single-url one.
     */
    public void update(int index) {
        mPageIndex = index;
        mXPageData = mXPageDataViewModel.getXPageData();
        if (mXPageData != null && mXPageData.pages != null && index >= 0 && index < mXPageData.pages.size()) {
            mXPage = mXPageData.pages.get(index);
            renderXPage();
        }
    }

    public static XPageFragment newInstance(int pageIndex) {
        return newInstance(pageIndex, false);
    }

    /**
     * Indexed pages are never the first X page and carry no request.
     */
    public static XPageFragment newInstance(int pageIndex, boolean isPreRender) {
        return newInstance(null, false, pageIndex, isPreRender);

    }

    /**
     * All four values go into the fragment arguments, which the system restores when it recreates
     * the fragment; onCreate reads them back through initParamsFromIntent.
     */
    public static XPageFragment newInstance(HybridRequest hybridRequest, boolean isFirstXPage,
                                            int pageIndex, boolean isPreRender) {
        XPageFragment pageFragment = new XPageFragment();

        Bundle args = new Bundle();
        args.putSerializable("_extra_hybrid_request", hybridRequest);
        args.putBoolean(ARGS_IS_FIRST_X_PAGE, isFirstXPage);
        args.putInt(ARGS_PAGE_INDEX, pageIndex);
        args.putBoolean(ARGS_IS_PRE_RENDER, isPreRender);
        pageFragment.setArguments(args);
        return pageFragment;
    }
}
