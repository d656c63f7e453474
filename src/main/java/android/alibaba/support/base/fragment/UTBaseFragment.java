/*
 * Base fragment that reports page-view tracking in one of two modes, chosen by the version of
 * getPageInfo(). Version 1, or no page info, hands tracking to a PageTrackViewModel built in
 * onCreate, which onHiddenChanged and setUserVisibleHint then drive. Any other version reports
 * appear and disappear itself from onResume, onPause and onVisibilityChanged through
 * BusinessTrackInterface, and posts the appear report 200 ms late. The private isPageAppear flag
 * pairs each appear with one disappear. Both modes end in the overridable onPageAppearForTrack and
 * onPageDisAppearForTrack hooks.
 */
package android.alibaba.support.base.fragment;

import android.alibaba.support.lifecycle.PageTrackViewModel;
import android.alibaba.support.lifecycle.PageTrackViewModelObserver;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.ut.mini.UTPageHitHelper;

import unnamed.DisplayMetricsUtil;
import unnamed.Logger5;

public class UTBaseFragment extends BaseVisibilityFragment {

    private static final String TAG = "UTFragment";
    /**
     * Holds the last visibility reported by setUserVisibleHint or onHiddenChanged, and only for
     * version-1 pages; it starts as true.
     */
    @Deprecated
    protected boolean isShown = true;
    /**
     * Stays null unless onCreate built it for a version-1 analytics page, so the visibility
     * handlers check it before use.
     */
    @Deprecated
    protected PageTrackViewModel mPageTrackViewModel;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Other versions are tracked through onResume, onPause and onVisibilityChanged, so this
        // handler does nothing for them.
        if(!isTrackVersion1(getPageInfo())){
            return;
        }
        this.isShown = isVisibleToUser;

        // Visibility hints can arrive while the fragment is not attached; the view model only
        // hears about them once isAdded() is true.
        if (mPageTrackViewModel != null && useHidenChangePageTrack() && isAdded()) {

            // On showing, the visible flag is set before onResume; on hiding, onPause runs before
            // the flag is cleared, so the model sees the flag true during both calls.
            if (isShown) {
                mPageTrackViewModel.setVisible(true);
                mPageTrackViewModel.onResume(this);

            } else {
                mPageTrackViewModel.onPause(this);
                mPageTrackViewModel.setVisible(false);
            }
        }
    }

    /**
     * 默认使用onHiddenChanged方法监控Page PV以及Enter Out事件
     */
    @Deprecated
    public boolean useHidenChangePageTrack() {
        // If an override returns false, both visibility handlers still update isShown but stop
        // forwarding to the view model.
        return true;
    }

    public void setIsShown(boolean isShown) {
        this.isShown = isShown;
    }

    public boolean isShown() {
        return isShown;
    }

    /**
     * The map returned here goes to the view model factory, and onPageAppear adds screenTypeName
     * to it; this default builds a new empty map on each call.
     */
    public TrackMap getAnalyticsTrackPageEnterParams(){
        return new TrackMap();
    }

    @Deprecated
    public boolean isDefaultShown(){
        // Passed to the view model factory as its starting shown state.
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only version-1 analytics pages get a view model; its observer sends callbacks to this
        // fragment's hooks, so subclasses override one pair of methods for both modes.
        if (isAnalyticsPage()&&isTrackVersion1(getPageInfo())) {
            PageTrackViewModelObserver pageTrackViewModelObserver = new PageTrackViewModelObserver() {
                @Override
                public void onPageAppearForTrack(TrackPageInfo utPageName, TrackMap params) {
                    UTBaseFragment.this.onPageAppearForTrack(utPageName, params);
                }

                @Override
                public void onPageDisAppearForTrack(TrackPageInfo utPageName) {
                    UTBaseFragment.this.onPageDisAppearForTrack(utPageName);
                }
            };
            // Scoped to this fragment's ViewModelStore. The factory only runs when no stored
            // instance exists, so after a configuration change the model keeps the page info and
            // params it was first built with.
            mPageTrackViewModel = ViewModelProviders.of(this, new PageTrackViewModel.PageTrackViewModelFactory(this,
                    this.getActivity(), getPageInfo(), getAnalyticsTrackPageEnterParams(), isDefaultShown(), pageTrackViewModelObserver))
                    .get(PageTrackViewModel.class);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Version-2 pages mark the hosting activity for fragment-page tracking once the activity
        // exists.
        if (isAnalyticsPage() && !isTrackVersion1(getPageInfo())) {
            if(getActivity() != null && "FlutterMainActivity".equals(getActivity().getClass().getSimpleName())){

            }
            else {
                BusinessTrackInterface.getInstance().markFragmentPage(getActivity());
                BusinessTrackInterface.getInstance().markFragmentPageUpdate(getActivity());
            }
        }
    }

    public boolean isTrackVersion1(TrackPageInfo trackPageInfo){
        // Null page info counts as version 1, so such a fragment takes the view-model path and the
        // direct appear/disappear reports skip it.
        return trackPageInfo == null || trackPageInfo.getVersion() == 1;
    }

    /**
     * 页面展示
     */
    public void onPageAppearForTrack(TrackPageInfo trackPageInfo, TrackMap params) {

    }
    /**
     * 页面消失
     */
    public void onPageDisAppearForTrack(TrackPageInfo trackPageInfo) {

    }

    private boolean isPageAppear;
    private boolean isResume;
    /**
     * The activity counts as unavailable when it is null, finishing or destroyed; if isDestroyed
     * throws, the answer rests on isFinishing alone.
     */
    public boolean isActivityAvaiable(){
        Activity activity = getActivity();
        if(activity == null){
            return false;
        }
        boolean isFinishing = activity.isFinishing();
        try {

            isFinishing = activity.isFinishing() || activity.isDestroyed();
        }catch (Exception ex){

        }
        return !isFinishing;
    }

    /**
     * When an override returns true, onResume and onPause also require isFragmentVisible() before
     * reporting.
     */
    public boolean enableCheckFragmentVisibility(){
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!isTrackVersion1(getPageInfo())){
            return;
        }
        isShown = !hidden;

        if (mPageTrackViewModel != null && useHidenChangePageTrack()) {
            if (isShown) {
                mPageTrackViewModel.setVisible(true);
                mPageTrackViewModel.onResume(this);
            } else {
                mPageTrackViewModel.onPause(this);
                mPageTrackViewModel.setVisible(false);
            }
        }
    }

    /**
     * Skips the call if an appear was already recorded and UT has a current page name.
     * isPageAppear is set before the page-info checks, so version-1 or nameless pages are still
     * marked as appeared, which lets a later onPageDisAppear reset the flag.
     */
    private void onPageAppear(String fromMethod, boolean invokeByVisibilityChanged) {
        String utCurrentPageName = UTPageHitHelper.getInstance().getCurrentPageName();
        if(isPageAppear && utCurrentPageName != null){
            return ;
        }
        if(getActivity() == null){
            return;
        }
        if (!isAnalyticsPage() || getActivity() == null) {
            return;
        }

        isPageAppear = true;
        TrackPageInfo trackPageInfo = getPageInfo();
        if( trackPageInfo == null || TextUtils.isEmpty(trackPageInfo.getPageName()) ){
            return;
        }
        if(isTrackVersion1(trackPageInfo)){
            return;
        }

        if (Logger5.isDebug()) {
            Logger5.debug(TAG, getClass().getSimpleName()+"-->onPageAppear: fromMethod["+fromMethod +"], invokeByVisibilityChanged["+invokeByVisibilityChanged+"]" +
                    ", isFragmentVisible["+isFragmentVisible()+"]"
                    + ", isPageAppear["+isPageAppear+"]"
                    + ", getActivity[" + getActivity() + "], utCurrentPageName[" + utCurrentPageName + "]");
        }

        View view = getView();
        if(view == null){
            return;
        }


        // Captured for the posted runnable so its page info and tracking context come from this
        // fragment.
        UTBaseContext fragment = this;
            // Runs 200 ms later on the view's handler. By then visibility may have changed, so the
            // runnable checks it again.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Logger5.isDebug()) {
                        Logger5.debug(TAG, UTBaseFragment.this.getClass().getSimpleName()+"-->onPageAppear#postDelayed#run: fromMethod["+fromMethod +"], invokeByVisibilityChanged["+invokeByVisibilityChanged+"]" +
                                ", isFragmentVisible["+isFragmentVisible()+"]"
                                + ", utCurrentPageName[" + UTPageHitHelper.getInstance().getCurrentPageName() + "]"
                                + ", isActivityAvaiable[" + isActivityAvaiable()+"]"
                                + ", newPageName[" + (getPageInfo()==null?"unknown":getPageInfo().getPageName())+"]");
                    }
                    // Only calls from onVisibilityChanged are dropped when the fragment is no
                    // longer visible; calls from onResume were already gated by their caller.
                    if(invokeByVisibilityChanged && !isFragmentVisible() ){
                        return;
                    }
                    TrackMap map = getAnalyticsTrackPageEnterParams();
                    if(map != null) {
                        // A null map skips the screen type, but null is still passed on to the
                        // hook and to updatePageInfo.
                        map.put("screenTypeName", DisplayMetricsUtil.getScreenTypeName());
                    }
                    // Order: the subclass hook first, then pageAppear, then updatePageInfo with
                    // the same map.
                    onPageAppearForTrack(fragment.getPageInfo(), map);
                    BusinessTrackInterface.getInstance().pageAppear(getActivity());
                    BusinessTrackInterface.getInstance().updatePageInfo(getActivity(), fragment, map);

                    if (Logger5.isDebug()) {
                        Logger5.debug(TAG, UTBaseFragment.this.getClass().getSimpleName()+"-->onPageAppear#postDelayed#run#after#onPageAppear#executed: fromMethod["+fromMethod +"], invokeByVisibilityChanged["+invokeByVisibilityChanged+"]" +
                                ", isFragmentVisible["+isFragmentVisible()+"], isActivityAvaiable["+isActivityAvaiable()+"]"
                                + ", utCurrentPageName[" + UTPageHitHelper.getInstance().getCurrentPageName() + "]"
                                + ", newPageName[" + (getPageInfo()==null?"unknown":getPageInfo().getPageName())+"]");
                    }

                }
            }, 200);
    }
    /**
     * Only acts after an appear has been recorded. It clears the flag before the page-info checks
     * and reports at once, with no delay, unlike onPageAppear.
     */
    private void onPageDisAppear(String fromMethod, boolean invokeByVisibilityChanged) {
        if(getActivity() == null){
            return;
        }
        if(!isPageAppear){
            return;
        }
        if (!isAnalyticsPage() || getActivity() == null) {
            return;
        }
        isPageAppear = false;
        TrackPageInfo trackPageInfo = getPageInfo();
        if( trackPageInfo == null || TextUtils.isEmpty(trackPageInfo.getPageName()) ){
            return;
        }
        if(isTrackVersion1(trackPageInfo)){
            return;
        }
        if (Logger5.isDebug()) {
            Logger5.debug(TAG, getClass().getSimpleName()+"-->onPageDisAppear: fromMethod["+fromMethod +"], invokeByVisibilityChanged["+invokeByVisibilityChanged+"]");
        }
        onPageDisAppearForTrack(trackPageInfo);
        BusinessTrackInterface.getInstance().pageDisappear(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        isResume = false;
        // For example, a pager page whose user-visible hint is false reports nothing on pause,
        // which matches the onResume gate.
        if(getUserVisibleHint() && (!enableCheckFragmentVisibility() || isFragmentVisible()) ){
            onPageDisAppear("onPause", false);
        }
        Logger5.debug(TAG, "fragment onPause visible:" + this.mVisible);

    }

    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
        // Unlike onPause, this also needs the parent fragment to be visible to the user, so a
        // child under a hidden parent never appears on resume.
        if(getUserVisibleHint() && isParentFragmentVisibleToUser() && (!enableCheckFragmentVisibility() || isFragmentVisible()) ) {
            onPageAppear("onResume", false);
        }
        Logger5.debug(TAG, "fragment onResume visible:" + this.mVisible);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if(visible) {
            // Passes true so the delayed appear is dropped if the fragment is hidden again within
            // 200 ms.
            onPageAppear("onVisibilityChanged", true);
        }else{
            onPageDisAppear("onVisibilityChanged", true);
        }
        Logger5.debug(TAG, "fragment onVisibilityChanged visible:" + visible+" isResume:"+isResume);

    }

    @Override
    public boolean isAnalyticsPage(){
        // Delegates to isParentPageAnalyticsWork, which returns true by default, so every fragment
        // is tracked unless a subclass overrides one of the two.
        return isParentPageAnalyticsWork();
    }

    @Deprecated
    public boolean isParentPageAnalyticsWork() {
        return true;
    }

}
