/*
 * Presents a bottom sheet that lets the user pick media from the local album or the camera, or
 * cancel. A click dismisses the sheet first and then reports the choice through the listener set
 * by setOnSelectIedListener; each click is also logged. onStart fixes the sheet at a peek height
 * of three quarters of the screen and turns off hiding and dragging, and a state callback
 * dismisses the fragment if the sheet still ends up hidden. The show and dismiss overrides swallow
 * exceptions unless ImLog.debugThrow() asks for them to be rethrown.
 */
package com.alibaba.hermes.im.fragment;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;
import com.alibaba.openatm.util.ImLog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import unnamed.DisplayMetricsUtil;

public class MediaSelectBottomFragment extends BaseFileSelectBottomFragment implements View.OnClickListener {
    private static final String TAG = "MediaSelectDialog";
    private int mDialogHeight = 0;
    private PageTrackInfo mPageInfo;

    private BaseFileSelectBottomFragment.OnSelectIedListener mOnSelectIedListener;

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback;

    /**
     * Computed lazily and cached: with a 2000 px screen height the result is (int)(2000 * 0.75) =
     * 1500. A zero result is not kept, because 0 marks the value as not yet computed.
     */
    private int getDialogHeight() {
        if (mDialogHeight == 0) {
            mDialogHeight = (int) (DisplayMetricsUtil.getScreenHeight(getActivity()) * 0.75F);
        }
        return mDialogHeight;
    }

    @NonNull
    private PageTrackInfo getPageInfo() {
        if (mPageInfo == null) {
            mPageInfo = new PageTrackInfo("ChatMediaSelect");
        }
        return mPageInfo;
    }

    @NonNull
    public static MediaSelectBottomFragment newInstance() {
        return new MediaSelectBottomFragment();
    }

    @Override
    public void dismiss() {
        // Exceptions from dismissing are swallowed unless ImLog.debugThrow() is true.
        try {
            super.dismiss();
        } catch (Exception e) {
            if (ImLog.debugThrow()) {
                throw e;
            }
        }
    }

    @VisibleForTesting
    public boolean isVideoBankVisible() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Each branch dismisses before notifying, so the listener runs after the sheet has been
        // asked to close; with no listener the click only closes the sheet.
        int i = view.getId();
        if (i == R.id.id_cancel) {
            dismiss();
        } else if (i == R.id.id_from_local_album) {
            dismiss();
            if (mOnSelectIedListener != null) {
                // select from local album
                mOnSelectIedListener.onSelectIed(0);
            }
        } else if (i == R.id.id_from_camera) {
            dismiss();
            if (mOnSelectIedListener != null) {
                // select from camera
                mOnSelectIedListener.onSelectIed(5);
            }
        }
        // Logged for every click, including cancel and ids not matched above, always with action
        // atAll.
        BusinessTrackInterface.getInstance().onClickEvent(
                getPageInfo(),
                "MediaSelectDialog",
                new TrackMap("action", "atAll")
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_select_bottom_dialog, container, false);

        v.findViewById(R.id.id_from_local_album).setOnClickListener(this);
        v.findViewById(R.id.id_from_camera).setOnClickListener(this);
        v.findViewById(R.id.id_cancel).setOnClickListener(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            // These settings are reapplied on every onStart, for example after the host returns to
            // the foreground.
            dialog.getBehavior().setHideable(false);
            dialog.getBehavior().setDraggable(false);
            dialog.getBehavior().setPeekHeight(getDialogHeight());

            // Removing the callback from a previous onStart keeps a single callback registered, so
            // a hide is handled and logged once.
            if (mBottomSheetCallback != null) {
                dialog.getBehavior().removeBottomSheetCallback(mBottomSheetCallback);
            }
            mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // state hidden is with 5
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        // Dismissal that tolerates state loss, because the hidden state can arrive
                        // after the host has saved its state.
                        dismissAllowingStateLoss();
                        BusinessTrackInterface.getInstance().onClickEvent(
                                getPageInfo(),
                                "MediaSelectDialogShow",
                                new TrackMap("action", "hide")
                        );
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            };
            dialog.getBehavior().addBottomSheetCallback(mBottomSheetCallback);
        } else {
            // Without a dialog the sheet stays unconfigured; an exception is raised only when
            // ImLog.debug() is true.
            if (ImLog.debug()) {
                throw new IllegalStateException("dialog cannot be null");
            }
        }
    }

    public void setOnSelectIedListener (BaseFileSelectBottomFragment.OnSelectIedListener listener) {
        mOnSelectIedListener = listener;
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        // Returns -1 when the transaction show fails and the exception is swallowed, in place of
        // the back stack id the base method returns.
        try {
            return super.show(transaction, tag);
        } catch (Exception e) {
            if (ImLog.debugThrow()) {
                throw e;
            }
        }

        return -1;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            if (ImLog.debugThrow()) {
                throw e;
            }
        }
    }
}
