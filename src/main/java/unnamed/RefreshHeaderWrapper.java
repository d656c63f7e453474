/*
 * Wraps a TBAbsRefreshHeader view so it can act as the refresh layout's header. Drag progress goes
 * to the header as a percentage. State changes are first mapped to the header's own states and
 * applied to it, then passed on to the inherited stateListener.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.taobao.android.dinamicx.widget.recycler.refresh.TBAbsRefreshHeader;
import com.taobao.android.dinamicx.widget.recycler.refresh.TBRefreshHeader;
import com.taobao.android.dinamicx.widget.refresh.layout.DXRefreshLayout;
import com.taobao.android.dinamicx.widget.refresh.layout.constant.DXRefreshState;
import com.taobao.android.dinamicx.widget.refresh.layout.listener.OnStateChangedListener;

public class RefreshHeaderWrapper extends AbstractRefreshHeader {

  public final TBAbsRefreshHeader header;

  public RefreshHeaderWrapper(Context context) {
    this(context, null);
  }

  public RefreshHeaderWrapper(Context context, TBAbsRefreshHeader header) {
    // With no header given, a default TBRefreshHeader is created.
    if(header == null) {
      header = new TBRefreshHeader(context);
    }
    this.header = header;

    // Full width and content height, centred horizontally and pinned to the parent's bottom; these
    // rules take effect only when the parent is a RelativeLayout.
    RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // 设置布局居中
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // 设置布局垂直底对齐
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    header.setLayoutParams(params);
  }

  @Override
  public @NonNull
  View getView() {
    return header;
  }

  @Override
  public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
    // Only the drag fraction is used; dragging state, offsets and heights are ignored.
    header.setProgress(percent);
  }

  @Override
  public void onStateChanged(
      @NonNull DXRefreshLayout refreshLayout,
      @NonNull DXRefreshState oldState,
      @NonNull DXRefreshState newState) {
    // The header is updated before the listener is told, so a listener sees the header already in
    // its new state.
    header.changeToState(toRefreshState(newState));

    // The listener is read once into a local, so the null check and the call use the same
    // reference.
    OnStateChangedListener listener = this.stateListener;
    if(listener != null) {
      listener.onStateChanged(refreshLayout, oldState, newState);
    }
  }

  public final TBAbsRefreshHeader.RefreshState toRefreshState(DXRefreshState refreshState) {
    // The mapping also receives the header's current state, so the result can depend on what the
    // header shows now.
    return RefreshStateMapper.toHeaderState(refreshState, header.getCurrentState());
  }

}
