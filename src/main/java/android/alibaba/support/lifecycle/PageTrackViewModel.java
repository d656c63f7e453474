/*
 * Sends page enter and leave tracking events tied to a lifecycle owner's resume and pause, gated
 * by a visibility flag. The constructor adds the view model as an observer of the owner's
 * lifecycle, so lifecycle events drive the flow. onCreate may turn on exposure tracking, and
 * onResume and onPause call onPageAppear and onPageDisappear when the page counts as visible.
 * Visibility is the LiveData value, or defaultVisible until setVisible is first called. The nested
 * factory holds the constructor arguments so a ViewModelProvider can build the model.
 */
package android.alibaba.support.lifecycle;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ut.mini.UTPageHitHelper;

import unnamed.DisplayMetricsUtil;
import unnamed.Logger;

public class PageTrackViewModel extends ViewModel implements DefaultLifecycleObserver {
    public static final String TAG = PageTrackViewModel.class.getSimpleName();
    public TrackMap trackMap;
    public PageTrackInfo pageInfo;
    public LifecycleOwner lifecycleOwner;
    public boolean defaultVisible;
    public MutableLiveData<Boolean> visibleLiveData = new MutableLiveData<>();
    public Object pageContext;
    public PageTrackViewModelObserver observer;

    public PageTrackViewModel(LifecycleOwner lifecycleOwner, Object pageContext, PageTrackInfo pageInfo,
                              TrackMap trackMap, boolean defaultVisible, PageTrackViewModelObserver observer) {
        this.lifecycleOwner = lifecycleOwner;
        this.defaultVisible = defaultVisible;
        this.pageInfo = pageInfo;
        this.trackMap = trackMap;
        this.pageContext = pageContext;
        this.observer = observer;
        // Registration happens here rather than in onCreate, so a null lifecycleOwner throws
        // NullPointerException at construction.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    /**
     * Prefers the simple class name of pageContext, then of lifecycleOwner. Only when both are
     * null does it fall back to the page name, or to TAG if that name is empty. After onDestroy
     * nulls lifecycleOwner, a set pageContext still supplies the name.
     */
    public final String getPageDisplayName() {
        if (lifecycleOwner == null && pageContext == null) {
            if (pageInfo != null && !TextUtils.isEmpty(pageInfo.getPageName())) {
                return pageInfo.getPageName();
            } else {
                return TAG;
            }
        } else {
            Object owner = null;
            if (pageContext != null) {
                owner = pageContext;
            } else {
                owner = lifecycleOwner;
            }
            return owner.getClass().getSimpleName();
        }
    }

    public boolean isVisible() {
        // Null means setVisible was never called. For example, with defaultVisible false and no
        // setVisible call, resume and pause send no tracking events.
        if (visibleLiveData.getValue() == null) {
            return defaultVisible;
        } else {
            return visibleLiveData.getValue();
        }
    }

    public void observeVisible(LifecycleOwner lifecycleOwner, Observer<Boolean> observer) {
        visibleLiveData.observe(lifecycleOwner, observer);
    }

    public void setTrackMap(TrackMap trackMap) {
        this.trackMap = trackMap;
    }

    public void setVisible(boolean visible) {
        // LiveData.setValue must be called on the main thread, and it notifies the observers
        // registered through observeVisible.
        visibleLiveData.setValue(visible);
    }

    public void setPageInfo(PageTrackInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public final void onPageAppear() {
        // Nothing is tracked without a non-empty page name. The screen type entry is written into
        // the caller's map, overwriting the value from the previous appearance.
        if (pageInfo != null && !TextUtils.isEmpty(pageInfo.getPageName())) {
            if (trackMap != null) {
                trackMap.put("screenTypeName", DisplayMetricsUtil.getScreenTypeName());
            }
            BusinessTrackInterface businessTrack = BusinessTrackInterface.getInstance();
            if (businessTrack != null) {
                if (observer != null) {
                    // The observer gets the same map instance that trackPageEnter receives
                    // afterwards, so entries it adds go out with the enter event.
                    observer.onPageAppearForTrack(pageInfo, trackMap);
                }
                // The page key is pageContext when set, otherwise lifecycleOwner. onPageDisappear
                // picks the same way, so enter and leave refer to the same object.
                businessTrack.trackPageEnter(pageContext != null ? pageContext : lifecycleOwner,
                        pageInfo, trackMap);
                if (Logger.isDebug()) {
                    Logger.debug(TAG, getPageDisplayName() +
                            "-->onPageAppear: fromMethod[trackPageEnter], pageName["+pageInfo.getPageName()+
                            "], pageInfo.isEnableDelayOnResume(): "+pageInfo.isEnableDelayOnResume()
                            + "], utCurrentPageName[" + UTPageHitHelper.getInstance().getCurrentPageName() + "]");
                }
            }
        }

    }

    public final void onPageDisappear() {
        BusinessTrackInterface businessTrack;
        // Uses the same page-name and tracker checks as onPageAppear but does not need trackMap.
        // The tracker is fetched inside the condition so it is only looked up once the page name
        // passes.
        if (pageInfo != null && !TextUtils.isEmpty(pageInfo.getPageName())
                && (businessTrack = BusinessTrackInterface.getInstance()) != null) {
            if (observer != null) {
                observer.onPageDisAppearForTrack(pageInfo);
            }
            businessTrack.trackPageLeave(pageContext != null ? pageContext : lifecycleOwner);
            if (Logger.isDebug()) {
                Logger.debug(TAG, getPageDisplayName() +
                        "-->pageDisAppear: fromMethod[trackPageLeave], pageName["+pageInfo.getPageName()+"]" +
                        ", utCurrentPageName[" + UTPageHitHelper.getInstance().getCurrentPageName() + "]");
            }
        }
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        TrackPageInfo trackPageInfo = pageInfo;
        if(trackPageInfo != null && trackPageInfo.isEnableExpoTrack()) {
            try {
                // The page object is cast to Activity. A non-Activity page, or a null tracker
                // instance, throws here, and the catch swallows it, so exposure tracking stays off
                // without any error.
                BusinessTrackInterface.getInstance().enableExpoTrack((Activity) (pageContext != null ? pageContext : lifecycleOwner));
            } catch (Exception ignore) {}
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        if(isVisible()) {
            onPageAppear();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Visibility is checked again at pause rather than remembered from resume. Enter and leave
        // events therefore pair up only if visibility does not change while the page is resumed.
        if(isVisible()) {
            onPageDisappear();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Drops the owner reference while pageContext stays set, so display names and tracking
        // keys fall back to pageContext.
        lifecycleOwner = null;
    }

    /**
     * Builds a PageTrackViewModel from the stored fields, whatever model class is requested.
     */
    public static class PageTrackViewModelFactory implements ViewModelProvider.Factory {
        public LifecycleOwner lifecycleOwner;
        public boolean visible;
        public PageTrackInfo pageInfo;
        public TrackMap trackMap;
        public Object pageContext;
        public PageTrackViewModelObserver observer;

        /**
         * 标记: 待移除的方法
         */
        @Deprecated
        public PageTrackViewModelFactory(LifecycleOwner lifecycleOwner, PageTrackInfo pageInfo, TrackMap trackMap) {
            // Uses the owner as pageContext, starts visible and has no observer.
            this(lifecycleOwner, lifecycleOwner, pageInfo, trackMap, true, null);
        }

        /**
         * 该构造方法pageContext即为lifecycleOwner
         * @param lifecycleOwner 页面类似为activity
         */
        public PageTrackViewModelFactory(LifecycleOwner lifecycleOwner, PageTrackInfo pageInfo, TrackMap trackMap, PageTrackViewModelObserver observer) {
            this(lifecycleOwner, lifecycleOwner, pageInfo, trackMap, true, observer);
        }

        /**
         * 标记: 待移除的方法
         */
        @Deprecated
        public PageTrackViewModelFactory(LifecycleOwner lifecycleOwner, Object pageContext, PageTrackInfo pageInfo, TrackMap trackMap, boolean visible) {
            this(lifecycleOwner, pageContext, pageInfo, trackMap, visible, null);
        }

        public PageTrackViewModelFactory(LifecycleOwner lifecycleOwner, Object pageContext, PageTrackInfo pageInfo, TrackMap trackMap, boolean visible, PageTrackViewModelObserver observer) {
            this.lifecycleOwner = lifecycleOwner;
            this.visible = visible;
            this.pageInfo = pageInfo;
            this.trackMap = trackMap;
            this.pageContext = pageContext;
            this.observer = observer;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // The unchecked cast is erased at runtime, so asking for a different model class fails
            // with ClassCastException only where the caller uses the result.
            return (T) new PageTrackViewModel(lifecycleOwner, pageContext, pageInfo, trackMap, visible, observer);
        }
    }
}
