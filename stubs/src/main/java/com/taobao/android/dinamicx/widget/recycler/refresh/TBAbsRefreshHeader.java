// Stand-in for DinamicX's list refresh header view: a plain frame that keeps its refresh state and
// pull progress.
package com.taobao.android.dinamicx.widget.recycler.refresh;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class TBAbsRefreshHeader extends FrameLayout {

    public enum RefreshState {
        NONE,
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING,
        PREPARE_TO_SECOND_FLOOR
    }

    private RefreshState currentState = RefreshState.NONE;
    private float progress;

    public TBAbsRefreshHeader(Context context) {
        super(context);
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void changeToState(RefreshState state) {
        currentState = state;
    }

    public RefreshState getCurrentState() {
        return currentState;
    }
}
