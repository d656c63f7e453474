/*
 * A FrameLayout that lets one container child be dragged down vertically, starting only from
 * touches on an anchor view. On release, it settles the container back to the top or down to the
 * bottom, which counts as closed, using speed and distance thresholds. Layout attributes supply
 * the required container and anchor ids. onFinishInflate resolves those views and then builds the
 * ViewDragHelper, whose callback tracks the container's top and reports progress to a
 * SwipeDragListener. The listener's onClosed fires when a drag or settle ends at the bottom.
 * close() animates to the bottom and sets a flag after which every touch is swallowed.
 */
package com.alibaba.intl.android.swipeclose;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.galnetra.android.app.R;

public class SwipeCloseLayout extends FrameLayout {

    private final String TAG = SwipeCloseLayout.class.getSimpleName();
    private final float DRAG_SENSITIVITY = 1f;
    /**
     * Compared against ViewDragHelper's release velocity, in pixels per second; a faster downward
     * fling closes regardless of distance.
     */
    private final float SPEED_THRESHOLD_TO_CLOSE = 800f;
    private final float PERCENT_THRESHOLD_TO_CLOSE = .5f;

    private ViewDragHelper mDragHelper;
    /**
     * The lower drag bound and the close target, taken from the layout height in onSizeChanged.
     */
    private int mVerticalDraggableRange;

    /**
     * -1 means not set; initializeAttributes throws if either id is still -1 after reading.
     */
    private int mSwipeContainerId = -1;
    private int mSwipeAnchorId = -1;

    private View mSwipeContainer;
    private int mSwipeContainerTop;
    /**
     * Used by close() so the container keeps its horizontal position while it slides down.
     */
    private int mSwipeContainerLeft;

    private View mSwipeAnchor;
    private SwipeDragListener mSwipeDragListener;
    private float mSpeedThreshold = SPEED_THRESHOLD_TO_CLOSE;
    private float mPercentThreshold = PERCENT_THRESHOLD_TO_CLOSE;
    /**
     * Once true, touch handlers consume every event, and size and position updates are ignored;
     * only initializeAttributes sets it back to false.
     */
    private boolean mIsManualClose = false;
    private boolean mEnableSwipeClose = true;

    private static final int ATTR_SWIPE_ANCHOR = R.styleable.SwipeCloseLayout_swipeAnchor;
    private static final int ATTR_SWIPE_CONTAINER = R.styleable.SwipeCloseLayout_swipeContainer;
    private static final int ATTR_SPEED_THRESHOLD = R.styleable.SwipeCloseLayout_speedThreshold;
    private static final int ATTR_PERCENT_THRESHOLD = R.styleable.SwipeCloseLayout_percentThreshold;

    public SwipeCloseLayout(Context context) {
        super(context);
    }

    public SwipeCloseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeAttributes(attrs);
    }

    public SwipeCloseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeAttributes(attrs);
    }

    public SwipeCloseLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initializeAttributes(attrs);
    }

    private void initViewDragHelper() {
        // The callback's constructor reads getSwipeContainer(), so initViews must run before this.
        mDragHelper = ViewDragHelper.create(this, DRAG_SENSITIVITY, new DragHelperCallback(this));
    }

    private void initViews() {
        mSwipeContainer = findViewById(mSwipeContainerId);
        mSwipeContainerTop = mSwipeContainer.getTop();
        mSwipeContainerLeft = mSwipeContainer.getLeft();
        mSwipeAnchor = findViewById(mSwipeAnchorId);
    }

    private void initializeAttributes(AttributeSet attrs) {
        // Only attrs and the theme are consulted; the defStyle arguments received by the
        // constructors are not passed here.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SwipeCloseLayout,
                0, 0);

        try {
            mSwipeAnchorId = a.getResourceId(ATTR_SWIPE_ANCHOR, -1);
            mSwipeContainerId = a.getResourceId(ATTR_SWIPE_CONTAINER, -1);
            mSpeedThreshold = a.getFloat(ATTR_SPEED_THRESHOLD, SPEED_THRESHOLD_TO_CLOSE);
            mPercentThreshold = a.getFloat(ATTR_PERCENT_THRESHOLD, PERCENT_THRESHOLD_TO_CLOSE);

            // Checked after all reads; the finally block still recycles the TypedArray when this
            // throws.
            if (mSwipeAnchorId == -1 || mSwipeContainerId == -1) {
                throw new IllegalArgumentException("swipeAnchorId and swipeContainerId attributes are required.");
            }

            mIsManualClose = false;

        } finally {

            a.recycle();
        }
    }

    private void slideViewTo(View releasedChild, int left, int finalTop) {
        // Starts a settle animation; invalidate() leads to computeScroll, which advances it frame
        // by frame.
        mDragHelper.smoothSlideViewTo(releasedChild, left, finalTop);
        invalidate();
    }

    /**
     * Force the view collapse to bottom.
     */
    public void close() {
        // Set before sliding so the animation can't be interrupted by touches and no drag progress
        // is reported. The settle ending at the range is then reported as closed by the callback.
        mIsManualClose = true;
        slideViewTo(mSwipeContainer, getPaddingLeft() + mSwipeContainerLeft, mVerticalDraggableRange);
    }

    @Override
    public void computeScroll() {
        // Advances the settle by one step; it returns true while the view is still moving, so
        // another frame is posted.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void enableSwipeClose(boolean enable) {
        mEnableSwipeClose = enable;
        // The anchor is null until onFinishInflate runs, so the visibility toggle is skipped
        // before inflation.
        if (mSwipeAnchor != null) {
            mSwipeAnchor.setVisibility(enable ? VISIBLE : GONE);
        }
    }

    public float getPercentThreshold() {
        return mPercentThreshold;
    }

    public float getSpeedThreshold() {
        return mSpeedThreshold;
    }

    public View getSwipeAnchor() {
        return mSwipeAnchor;
    }

    public View getSwipeContainer() {
        return mSwipeContainer;
    }

    public SwipeDragListener getSwipeDragListener() {
        return mSwipeDragListener;
    }

    public int getVerticalDraggableRange() {
        return mVerticalDraggableRange;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        initViewDragHelper();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mIsManualClose) {
            return true;
        }

        if (mEnableSwipeClose) {
            // Intercepts only touches landing on the anchor, so the rest of the content keeps its
            // own touch handling.
            return mDragHelper.isViewUnder(mSwipeAnchor, (int) event.getX(), (int) event.getY())
                    || super.onInterceptTouchEvent(event);
        }

        // Disabled: any drag tracking in progress is dropped.
        mDragHelper.cancel();
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Keeps the close target fixed during a manual close. Otherwise, with a height of 1200,
        // the container can move down to a top of 1200, fully below the layout.
        if (mIsManualClose) {
            return;
        }

        mVerticalDraggableRange = height;
    }

    public void onStartDraggingView() {
        if (mSwipeDragListener != null) {
            mSwipeDragListener.onStartDraggingView();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsManualClose) {
            return true;
        }

        if (!mEnableSwipeClose) {
            return super.onTouchEvent(event);
        }

        mDragHelper.processTouchEvent(event);
        // Returning true only on the anchor keeps the gesture stream for drags that began there.
        return mDragHelper.isViewUnder(mSwipeAnchor, (int) event.getX(), (int) event.getY());
    }

    public void onViewClosed() {
        if (mSwipeDragListener != null) {
            mSwipeDragListener.onClosed();
        }
    }

    public void onViewPositionChanged() {
        // The top as a fraction of the layout height: a top of 300 in a height of 1200 gives 0.25.
        float percentDragged = (float) Math.abs(mSwipeContainer.getTop()) / getHeight();

        if (mIsManualClose) {
            return;
        }

        if (mSwipeDragListener != null) {
            mSwipeDragListener.onDragging(percentDragged);
        }
    }

    /**
     * Set to anchor view dragging by.
     *
     * @see SwipeCloseLayout#getSwipeAnchor()
     */
    public void setSwipeAnchorId(int id) {
        // Only stores the id; the view is looked up in initViews, which runs from onFinishInflate.
        mSwipeAnchorId = id;
        invalidate();
        requestLayout();
    }

    /**
     * Set to container view that will slide to bottom on swiped.
     *
     * @see SwipeCloseLayout#getSwipeContainer()
     */
    public void setSwipeContainerId(int id) {
        mSwipeContainerId = id;
        invalidate();
        requestLayout();
    }

    /**
     * Set drag listener to be called when view is dragged.
     */
    public void setSwipeDragListener(SwipeDragListener listener) {
        mSwipeDragListener = listener;
    }

    public void smoothScrollToY(int finalTop) {
        // ViewDragHelper allows settleCapturedViewAt only while a captured view is being released,
        // which is how onViewReleased calls it. The current left is kept.
        if (mDragHelper.settleCapturedViewAt(mSwipeContainer.getLeft(), finalTop)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * The empty defaults let subclasses override only the events they need.
     */
    public static abstract class SwipeDragListener {
        public void onClosed() {

        }

        public void onDragging(float percentDragged) {

        }

        public void onStartDraggingView() {

        }
    }

    public static class DragHelperCallback extends ViewDragHelper.Callback {

        private final String TAG = DragHelperCallback.class.getSimpleName();
        private int lastDraggingState = ViewDragHelper.STATE_IDLE;

        private View mSwipeContainer;
        /**
         * The last top seen in onViewPositionChanged; it is 0 until the first move.
         */
        private int mSwipeContainerTop = 0;
        private SwipeCloseLayout mSwipeCloseLayout;

        public DragHelperCallback(SwipeCloseLayout swipeCloseLayout) {
            mSwipeCloseLayout = swipeCloseLayout;
            mSwipeContainer = mSwipeCloseLayout.getSwipeContainer();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Returning the current left locks horizontal movement.
            return child.getLeft();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Clamps between paddingTop and the range. With paddingTop 0 and range 1200, a top of
            // -50 becomes 0 and a top of 1300 becomes 1200.
            final int topBound = mSwipeCloseLayout.getPaddingTop();
            final int bottomBound = mSwipeCloseLayout.getVerticalDraggableRange();

            if (top < topBound) top = topBound;
            if (top > bottomBound) top = bottomBound;

            return top;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A nonzero range lets ViewDragHelper capture vertical drags and scale the settle
            // duration.
            return mSwipeCloseLayout.getVerticalDraggableRange();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Repeated reports of the same state are ignored.
            if (state == lastDraggingState)
                return;

            // Closed only when a drag or settle comes to idle with the top at or beyond the range.
            if ((lastDraggingState == ViewDragHelper.STATE_DRAGGING || lastDraggingState == ViewDragHelper.STATE_SETTLING)
                    && state == ViewDragHelper.STATE_IDLE) {

                if (mSwipeContainerTop >= mSwipeCloseLayout.getVerticalDraggableRange())
                    mSwipeCloseLayout.onViewClosed();
            }

            // The listener is told at each transition into dragging.
            if (state == ViewDragHelper.STATE_DRAGGING)
                mSwipeCloseLayout.onStartDraggingView();

            lastDraggingState = state;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            mSwipeContainerTop = top;
            mSwipeCloseLayout.onViewPositionChanged();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A release at the very top or at the bottom needs no settle.
            if (mSwipeContainerTop == 0 || mSwipeContainerTop >= mSwipeCloseLayout.getVerticalDraggableRange())
                return;

            int scrollToYPos;

            // A positive yvel means downward. With a threshold of 800, a release at 1000 closes.
            if (yvel > mSwipeCloseLayout.getSpeedThreshold()) {
                scrollToYPos = mSwipeCloseLayout.getVerticalDraggableRange();
            } else {
                // With range 1200 and percent 0.5 the cut is 600. A slow release at 700 settles to
                // 1200; one at 500 returns to 0.
                int halfToBottom = (int) (mSwipeCloseLayout.getVerticalDraggableRange() * mSwipeCloseLayout.getPercentThreshold());
                scrollToYPos = mSwipeContainerTop > halfToBottom ? mSwipeCloseLayout.getVerticalDraggableRange() : 0;
            }

            mSwipeCloseLayout.smoothScrollToY(scrollToYPos);
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the container is captured, and intercept hands over only touches that start on
            // the anchor.
            return child == mSwipeContainer;
        }
    }
}
