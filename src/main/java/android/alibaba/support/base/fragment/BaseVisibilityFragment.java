package android.alibaba.support.base.fragment;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.UTBaseContext;

import androidx.fragment.app.Fragment;

/**
 * A fragment told when it becomes visible to the user and when it stops being visible: it is
 * visible while resumed, not hidden, hinted visible and inside a visible parent fragment. It is a
 * tracking context; subclasses that track a page name it and turn tracking on.
 */
public class BaseVisibilityFragment extends Fragment implements UTBaseContext {

    protected boolean mVisible;

    /** The page a subclass tracks, made on its first getPageInfo. */
    protected PageTrackInfo mPageTrackInfo;

    @Override
    public PageTrackInfo getPageInfo() {
        return mPageTrackInfo;
    }

    /** The page this fragment tracks as, given by its host. */
    public void setPageInfo(PageTrackInfo pageTrackInfo) {
        mPageTrackInfo = pageTrackInfo;
    }

    @Override
    public boolean isAnalyticsPage() {
        return false;
    }

    /**
     * True without a parent fragment, or when a tracked parent is itself visible.
     */
    public boolean isParentFragmentVisibleToUser() {
        Fragment parent = getParentFragment();
        return !(parent instanceof BaseVisibilityFragment) || ((BaseVisibilityFragment) parent).mVisible;
    }

    public boolean isFragmentVisible() {
        return mVisible;
    }

    /**
     * Called on each change of visibility.
     */
    public void onVisibilityChanged(boolean visible) {
    }

    private void checkVisibility() {
        boolean visible = isResumed() && !isHidden() && getUserVisibleHint() && isParentFragmentVisibleToUser();
        if (visible != mVisible) {
            mVisible = visible;
            onVisibilityChanged(visible);
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof BaseVisibilityFragment) {
                    ((BaseVisibilityFragment) child).checkVisibility();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        checkVisibility();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        checkVisibility();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isAdded()) {
            checkVisibility();
        }
    }
}
