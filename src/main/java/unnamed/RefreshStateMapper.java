/*
 * Translates the refresh layout's DXRefreshState into the header's RefreshState. A null state
 * yields null, and any state without a case keeps lastState so the header stays as it was.
 */
package unnamed;

import com.taobao.android.dinamicx.widget.recycler.refresh.TBAbsRefreshHeader;
import com.taobao.android.dinamicx.widget.refresh.layout.constant.DXRefreshState;

public class RefreshStateMapper {

    public static TBAbsRefreshHeader.RefreshState toHeaderState(DXRefreshState state, TBAbsRefreshHeader.RefreshState lastState) {
        if (state == null) {
            return null;
        } else if (state == DXRefreshState.None) {
            return TBAbsRefreshHeader.RefreshState.NONE;
        } else if (state == DXRefreshState.PullDownToRefresh) {
            return TBAbsRefreshHeader.RefreshState.PULL_TO_REFRESH;
        } else if (state == DXRefreshState.ReleaseToRefresh) {
            return TBAbsRefreshHeader.RefreshState.RELEASE_TO_REFRESH;
        } else if (state == DXRefreshState.Refreshing) {
            return TBAbsRefreshHeader.RefreshState.REFRESHING;
        } else if (state == DXRefreshState.RefreshFinish) {
            // A finished refresh resets the header to NONE, the same as the idle None state.
            return TBAbsRefreshHeader.RefreshState.NONE;
        } else if (state == DXRefreshState.ReleaseToTwoLevel) {
            return TBAbsRefreshHeader.RefreshState.PREPARE_TO_SECOND_FLOOR;
        }
        return lastState;
    }


}
