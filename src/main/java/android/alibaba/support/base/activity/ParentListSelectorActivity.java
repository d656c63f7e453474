/*
 * Lets the user pick a section from the header, and the chosen section is reported through
 * onSelected. In material design the sections are the items of a spinner backed by
 * SectionMDAdapter. Otherwise tapping the title opens an overlay ListView that slides down, and
 * tapping again slides it back up. setTitles fills the adapter and, 200 ms later, simulates a
 * selection of position 0. switchSection either writes the title and calls onSelected itself, or
 * moves the spinner, which reaches onSelected through onItemSelected when this activity is the
 * spinner's listener. initHeadControl must run before the other methods, because it looks up the
 * header views and creates both animations.
 */
package android.alibaba.support.base.activity;

import android.alibaba.support.base.adapter.SectionMDAdapter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;

import java.util.ArrayList;

import unnamed.DisplayMetricsUtil;
import unnamed.LogUtil;

/**
 * Activity for listing element and switching between them<br/>
 *
 * Note: this is activity which supports showing listview item based on text. How the selected item is handled is determined by subclass.
 *
 * <br/>
 */
public class ParentListSelectorActivity extends ParentSecondaryActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
  private static final String TAG = "ParentListSelectorActivity";

  /**
   * While true, title taps cannot open or close the overlay; disableSelection also hides the arrow
   * and the right button and disables the spinner.
   */
  private boolean mDisableSelection;
  private Handler mHandler;

  ImageView arrowImg;
  Button rightBtn;
  View sectionContainer;
  TextView titleTxt;

  /**
   * Both animations are created in initHeadControl; the hide animation sets the overlay to GONE
   * only when it ends, so the overlay stays visible during the slide.
   */
  Animation hideAnimation;
  Animation showAnimation;

  /** For showing list of items */
  private ListView listView;

  /** Container of items */
  private SectionMDAdapter adapter;

  /** Selector control */
  Spinner mSpinner;

  /**
   * Set by showSections and cleared by hideSections; handleTitleAction uses it to decide whether
   * the next tap opens or closes the overlay.
   */
  private boolean isSelecting = false;

  /**
   * Linear search that returns the index of the first item equal to the selection. It returns -1
   * for a null selection, a missing or empty adapter, or no match; with items ["A", "B", "A"], the
   * title "A" gives 0.
   */
  private int findTitleByPosition(String selection) {
    if (null == selection || adapter == null) {
      return -1;
    }

    int count = adapter.getCount();
    if (count == 0) {
      return -1;
    }

    for (int i = 0; i < count; i++) {
      if (selection.equals(adapter.getItem(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Handle title action of list.<br/>
   *
   * <b>Note:</b> When showing list, change arrow image to up, otherwise, down
   */
  private void handleTitleAction() {
    // When selection is disabled, the tap is ignored and the arrow image is left unchanged.
    if (mDisableSelection) return;
    if (isSelecting) {
      arrowImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_full_black));
      hideSections();
    } else {
      arrowImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_full_black));
      showSections();
    }
  }

  /**
   * The overlay is inflated and added over the content on first use only, and later calls reuse
   * it. Its root gets this activity as click listener, so taps on it reach onClick.
   */
  private void showSections() {
    if (sectionContainer == null) {
      View layoutView = getLayoutInflater().inflate(R.layout.layout_activity_parent_list, null);
      sectionContainer = layoutView;
      layoutView.setOnClickListener(this);
      listView = (ListView) sectionContainer.findViewById(R.id.id_activity_parent_list_list);
      // The adapter is null if setTitles has not run yet, and the list is then empty.
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);

      addContentView(sectionContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // The container is made visible before the slide-in starts, so the animation can be seen.
    sectionContainer.setVisibility(View.VISIBLE);
    /** Show animation */
    listView.startAnimation(showAnimation);
    isSelecting = true;
  }

  public void disableSelection(boolean flag) {
    // Returns when the state is unchanged; otherwise it needs initHeadControl to have run, because
    // it uses arrowImg, rightBtn and mSpinner.
    if (mDisableSelection == flag) return;

    if (flag) {
      arrowImg.setVisibility(View.GONE);
      setRightBtnVisible(false);
      this.mSpinner.setEnabled(false);
    } else {
      arrowImg.setVisibility(View.VISIBLE);
      setRightBtnVisible(true);
      this.mSpinner.setEnabled(true);
    }

    mDisableSelection = flag;
  }

  @Override
  public int getLayoutContent() {
    return R.layout.activity_parent_secondary;
  }

  public int getLayoutHeader() {
    return R.layout.view_action_bar_list_selector;
  }

  @Override
  public int getToolbarCustomViewLayout() {
    return R.layout.view_action_bar_list_selector_md;
  }

  /**
   * Needs showSections to have run at least once, because listView is created there.
   */
  public void hideSections() {
    listView.startAnimation(hideAnimation);
    isSelecting = false;
  }

  @Override
  public void initBodyControl() {
    // nothing
  }

  @Override
  public void initHeadControl() {
    super.initHeadControl();
    titleTxt = (TextView) findViewById(R.id.id_title_ctrl_header_action_bar);
    mSpinner = (Spinner) findViewById(R.id.id_title_ctrl_header_action_bar_spinner);
    arrowImg = (ImageView) findViewById(R.id.id_arrow_ctrl_header_action_bar);
    rightBtn = (Button) findViewById(R.id.id_button1_ctrl_header_action_bar);

    // The title view must exist in the header layout, because the lookup result is used without a
    // null check; only the back control may be missing.
    findViewById(R.id.id_title_view_ctrl_header_action_bar).setOnClickListener(this);

    /** The header layout may have no back button */
    View backController = findViewById(R.id.id_back_ctrl_header_action_bar);
    if (backController != null) {
      backController.setOnClickListener(this);
    }

    showAnimation = onCreateShowSectionAnimation();
    hideAnimation = onCreateHideSectionAnimation();
    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      /** Set gone visibility of container when animation end */
      @Override
      public void onAnimationEnd(Animation animation) {
        sectionContainer.setVisibility(View.GONE);
      }
    });
  }

  public boolean isDisableSelection() {
    return mDisableSelection;
  }

  @Override
  public boolean isNeedToolbarCustomView() {
    return true;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // In material design every click is ignored here, including back and title taps; only the
    // non-material header reacts.
    if (isMaterialDesign()) {
      // do nothing
    } else {
      if (id == R.id.id_back_ctrl_header_action_bar) {
        getOnBackPressedDispatcher().onBackPressed();
      } else if (id == R.id.id_title_view_ctrl_header_action_bar) {
        handleTitleAction();
      } else if (id == R.id.id_activity_parent_list_container) {
        handleTitleAction();
      }
    }
  }

  /**
   * Create animation when hide sections.<br/>
   * Default is translating upward by the parent's height, and alpha from 1.0 to 0.6
   */
  public Animation onCreateHideSectionAnimation() {
    AnimationSet staggerAction = new AnimationSet(true);
    /** Slide up */
    float fromXDelta = 0;
    int fromXType = TranslateAnimation.RELATIVE_TO_PARENT;
    float toXDelta = 0;
    int toXType = TranslateAnimation.RELATIVE_TO_PARENT;
    float fromYDelta = 0;
    int fromYType = TranslateAnimation.RELATIVE_TO_PARENT;
    float toYDelta = -1;
    int toYType = TranslateAnimation.RELATIVE_TO_PARENT;
    TranslateAnimation slideZoom = new TranslateAnimation(fromXType, fromXDelta, toXType,
        toXDelta, fromYType, fromYDelta, toYType, toYDelta);
    staggerAction.addAnimation(slideZoom);

    AlphaAnimation alpha = new AlphaAnimation(1, 0.6f);
    staggerAction.addAnimation(alpha);

    // The set was created with shared interpolation, so this accelerate curve and the 300 ms
    // duration apply to both the slide and the fade.
    staggerAction.setInterpolator(new AccelerateInterpolator());
    staggerAction.setDuration(300);
    return staggerAction;
  }

  /**
   * Create animation when show sections.<br/>
   * Default is translating down from above by its own height, and alpha from 0.6 to 1.0
   */
  public Animation onCreateShowSectionAnimation() {
    AnimationSet staggerAction = new AnimationSet(true);
    /** Slide down from above */
    float fromXDelta = 0;
    int fromXType = TranslateAnimation.RELATIVE_TO_SELF;
    float toXDelta = 0;
    int toXType = TranslateAnimation.RELATIVE_TO_SELF;
    // A start offset of -1 relative to itself places the list one full list height above its final
    // position.
    float fromYDelta = -1;
    int fromYType = TranslateAnimation.RELATIVE_TO_SELF;
    float toYDelta = 0;
    int toYType = TranslateAnimation.RELATIVE_TO_SELF;
    TranslateAnimation slideZoom = new TranslateAnimation(fromXType, fromXDelta,
        toXType, toXDelta, fromYType, fromYDelta, toYType, toYDelta);
    staggerAction.addAnimation(slideZoom);

    AlphaAnimation alpha = new AlphaAnimation(0.6f, 1f);
    staggerAction.addAnimation(alpha);

    staggerAction.setInterpolator(new AccelerateInterpolator());
    staggerAction.setDuration(300);
    return staggerAction;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (null != mHandler) {
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    listView.startAnimation(hideAnimation);

    // The row is marked selected before switchSection runs; in the non-material header,
    // switchSection then sets the title text and calls onSelected.
    adapter.setSelected(position);
    hideSections();
    // Items must be Strings; a null item stops here, after the overlay has already been hidden.
    String title = (String) parent.getItemAtPosition(position);
    if (title == null) return;
    switchSection(title);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Both real spinner selections and the delayed call from setTitles arrive here; the latter
    // passes a null view.
    String title = (String) parent.getItemAtPosition(position);
    if (title == null) return;

    onSelected(title);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // do nothing
  }

  @Override
  public void onScreenRotateAfter(int rotation) {
    super.onScreenRotateAfter(rotation);
    if (null != adapter) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Only logs by default; subclasses override it to act on the chosen section.
   */
  public void onSelected(String title) {
    LogUtil.log(TAG, "onSelected: " + title);
  }

  /**
   * Returning true makes setTitles skip attaching this activity as the spinner's listener. Spinner
   * changes then no longer reach onSelected, but the delayed call from setTitles still does,
   * because it calls onItemSelected directly.
   */
  public boolean redirectSectionOnInitializedSection() {
    return false;
  }

  /**
   * Hiding uses INVISIBLE, so the button keeps its space, while setRightTextAndAction uses GONE
   * for empty text.
   */
  public void setRightBtnVisible(boolean visible) {
    if (visible) {
      rightBtn.setVisibility(View.VISIBLE);
    } else {
      rightBtn.setVisibility(View.INVISIBLE);
    }
  }

  public void setRightTextAndAction(String text, View.OnClickListener action) {
    rightBtn.setText(text);
    rightBtn.setOnClickListener(action);
    // The listener is set even when the text is null or empty and the button becomes GONE.
    if (TextUtils.isEmpty(text)) {
      rightBtn.setVisibility(View.GONE);
    } else {
      rightBtn.setVisibility(View.VISIBLE);
    }
  }

  public void setSpinnerOnItemSelectedListener() {
    mSpinner.setOnItemSelectedListener(this);
  }

  /**
   * Call when you have single title in header section
   */
  @Deprecated
  public void setTitle(String text) {
    switchSection(text);
  }

  /**
   * Call when you have multiple sections which can be switched.<br/>
   * Sections are displayed in spinner control
   */
  public void setTitles(ArrayList<String> titles) {
    // A null or empty list changes nothing and schedules no delayed selection.
    if (titles == null || titles.size() <= 0) {
      return;
    }

    /** Show spinner */
    final Spinner spinner = mSpinner;
    if (adapter == null) {
      // The adapter is created once, bound to mSpinner; later calls reuse it and replace its list.
      adapter = new SectionMDAdapter(this, mSpinner);
    }

    spinner.setAdapter(adapter);
    adapter.setArrayList(titles);

    if (!redirectSectionOnInitializedSection()) {
      spinner.setOnItemSelectedListener(this);
    }

    // The handler is reused, and each call posts a new runnable, so repeated calls within 200 ms
    // fire repeated selections of position 0.
    final Handler handler = mHandler == null ? (mHandler = new Handler()) : mHandler;
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (isDestroyed()) {
          return;
        }

        // If the display is not ready when the runnable fires, no initial selection happens, and
        // it is not scheduled again.
        if (DisplayMetricsUtil.isDisplayReady()) {
          onItemSelected(spinner, null, 0, 0);
        }
      }
    }, 200);
  }

  public void switchSection(String text) {
    if (text == null) {
      return;
    }

    // not material design, or the spinner is hidden
    if (!isMaterialDesign() || View.GONE == mSpinner.getVisibility()) {
      if (null != titleTxt) {
        titleTxt.setText(text);
        arrowImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_full_black));
      }

      onSelected(text);
    } else {
      // also need to set selected item in spinner
      int position = findTitleByPosition(text);
      if (-1 != position) {
        mSpinner.setSelection(position);
      }
    }
  }
}
