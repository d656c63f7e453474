/*
 * Picks which video in a RecyclerView plays automatically and keeps it in step with scrolling,
 * layout, adapter and lifecycle events. Each trigger ends in initVideoView, which walks the
 * visible items in position order and takes the first one whose R.id.dove_extend_video_view is a
 * VideoController showing at least mRatio of its area. It then releases the previous controller
 * and starts the new one. mCurrentVideoController is the shared state, and every start is gated by
 * isAvailable, which combines the hidden, resumed and destroyed flags. Call bindRecyclerView
 * first, because it installs the listeners and registers this object as the adapter's data
 * observer; after onDestroy no video is started again.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.galnetra.android.app.R;
import com.alibaba.sdk.android.mediaplayer.videoview.VideoController;

import unnamed.DeviceSupport;
import unnamed.Logger;

public class VideoViewManager extends RecyclerView.AdapterDataObserver {

    private static final String TAG = VideoViewManager.class.getSimpleName() + ".AliSourcingMedia";

    /**
     * The bound list. It is null before binding and after onDestroy, and every entry point checks
     * it before use.
     */
    private RecyclerView mRecyclerView;
    /**
     * Set by onHiddenChanged and setUserVisibleHint; isAvailable allows playback only when this is
     * false, mOnResume is true and mHasDestroy is false.
     */
    private boolean mOnHidden = false;
    private boolean mOnResume = true;
    private boolean mHasDestroy = false;

    /**
     * The controller currently playing or paused, or null when none is chosen. It is assigned only
     * in initVideoView and cleared only in destroyVideo.
     */
    private VideoController mCurrentVideoController;

    /**
     * The adapter this observer is registered with, kept so it can be unregistered when the list
     * gets a different adapter or on destroy.
     */
    private RecyclerView.Adapter mAdapter;

    /**
     * Visible-area fraction used by two different tests. With 0.6 and a 100x100 video, isShowAll
     * needs a visible area of at least 6000 px, and isHiddenAll needs 4000 px or less. Between
     * those two values the current video keeps playing and no new one is chosen.
     */
    private float mRatio = 0.6F;

    /**
     * Set by remove and move events and cleared by the next onItemRangeChanged, which then does a
     * full restart instead of swapping the view in place, because positions may have shifted.
     */
    private boolean mOnItemRangeRemoved = false;

    private static final int POST_DELAY_PLAY_TIME = 500;
    /**
     * Token of the last released controller; play compares against it to delay restarting the same
     * video right after its release.
     */
    private String mLastReleaseVideoToken = null;

    /**
     * @param ratio        0.1~1.0 表示视频当前的显示区域占整个视频界面的占比
     */
    public void bindRecyclerView(RecyclerView recyclerView, float ratio) {
        // The ratio is stored after binding; it is only read later, when listeners fire.
        bindRecyclerView(recyclerView);
        mRatio = ratio;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        Logger.log(TAG, "onChanged");
        reStart();
    }

    public void onDestroy() {
        // Set before releasing so that any postDelayed runnable still pending sees isAvailable
        // false and starts nothing.
        mHasDestroy = true;
        destroyVideo();
        if (mAdapter != null) {
            try {
                // Any failure while unregistering is ignored so teardown always completes.
                mAdapter.unregisterAdapterDataObserver(this);
            } catch (Throwable e) {
            }
            mAdapter = null;
        }
        // The listeners stay on the view, but with this null reStart returns at once and
        // initVideoView is never reached with a usable list.
        mRecyclerView = null;
        Logger.log(TAG, "onDestroy");
    }

    public void onHiddenChanged(boolean hidden) {
        // With a current video, only its play state follows visibility; without one, becoming
        // visible triggers a fresh selection.
        mOnHidden = hidden;
        if (null != mCurrentVideoController) {
            if (isAvailable()) {
                play();
            } else {
                pause();
            }
        } else {
            if (isAvailable()) {
                initVideoView(mRecyclerView);
            }
        }
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        Logger.log(TAG, "onItemRangeChanged positionStart=" + positionStart + " itemCount=" + itemCount);
        // Only a single-item change while a video is playing, and not right after a remove or
        // move, gets the in-place path; any other case re-selects from scratch.
        if (null == mRecyclerView || itemCount > 1 || null == mCurrentVideoController || mOnItemRangeRemoved) {
            // 其他情况直接重启
            mOnItemRangeRemoved = false;
            reStart();
        } else {
            // 刷新视频不使用重启，使用替换
            View currentVideoView = findVideoViewByPosition(positionStart);
            // The changed item holds the playing view, so rebinding that item would otherwise lose
            // playback.
            if (null != currentVideoView && currentVideoView == mCurrentVideoController) {// 查找到VideoView并且跟当前的播放器一致
                // The 30 ms delay lets the rebind happen. The view found again at the same
                // position then has its slot taken by the playing view, so playback continues
                // without a release.
                mRecyclerView.postDelayed(() -> {
                    replaceVideoView(currentVideoView, findVideoViewByPosition(positionStart));
                    Logger.log(TAG, "onItemRangeChanged replaceVideoView");
                }, 30);
            } else {
                reStart();
            }
        }
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        Logger.log(TAG, "onItemRangeInserted");
        reStart();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        Logger.log(TAG, "onItemRangeMoved");
        // Marks the next item-changed event for a full restart, since position-based lookup is
        // unreliable after items move.
        mOnItemRangeRemoved = true;
        reStart();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        Logger.log(TAG, "onItemRangeRemoved");
        mOnItemRangeRemoved = true;
        reStart();
    }

    public void onPause() {
        mOnResume = false;
        // Only pauses; the controller is kept, so onResume can call play on the same one.
        pause();
    }

    public void onResume() {
        mOnResume = true;
        // On resume the existing controller restarts; without one, a new selection is made.
        if (null != mCurrentVideoController && isAvailable()) {
            play();
        } else {
            if (isAvailable()) {
                initVideoView(mRecyclerView);
            }
        }
    }

    public void onScrollStateAction(RecyclerView recyclerView, int newState) {
        // Only selects when scrolling stops and nothing is playing, so scrolling never switches
        // videos mid-gesture.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && null == mCurrentVideoController) {
            Logger.log(TAG, "onScrollStateChanged newState=SCROLL_STATE_IDLE recyclerView=" + recyclerView);
            initVideoView(mRecyclerView);
        }
    }

    public void onScrolledAction(RecyclerView recyclerView, int dx, int dy) {
        // A video scrolled out of view is released during the scroll; the idle handler above then
        // picks a replacement.
        if (null != mCurrentVideoController && isHiddenAll(mCurrentVideoController, mRecyclerView)) {
            Logger.log(TAG, "onScrolled isHiddenAll destroyVideo recyclerView=" + recyclerView + " dx=" + dx + " dy=" + dy);
            destroyVideo();
        }
    }

    private View findVideoViewByPosition(int pos) {
        if (null == mRecyclerView || pos < 0) {
            return null;
        }

        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (null == layoutManager) {
            return null;
        }

        View videoView;

        // The item view is searched first, so the match belongs to that position.
        View itemView = layoutManager.findViewByPosition(pos);
        if (null != itemView) {
            videoView = itemView.findViewById(R.id.dove_extend_video_view);
        } else { // itemView 被回收了，遍历View树
            // This fallback returns the first matching view anywhere in the list, which may belong
            // to a different item.
            videoView = mRecyclerView.findViewById(R.id.dove_extend_video_view);
        }

        return videoView;
    }

    /**
     * 延迟500ms检查一次视频是否被遮挡
     */
    public void reStart() {
        Logger.log(TAG, "reStart");
        if (null == mRecyclerView) {
            return;
        }
        // The delayed check re-selects only when the current video is mostly hidden or absent; a
        // video that is still visible keeps playing through data changes.
        mRecyclerView.postDelayed(() -> {
            if (isHiddenAll(mCurrentVideoController, mRecyclerView)) {
                Logger.log(TAG, "reStart isHiddenAll this=" + VideoViewManager.this);
                initVideoView(mRecyclerView);
            }
        }, POST_DELAY_PLAY_TIME);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Mirrors onHiddenChanged with the flag inverted.
        mOnHidden = !isVisibleToUser;
        if (null != mCurrentVideoController) {
            if (isAvailable()) {
                play();
            } else {
                pause();
            }
        } else {
            if (isAvailable()) {
                initVideoView(mRecyclerView);
            }
        }
    }

    @Deprecated
    public void startFirstPlay() {
        initVideoView(mRecyclerView);
    }

    public void bindRecyclerView(RecyclerView recyclerView) {
        if (null == recyclerView) {
            return;
        }
        mRecyclerView = recyclerView;

        // Fires when nothing is playing or the list's bounds changed. It acts only while the list
        // is idle, so selection happens after layout settles.
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (null == mCurrentVideoController || oldLeft != left || oldRight != right || oldTop != top || oldBottom != bottom) {
                if (null != mRecyclerView && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isHiddenAll(mCurrentVideoController, mRecyclerView)) {
                        Logger.log(TAG, "onLayoutChange isHiddenAll this=" + VideoViewManager.this);
                        initVideoView(mRecyclerView);
                    }
                    // Catches an adapter set on the list after binding, since no other hook
                    // reports that.
                    verifyDataObserver();
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                onScrollStateAction(recyclerView, newState);
                // Re-checking on each scroll state change keeps the observer on the current
                // adapter.
                verifyDataObserver();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onScrolledAction(recyclerView, dx, dy);
            }
        });
        // Registers with the adapter already present at bind time.
        verifyDataObserver();
    }

    private boolean isAvailable() {
        boolean isA = !mOnHidden && mOnResume && !mHasDestroy;
        return isA;
    }

    private boolean isHiddenAll(VideoController videoView, RecyclerView recyclerView) {
        // A null controller, or one that is not a View, counts as hidden, which makes reStart and
        // the layout listener pick a video.
        if (!(videoView instanceof View)) {
            return true;
        }
        return isHiddenAll(((View) videoView), recyclerView);
    }

    private boolean isHiddenAll(View videoView, RecyclerView recyclerView) {
        if (null == videoView || null == recyclerView) {
            Logger.log(TAG, "null == targetView || null == recyclerView");
            return true;
        }

        // Invisible or detached views are hidden regardless of their geometry.
        if (videoView.getVisibility() != View.VISIBLE || !videoView.isAttachedToWindow()) {
            Logger.log(TAG, "Invisible || !AttachedToWindow");
            return true;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (null == layoutManager) {
            Logger.log(TAG, "null == layoutManager");
            return true;
        }

        Rect recyclerViewRect = new Rect();
        Rect targetViewRect = new Rect();

        int[] recyclerViewArr = new int[2];
        recyclerView.getLocationOnScreen(recyclerViewArr);
        recyclerViewRect.set(recyclerViewArr[0], recyclerViewArr[1], recyclerViewArr[0] + recyclerView.getWidth(), recyclerViewArr[1] + recyclerView.getHeight());

        int[] videoViewArr = new int[2];
        videoView.getLocationOnScreen(videoViewArr);
        targetViewRect.set(videoViewArr[0], videoViewArr[1], videoViewArr[0] + videoView.getWidth(), videoViewArr[1] + videoView.getHeight());

        // intersect shrinks targetViewRect to the part inside the list, so its area below is the
        // visible area.
        boolean isIntersectRect = targetViewRect.intersect(recyclerViewRect);

        if (!isIntersectRect) { // 完全不相交，说明已经滚动完全移出屏幕
            Logger.log(TAG, "isHiddenAll !Rect.intersects");
            return true;
        }

        // Compares visible pixels against the hidden threshold. With mRatio 0.6 and a 200x100
        // video, 8000 or fewer visible pixels means hidden.
        boolean rectInvisible = targetViewRect.width() * targetViewRect.height() <= ((videoView.getWidth() * videoView.getHeight()) * (1.0F - mRatio));
        if (rectInvisible) {
            Logger.log(TAG, "isHiddenAll rectInvisible");
        }

        return rectInvisible;
    }

    private boolean isShowAll(View videoView, RecyclerView recyclerView) {
        if (null == videoView || null == recyclerView) {
            return false;
        }

        if (videoView.getVisibility() != View.VISIBLE || !videoView.isAttachedToWindow()) {
            return false;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (null == layoutManager) {
            return false;
        }

        Rect recyclerViewRect = new Rect();
        Rect targetViewRect = new Rect();

        int[] recyclerViewArr = new int[2];
        recyclerView.getLocationOnScreen(recyclerViewArr);
        recyclerViewRect.set(recyclerViewArr[0], recyclerViewArr[1], recyclerViewArr[0] + recyclerView.getWidth(), recyclerViewArr[1] + recyclerView.getHeight());

        int[] videoViewArr = new int[2];
        videoView.getLocationOnScreen(videoViewArr);
        targetViewRect.set(videoViewArr[0], videoViewArr[1], videoViewArr[0] + videoView.getWidth(), videoViewArr[1] + videoView.getHeight());

        boolean isIntersectRect = targetViewRect.intersect(recyclerViewRect);

        if (!isIntersectRect) { // 完全不相交，说明已经滚动完全移出屏幕
            Logger.log(TAG, "isShowAll !Rect.intersects");
            return false;
        }

        // With mRatio 0.6 and a 200x100 video, at least 12000 visible pixels counts as shown.
        boolean rectVisible = targetViewRect.width() * targetViewRect.height() >= ((videoView.getWidth() * videoView.getHeight()) * mRatio);
        boolean spanCountGreater1 = false;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCountGreater1 = ((StaggeredGridLayoutManager) layoutManager).getSpanCount() > 1;
        }
        // 多列（N>1）且视频宽度小于列表宽度
        if (spanCountGreater1 && targetViewRect.width() < recyclerViewRect.width()) {
            return rectVisible && targetViewRect.top != recyclerViewRect.top;
        }

        return rectVisible;
    }

    private int getFirstVisibleItemIndex(RecyclerView recyclerView) {
        if (null == recyclerView) {
            return 0;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] into = null;
            // Passing null lets the manager allocate an array with one entry per span; the
            // smallest entry is the first visible position.
            into = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(into);
            return getMinItemPositions(into);
        } else if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        // -1 for any other layout manager, which makes findFirstVideoView return null.
        return -1;
    }

    private int getMinItemPositions(int[] arr) {
        // A null or empty array gives 0.
        if (null != arr && arr.length > 0) {
            int min = arr[0];
            for (int item : arr) {
                if (item < min) {
                    min = item;
                }
            }
            return min;
        }
        return 0;
    }

    private int getLastVisibleItemIndex(RecyclerView recyclerView) {
        if (null == recyclerView) {
            return 0;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] into = null;
            // The largest entry across spans is the last visible position.
            into = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(into);
            return getMaxItemPositions(into);
        } else if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return -1;
    }

    private int getMaxItemPositions(int[] arr) {
        if (null != arr && arr.length > 0) {
            int max = arr[0];
            for (int item : arr) {
                if (item > max) {
                    max = item;
                }
            }
            return max;
        }
        return 0;
    }

    private VideoController findFirstVideoView(RecyclerView recyclerView) {
        if (null == recyclerView) {
            return null;
        }

        // Without hardware or software decoding support, no video is ever selected.
        if (!DeviceSupport.isHardwareSupported() && !DeviceSupport.isSoftwareSupported()) {
            return null;
        }

        VideoController firstVideoView = null;

        int index = getFirstVisibleItemIndex(recyclerView);
        int lastVisibleItemIndex = getLastVisibleItemIndex(recyclerView);
        // Rejects unknown layout managers and an empty or reversed visible range.
        if (index < 0 || lastVisibleItemIndex < 0 || index > lastVisibleItemIndex) {
            return null;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (null == layoutManager) {
            return null;
        }

        // Items are tried in position order, so the earliest mostly-shown video wins even if a
        // later one is more visible.
        for (int pos = index; pos <= lastVisibleItemIndex; pos++) {
            View itemView = layoutManager.findViewByPosition(pos);
            if (null == itemView) {
                continue;
            }

            View videoView = itemView.findViewById(R.id.dove_extend_video_view);

            if (videoView instanceof VideoController) {
                boolean isShowAll = isShowAll(videoView, recyclerView);
                if (isShowAll) {
                    firstVideoView = (VideoController) videoView;
                    break;
                }
            }
        }
        return firstVideoView;
    }

    private void initVideoView(RecyclerView recyclerView) {
        if (!isAvailable()) {
            return;
        }
        VideoController firstVideoView = findFirstVideoView(recyclerView);
        // The current controller is released only when the selection changes; reselecting the same
        // one just calls play again. A null selection releases the current one and leaves nothing
        // playing.
        if (firstVideoView != mCurrentVideoController) { // 当前播放的不是
            destroyVideo();
        }
        mCurrentVideoController = firstVideoView;
        play();
        Logger.log(TAG, "initVideoView firstVideoView=" + firstVideoView);
    }

    private void play() {
        if (isAvailable() && null != mCurrentVideoController) {
            // Restarting the same token right after its release is delayed by 500 ms. The runnable
            // re-checks availability and starts whatever controller is current at that moment.
            if (null != mRecyclerView && null != mLastReleaseVideoToken &&
                    mLastReleaseVideoToken.equalsIgnoreCase(mCurrentVideoController.getVideoToken())) {
                // 快速重复release播放同一个视频
                mRecyclerView.postDelayed(() -> {
                    Logger.log(TAG, "quick repeat release to play the same video");
                    if (isAvailable() && null != mCurrentVideoController) {
                        mCurrentVideoController.start();
                    }
                }, POST_DELAY_PLAY_TIME);
            } else {
                // Otherwise start is called at once, including on a controller that is already
                // playing.
                mCurrentVideoController.start();
            }

            Logger.log(TAG, "playVideo mCurrentVideoController=" + mCurrentVideoController + " this=" + VideoViewManager.this);
        }
    }

    private void pause() {
        // pause ignores the flags and acts on any current controller.
        if (null == mCurrentVideoController) {
            return;
        }
        mCurrentVideoController.pause();
        Logger.log(TAG, "pause this=" + VideoViewManager.this);
    }

    private void destroyVideo() {

        if (null == mCurrentVideoController) {
            return;
        }
        Logger.log(TAG, "destroyVideo mCurrentVideoController=" + mCurrentVideoController);
        mCurrentVideoController.release();
        // 记录最后释放的视频标识
        mLastReleaseVideoToken = mCurrentVideoController.getVideoToken();
        mCurrentVideoController = null;
    }

    private void removeFromParentView(View view) {
        if (null == view) {
            return;
        }
        ViewParent parentView = view.getParent();
        // Only a ViewGroup parent can remove the view; otherwise the view is left as is.
        if (parentView instanceof ViewGroup) {
            ((ViewGroup) parentView).removeView(view);
        }
    }

    private void replaceVideoView(View oldView, View newView) {
        if (null == oldView || null == newView) {
            return;
        }

        if (!(newView.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup newViewParent = ((ViewGroup) newView.getParent());

        int newViewIndex = 0;

        // The index of the new view is captured before any removal; it stays 0 if the view is not
        // found.
        for (int i = 0; i < newViewParent.getChildCount(); i++) {
            if (newViewParent.getChildAt(i) == newView) {
                newViewIndex = i;
                break;
            }
        }

        // Both views are detached first, because a view must have no parent before addView puts
        // the playing view into the new view's slot.
        removeFromParentView(oldView);
        removeFromParentView(newView);

        newViewParent.addView(oldView, newViewIndex);
    }

    private void verifyDataObserver() {
        if (null == mRecyclerView) {
            return;
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (null == adapter) {
            return;
        }
        // Registration follows the list's adapter instance: the old one is unregistered, then this
        // object is registered with the new one. Failures in either step are ignored.
        if (mAdapter != adapter) {
            if (null != mAdapter) {
                try {
                    mAdapter.unregisterAdapterDataObserver(this);
                } catch (Throwable e) {
                }
            }
            mAdapter = adapter;
            try {
                mAdapter.registerAdapterDataObserver(this);
            } catch (Throwable e) {
            }
        }
    }
}
