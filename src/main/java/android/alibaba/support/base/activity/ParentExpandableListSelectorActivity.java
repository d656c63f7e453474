/*
 * Adds to the list-selector activity a spinner backed by ExpandableMDAdapter, whose rows are
 * ItemExpandList entries. setTitleExpandedData fills the adapter and can attach it to the
 * inherited spinner. It switches to the first entry's title and, 200 ms later, simulates a
 * selection of position 0 if the activity is alive and the display is ready. A selected clickable
 * entry goes to the onExpandedSelected hook and clears the subtitle. The lazily created Handler is
 * cleared in onDestroy, so no delayed selection stays queued afterwards.
 */
package android.alibaba.support.base.activity;

import android.alibaba.support.base.adapter.ExpandableMDAdapter;
import android.alibaba.support.base.model.ItemExpandList;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.galnetra.android.app.R;

import java.util.ArrayList;

import unnamed.DisplayMetricsUtil;

public class ParentExpandableListSelectorActivity extends ParentListSelectorActivity implements View.OnClickListener,
    AdapterView.OnItemSelectedListener {

  private ExpandableMDAdapter mAdapterExpandableMD;
  /**
   * Separate from the parent's private handler of the same name; each class clears its own handler
   * in onDestroy.
   */
  private Handler mHandler;

  @Override
  public int getLayoutContent() {
    return R.layout.activity_parent_secondary;
  }

  @Override
  public int getToolbarCustomViewLayout() {
    return R.layout.view_action_bar_list_selector_md;
  }

  @Override
  public void onClick(View v) {
    // Only the back control is handled; unlike the parent's onClick, taps on the title are not
    // handled here in either design mode.
    if (v.getId() == R.id.id_back_ctrl_header_action_bar) {
      getOnBackPressedDispatcher().onBackPressed();
    }
  }

  public void onClickArrowFold() {
  }

  public void onClickArrowUnFold() {
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (null != mHandler) {
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }
  }

  public void onExpandedSelected(ItemExpandList item, boolean isExpand) {
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    if (mAdapterExpandableMD != null) {
      // The position indexes this adapter, so the cast assumes every row is an ItemExpandList.
      ItemExpandList item = (ItemExpandList) mAdapterExpandableMD.getItem(position);
      if (item != null && item.isAbleClick) {
        // isExpand is the opposite of isChild: a parent entry is passed true and a child entry
        // false.
        onExpandedSelected(item, !item.isChild);
        setSubTitle("");
      }
    }
  }

  @Override
  public void onScreenRotateAfter(int rotation) {
    super.onScreenRotateAfter(rotation);
    if (null != mAdapterExpandableMD) {
      mAdapterExpandableMD.notifyDataSetChanged();
    }
  }


  public void setSubTitle(String subTitle) {
    if (mAdapterExpandableMD != null) {
      mAdapterExpandableMD.setSubTitleText(subTitle);
    }
  }

  public void setTitleExpandedData(ArrayList<ItemExpandList> vals,
                                   boolean useSelectedItem) {
    // A null or empty list changes nothing and schedules no delayed selection.
    if (vals == null || vals.size() <= 0) {
      return;
    }

    /** Show spinner expand */
    final Spinner spinner = mSpinner;
    if (mAdapterExpandableMD == null) {
      mAdapterExpandableMD = new ExpandableMDAdapter(this);
    }

    mAdapterExpandableMD.setArrayList(vals);
    mAdapterExpandableMD.notifyDataSetChanged();
    // When useSelectedItem is false, the adapter is refilled, but the spinner keeps its previous
    // adapter and listener.
    if (useSelectedItem) {
      spinner.setAdapter(mAdapterExpandableMD);
      spinner.setOnItemSelectedListener(this);
    }

    // The first entry's title is passed to switchSection only when it is non-empty.
    if (!TextUtils.isEmpty(vals.get(0).title)) {
      switchSection(vals.get(0).title);
    }

    // The handler is reused, and each call posts a new runnable, so two calls within 200 ms fire
    // two selections of position 0.
    final Handler handler = mHandler == null ? (mHandler = new Handler()) : mHandler;
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (isDestroyed()) {
          return;
        }

        if (DisplayMetricsUtil.isDisplayReady()) {
          // This simulated selection passes a null view and goes through the same clickable check
          // as a real one.
          onItemSelected(spinner, null, 0, 0);
        }
      }
    }, 200);
  }
}
