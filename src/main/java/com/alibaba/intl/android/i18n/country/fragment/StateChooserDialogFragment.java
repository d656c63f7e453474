/*
 * Bottom-sheet dialog fragment that hosts a StateBottomChooserLayout for choosing a state or city
 * within a given country, set up through fluent IStateChooser setters before show. The setters
 * only store values, and onCreateDialog copies them into the layout, so they take effect only if
 * set before the dialog is created. The selected country must be set before the first creation,
 * because the layout is constructed with it. The layout reports picks and close clicks back to
 * this fragment. Picks go to the caller's listener and then dismiss the fragment, and cancel and
 * dismiss events are forwarded to the caller's listeners.
 */
package com.alibaba.intl.android.i18n.country.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.StateChooserBuilder;
import com.alibaba.intl.android.i18n.StateChooserItem;
import com.alibaba.intl.android.i18n.base.IStateChooser;
import com.alibaba.intl.android.i18n.country.ViewPagerBottomSheetDialog;
import com.alibaba.intl.android.i18n.country.layout.StateBottomChooserLayout;
import com.alibaba.intl.android.material.vpbs.BottomSheetUtils;

public class StateChooserDialogFragment extends ViewPagerBottomSheetDialogFragment
        implements IStateChooser.OnItemSelectListener, IStateChooser, StateBottomChooserLayout.OnCloseClickListener {

    /**
     * Built once, with the country known at that moment, and reused afterwards. A later
     * setSelectedCountry reaches it only through setSelectItem.
     */
    private StateBottomChooserLayout mBottomChooserLayout;

    private boolean isShowLBSLocation = true;
    /**
     * Default depth is STATE. Initializers run top to bottom, so mSelectPage starts with the same
     * value.
     */
    private StateChooserBuilder.Type mDisplayDeepth = StateChooserBuilder.Type.STATE;
    private StateChooserBuilder.Type mSelectPage = mDisplayDeepth;
    private String mSelectedCountry;
    private String mSelectedState;
    private String mSelectedCity;
    private String mScene;
    private boolean mIsFullScreen;
    private String mAddressPageId;
    /**
     * Passed unchanged to the layout in onCreateDialog.
     */
    private boolean mIsCloseMultiLangInputCountry;

    private View getContentView(Context context) {
        // mSelectedCountry is read here, at construction time only.
        return new StateBottomChooserLayout(context, mSelectedCountry);
    }

    DialogInterface.OnDismissListener mOnDismissListener;
    DialogInterface.OnCancelListener mCancelListener;
    IStateChooser.OnItemSelectListener mOnItemSelectListener;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onCloseClick() {
        // Cancelling runs onCancel and the cancel listener, and the dialog is then dismissed.
        // Nothing happens when no dialog exists.
        if (getDialog() != null) {
            getDialog().cancel();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast relies on the superclass creating a ViewPagerBottomSheetDialog.
        ViewPagerBottomSheetDialog viewPagerBottomSheetDialog = (ViewPagerBottomSheetDialog) super.onCreateDialog(savedInstanceState);
        if (mBottomChooserLayout == null) {
            mBottomChooserLayout = (StateBottomChooserLayout) getContentView(getContext());
            mBottomChooserLayout.setOnItemSelectListener(this);
            mBottomChooserLayout.setOnCloseClickListener(this);
        } else {
            // Reusing the layout: detach it from its previous parent first
            ViewParent viewParent = mBottomChooserLayout.getParent();
            if (viewParent != null) {
                ((ViewGroup) mBottomChooserLayout.getParent()).removeView(mBottomChooserLayout);
            }
        }

        mBottomChooserLayout.setParentDialogFragment(this);
        mBottomChooserLayout.mViewPager.setCurrentItem(1, false);
        // The title is fixed and does not depend on the scene.
        mBottomChooserLayout.setTitle(getResources()
                .getString(R.string.state_city_chooser_title));
        mBottomChooserLayout.setScene(mScene);
        mBottomChooserLayout.setAddressPageId(mAddressPageId);
        // A null select page yields a null initial deepest level; otherwise the type's ordinal is
        // passed.
        mBottomChooserLayout.setInitialDeepest(mSelectPage == null ? null : mSelectPage.ordinal());
        // The selected city goes to the layout twice: once on its own, and again with the page,
        // country and state in setSelectItem.
        mBottomChooserLayout.setSelectedCity(mSelectedCity);
        mBottomChooserLayout.setSelectItem(mSelectPage, mSelectedCountry, mSelectedState, mSelectedCity);
        mBottomChooserLayout.setDisplayDeepth(mDisplayDeepth);
        mBottomChooserLayout.setIsCloseMultiLangInputCountry(mIsCloseMultiLangInputCountry);
        viewPagerBottomSheetDialog.setContentView(mBottomChooserLayout);
        BottomSheetUtils.setupViewPager(mBottomChooserLayout.mViewPager);

        // Loading, the data refresh and the keyboard focus request all run right away here, after
        // the content view is set and the view pager is set up.
        mBottomChooserLayout.firstRequest();
        mBottomChooserLayout.notifyDataSetChanged();
        mBottomChooserLayout.requestKeyBoardFocus();
        return viewPagerBottomSheetDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The layout's search data is cleared before super.onDismiss and the caller's dismiss
        // listener run.
        mBottomChooserLayout.cleanSearchData();
        super.onDismiss(dialogInterface);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialogInterface);
        }
    }

    @Override
    public void onItemSelect(StateChooserItem... items) {
        // The listener receives the items first; dismissAllowingStateLoss then closes the fragment
        // even if the host's state has been saved.
        if (mOnItemSelectListener != null) {
            mOnItemSelectListener.onItemSelect(items);
        }
        dismissAllowingStateLoss();
    }

    public void setAddressPageId(String pageId) {
        mAddressPageId = pageId;
    }

    @Override
    public IStateChooser setDisplayDeepth(StateChooserBuilder.Type type) {
        // A null type falls back to STATE, so mDisplayDeepth is never null.
        mDisplayDeepth = type == null ? StateChooserBuilder.Type.STATE : type;
        return this;
    }

    @Override
    public IStateChooser setIsCloseMultiLangInputCountry(boolean isCloseMultiLangInputCountry) {
        mIsCloseMultiLangInputCountry = isCloseMultiLangInputCountry;
        return this;
    }

    @Override
    public IStateChooser setIsFullScreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
        return this;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        mCancelListener = cancelListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public void setOnItemSelectListener(IStateChooser.OnItemSelectListener onItemSelectListener) {
        mOnItemSelectListener = onItemSelectListener;
    }

    public void setScene(String scene) {
        mScene = scene;
    }

    @Override
    public IStateChooser setSelectPage(StateChooserBuilder.Type type) {
        // A null page is stored as is and becomes a null initial deepest level in onCreateDialog.
        mSelectPage = type;
        return this;
    }

    @Override
    public IStateChooser setSelectedCity(String cityId) {
        mSelectedCity = cityId;
        return this;
    }

    @Override
    public IStateChooser setSelectedCountry(String countryId) {
        mSelectedCountry = countryId;
        return this;
    }

    @Override
    public IStateChooser setSelectedState(String stateId) {
        mSelectedState = stateId;
        return this;
    }

    @Override
    public IStateChooser setShowLBSLocation(boolean showLBSLocation) {
        isShowLBSLocation = showLBSLocation;
        return this;
    }

    @Override
    public void show(FragmentManager manager) {
        // Uses the same default tag, "country", as the country chooser fragment.
        show(manager, "country");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Pending transactions on this fragment's manager are run first, so isAdded reflects any
        // queued add and a repeated call does not add the fragment again. Exceptions are logged
        // instead of thrown.
        try {
            FragmentManager manager2 = getFragmentManager();
            if (manager2 != null) {
                manager2.executePendingTransactions();
            }
            if (!isAdded()) {
                super.show(manager, tag);
            }
        } catch (Exception e) {
            Log.w("StateChooserDialog", "show failed", e);
        }
    }

}
