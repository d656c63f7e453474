/*
 * Draws a vertical index strip of '#' and A–Z, optionally topped by a search icon, and turns
 * touches on it into scroll positions in a RecyclerView through a SectionIndexer. A touch is
 * converted from its Y coordinate to a slot index. The slot's letter is looked up in the indexer,
 * the list is scrolled, and a tip view showing the letter is displayed in a window added through
 * WindowManager. A RemoveWindow runnable, posted with a delay on the main-looper handler, hides
 * the tip letter one second after the last update. setListView has to be called before touches
 * arrive, because onTouchEvent reads both the list and the indexer. The image drawable, when
 * present, is used as a TransitionDrawable and is reversed once when a gesture starts and once
 * when it ends.
 */
package com.alibaba.intl.android.i18n.country.layout;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;

import java.util.ArrayList;
import java.util.List;

import unnamed.DensityUtil;

public class SideBar extends AppCompatImageView {

    private static final int ANIMATION_DURATION = 200;//动画播放时长
    /**
     * Sentinel passed to showTipOverlay to request the search-icon text. It lies outside the
     * letter indices 0..26, so it cannot collide with a letter.
     */
    private static final int SEARCH_SHOW = 100;
    /**
     * Order matters. '#' must stay at index 0 and 'A' at index 1, because showTipOverlay shows "#"
     * for index 0 and sideBarItem.get(1) for SEARCH_SHOW without the search icon.
     */
    private static final char[] tables = {'#', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z'};
    /**
     * Filled from tables by init. Drawing, hit-testing and the tip text all size themselves from
     * this list.
     */
    public List<Character> sideBarItem;
    /**
     * Set in onMeasure to the spec sizes. onDraw and getLetterHeight lay out the slots from it.
     */
    Rect desc = new Rect();
    /**
     * Touched slot in drawing order, where slot 0 is the search icon when isNeedSearchIcon is
     * true. onDraw uses it to choose which slot to highlight.
     */
    int idx = 0;
    /**
     * True from the first resolved DOWN or MOVE until the next other action. It makes the
     * TransitionDrawable reverse only once per gesture.
     */
    boolean onTouch = false;
    /**
     * When true, an extra slot is added at the top for the search icon, which shifts every letter
     * down by one slot.
     */
    boolean isNeedSearchIcon = false;
    /**
     * 4dp in pixels. Field initializers run after the super constructor, so getContext() already
     * returns the context here.
     */
    int padding = (int) getTextSize(TypedValue.COMPLEX_UNIT_DIP, 4);
    private WindowManager mWindowManager;
    private View rootView;//全局提示的view
    private Activity mActivity;//全局提示的activity
    private TextView mImageIndexIcon;//全局提示的image字母
    private Handler mHandlerTipChange = new Handler(Looper.getMainLooper());
    /**
     * A single instance is reused so that removeCallbacks can cancel a hide that is already
     * pending.
     */
    private RemoveWindow mWindowRemove = new RemoveWindow(this);
    private boolean isTipShow = false;
    private SectionIndexer sectionIndexter = null;
    private Bitmap searchImgSource;
    private Runnable mTipChangeRunnable = null;
    private RecyclerView recyclerView;
    private Paint paint = null;
    private Paint imgPaint = null;
    private WindowManager.LayoutParams lp;
    private SpannableString searchIcon;
    TransitionDrawable tDrawable;

    public SideBar(Context context) {
        super(context);
        init();
        // Null when no image drawable is set, and every use checks for null before reversing.
        tDrawable = (TransitionDrawable) getDrawable();
        initTipOverlay(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        tDrawable = (TransitionDrawable) getDrawable();
        initTipOverlay(context);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        tDrawable = (TransitionDrawable) getDrawable();
        initTipOverlay(context);
    }

    /**
     * Builds a one-character string whose only character is covered by an ImageSpan, so a TextView
     * given it shows the search-tips drawable instead of the letter "s".
     */
    private void createSpannableString(Context context) {
        searchIcon = new SpannableString("s");
        ImageSpan span = new ImageSpan(context, R.drawable.ic_side_bar_top_opt_search_tips, DynamicDrawableSpan.ALIGN_BOTTOM);
        searchIcon.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Divides the height between the paddings by the slot count using integer division. Example:
     * height 600, padding 12 gives 576 / 27 = 21 without the icon and 576 / 28 = 20 with it.
     */
    private int getLetterHeight() {
        int totalHeight = desc.height() - 2 * padding;
        int len = sideBarItem.size() + 1;
        return totalHeight / (!isNeedSearchIcon ? sideBarItem.size() : len);
    }

    /**
     * Inflates the tip layout with no parent and hides its letter. If the context is an Activity,
     * it posts a runnable to the main looper that adds the tip view as a window, so the add
     * happens after construction has finished.
     */
    private void initTipOverlay(Context context) {
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        rootView = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_view_side_bar_index_change_tip, null);

        mImageIndexIcon = (TextView) rootView.findViewById(R.id.view_side_bar_index_change_tip_tv);
        mImageIndexIcon.setVisibility(INVISIBLE);
        createSpannableString(context);

        if (null != mActivity) {//初始化
            try {
                if (mTipChangeRunnable == null) {
                    mTipChangeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // ParentBaseActivity instances are checked with isDestroyed and other
                            // activities with isFinishing. The window is not added once the
                            // activity is going away.
                            if (mActivity == null || (mActivity instanceof ParentBaseActivity
                                    ? ((ParentBaseActivity) mActivity).isDestroyed()
                                    : context instanceof Activity && mActivity.isFinishing())) {
                                return;
                            }
                            isTipShow = true;
                            // A TYPE_APPLICATION window that is neither focusable nor touchable,
                            // so the tip never takes input from the side bar or the list. The
                            // translucent format allows the layout to have transparent areas.
                            lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                                    .LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams
                                            .FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
                            try {
                                mWindowManager.addView(rootView, lp);
                            } catch (Exception exp) {
                            }
                        }
                    };
                }
                mHandlerTipChange.post(mTipChangeRunnable);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hides only the letter view. The window stays added until removeTipOverlay runs, so the next
     * showTipOverlay only needs to make the letter visible again.
     */
    private void removeWindow() {
        if (isTipShow) {
            isTipShow = false;
            mImageIndexIcon.setVisibility(INVISIBLE);
        }
    }

    /**
     * Converts size in the given unit to pixels, falling back to system resources when there is no
     * context. Example: 4dp at density 2.0 gives 8px.
     */
    public float getTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

    /**
     * Called from each constructor before initTipOverlay. It creates the paints, decodes the
     * search bitmap and copies tables into a new list.
     */
    public void init() {
        paint = new Paint();
        imgPaint = new Paint();
        List<Character> ret = new ArrayList<Character>();
        searchImgSource = BitmapFactory.decodeResource(getResources(), R.drawable.ic_side_bar_top_opt_search_small);
        for (int i = 0, length = tables.length; i < length; i++) {
            ret.add(Character.valueOf(tables[i]));
        }
        sideBarItem = ret;
    }

    /**
     * Removes the tip window and clears the handler queue, so neither the pending add runnable nor
     * a pending hide runs after detach.
     */
    @Override
    public void onDetachedFromWindow() {
        removeTipOverlay();
        if (mHandlerTipChange != null) {
            if (mTipChangeRunnable != null) {
                mHandlerTipChange.removeCallbacks(mTipChangeRunnable);
            }
            mHandlerTipChange.removeCallbacksAndMessages(null);
            if(mWindowRemove != null) {
                mHandlerTipChange.removeCallbacks(mWindowRemove);
            }
            mTipChangeRunnable = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Slot i has its text baseline at padding + (i + 1) * letterHeight. With letterHeight 21 and
     * padding 12, slot 0 sits at 33 and slot 1 at 54. During a touch the selected slot gets an 8dp
     * dark circle behind white text and every other slot turns light grey; with no touch, all
     * slots are medium grey.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        imgPaint.reset();
        imgPaint.setAntiAlias(true);
        paint.setAntiAlias(true);
        paint.setTextSize(getTextSize(TypedValue.COMPLEX_UNIT_SP, 11));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // 获取每一个字母的高度
        float xPos = desc.width() / 2;
        final int letterHeight = getLetterHeight();
        int size = isNeedSearchIcon ? sideBarItem.size() + 1 : sideBarItem.size();
        for (int i = 0; i < size; i++) {
            if (onTouch) {
                if (idx == i) {//某一个被选中的
                    if (i == 0 && isNeedSearchIcon) {
                        imgPaint.setColor(0xff3a3b3c);
                    }
                    paint.setColor(0xff222222);
                    canvas.drawCircle(xPos, letterHeight * i + letterHeight, DensityUtil.dp2px(getContext(), 8.0f), paint);
                    paint.setColor(Color.WHITE);
                } else {
                    imgPaint.setColor(0xffcccccc);
                    paint.setColor(0xffcccccc);
                }
            } else {
                imgPaint.setColor(0xff666666);
                paint.setColor(0xff666666);
            }
            if (isNeedSearchIcon) {
                if (i == 0) {
                    // The icon is placed at a fifth of the centre x and half the padding from the
                    // top, not on the slot baseline grid.
                    canvas.drawBitmap(searchImgSource, xPos / 5, padding / 2, imgPaint);
                } else {
                    // In search-icon mode slot i shows sideBarItem[i - 1], so slot 1 shows '#'.
                    canvas.drawText(String.valueOf(sideBarItem.get(i - 1)), xPos, padding + letterHeight + i * letterHeight, paint);
                }
            } else {
                canvas.drawText(String.valueOf(sideBarItem.get(i)), xPos, padding + letterHeight + i * letterHeight, paint);
            }
        }
    }

    /**
     * Records the spec sizes rather than the final measured size. For an AT_MOST spec this is the
     * largest size available.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 获取需要绘制的宽度
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        // 获取需要绘制的高度
        int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
        desc.set(0, 0, screenWidth, screenHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Any exception raised inside is swallowed and the event is still consumed, including one
        // from touches that arrive before setListView has supplied the list and indexer.
        try {
            int size = isNeedSearchIcon ? (sideBarItem.size() + 1) : sideBarItem.size();
            // Example: measured height 600, no view padding, padding 12, 27 slots gives
            // singleHeight 588 / 27 ≈ 21.78. A touch at y = 100 gives (100 + 12 - 10.89) / 21.78 ≈
            // 4.64, which becomes 4, the slot for 'D'.
            float singleHeight = (float) (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - padding) / size;
            int idx = (int) ((event.getY() - getPaddingTop() + padding - singleHeight / 2f) / singleHeight);
            // The int cast truncates toward zero, and the clamp keeps touches above or below the
            // strip on the first or last slot.
            if (idx >= size) {
                idx = size - 1;
            } else if (idx < 0) {
                idx = 0;
            }
            this.idx = idx;
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // The search slot scrolls to the top and shows the search tip. It returns before
                // onTouch is set and before invalidate.
                if (idx == 0 && isNeedSearchIcon) {
                    if (recyclerView.getLayoutManager() != null) {
                        (recyclerView.getLayoutManager()).scrollToPosition(0);
                    }
                    this.showTipOverlay(SEARCH_SHOW);
                    return true;
                }
                if (isNeedSearchIcon) {
                    idx--;
                }
                // The Character unboxes to char and widens to int, so this calls
                // SectionIndexer.getPositionForSection(int) with the character code, for example
                // 'C' gives 67. A result of -1 means no item has that letter, and the method
                // returns without scrolling, highlighting or showing a tip.
                int position = sectionIndexter.getPositionForSection(sideBarItem.get(idx));
                if (position == -1) {
                    return true;
                }
                if (!onTouch && null != tDrawable) {
                    tDrawable.reverseTransition(ANIMATION_DURATION);
                }
                onTouch = true;
                // Moves down one more row so the scroll lands past the header view.
                if (recyclerView.getAdapter() instanceof RecyclerViewExtended.AdapterHeaderViewList) {//如果有sectionView,需要多向下滚一格
                    position++;
                }
                if (recyclerView.getLayoutManager() != null) {
                    (recyclerView.getLayoutManager()).scrollToPosition(position);
                }
                // In search-icon mode idx has already been decremented, so the tip receives the
                // sideBarItem index, which is what showTipOverlay expects.
                this.showTipOverlay(idx);
            } else {
                // UP, CANCEL and any other action end the gesture and reverse the background back.
                if (onTouch && null != tDrawable) {
                    tDrawable.reverseTransition(ANIMATION_DURATION);
                }
                onTouch = false;
            }
            invalidate();

        } catch (Exception exp) {

        }
        // Always returning true keeps MOVE and UP events coming to this view for the rest of the
        // gesture.
        return true;
    }

    /**
     * Nulling the manager makes the next showTipOverlay fetch it again and re-add the tip view. A
     * failure to remove a view that was never added is ignored.
     */
    public void removeTipOverlay() {
        try {
            if (mWindowManager != null) {
                mWindowManager.removeView(rootView);
            }
            mWindowManager = null;
        } catch (Throwable ignore) {
        }
    }

    public void setListView(RecyclerView recyclerView, SectionIndexer sectionIndexter) {
        this.recyclerView = recyclerView;
        this.sectionIndexter = sectionIndexter;
    }

    /**
     * Re-adds the tip window if it was removed, shows the letter, picks its text, and restarts the
     * one-second hide timer. Continuous dragging therefore keeps the tip visible. With one item or
     * fewer, it returns before a hide is scheduled.
     */
    @SuppressLint("SetTextI18n")
    public void showTipOverlay(int idx) {
        isTipShow = true;
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams
                            .FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            try {
                mWindowManager.addView(rootView, lp);
            } catch (Exception e2) {
            }
        }
        mImageIndexIcon.setVisibility(View.VISIBLE);
        if (sideBarItem.size() <= 1) {
            return;
        }
        if (isNeedSearchIcon) {
            if (idx == SEARCH_SHOW) {
                mImageIndexIcon.setText(searchIcon);
            } else if (idx <= sideBarItem.size() - 1 && idx > 0) {
                // Letters are read from sideBarItem. Example: idx 3 gives "C".
                mImageIndexIcon.setText(String.valueOf(sideBarItem.get(idx)));
            } else if (idx == 0) {
                mImageIndexIcon.setText("#");
            }
        } else {
            if (idx == SEARCH_SHOW) {
                mImageIndexIcon.setText(sideBarItem.get(1) + "");
            } else if (idx <= sideBarItem.size() - 1 && idx > 0) {
                mImageIndexIcon.setText(String.valueOf(sideBarItem.get(idx)));
            } else if (idx == 0) {
                mImageIndexIcon.setText("#");
            }
        }
        mHandlerTipChange.removeCallbacks(mWindowRemove);
        mHandlerTipChange.postDelayed(mWindowRemove, 1000);
    }

    /**
     * The adapter must already be set and must implement SectionIndexer, because it is cast
     * directly.
     */
    public void setListView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        sectionIndexter = (SectionIndexer) recyclerView.getAdapter();
    }

    /**
     * Posted on the main-looper handler after each tip update to hide the tip letter.
     */
    public static final class RemoveWindow implements Runnable {
        private SideBar mSideBar;

        public RemoveWindow(SideBar mSideBar) {
            this.mSideBar = mSideBar;
        }

        @Override
        public void run() {
            if (mSideBar == null) return;
            mSideBar.removeWindow();
        }

    }
}
