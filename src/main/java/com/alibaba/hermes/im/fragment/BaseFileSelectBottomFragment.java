package com.alibaba.hermes.im.fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom sheet offering where to pick files from; the choice goes to its OnSelectIedListener.
 */
public abstract class BaseFileSelectBottomFragment extends BottomSheetDialogFragment {

    public interface OnSelectIedListener {
        /** type: 0 = local album, 5 = camera. */
        void onSelectIed(int type);
    }
}
