/*
 * Bottom-sheet dialog fragment that hosts a BottomChooserLayout for picking a country, set up
 * through fluent ICountryChooser setters before show. The setters only store fields, and
 * onCreateDialog copies them into the layout, so a value takes effect only if set before the
 * dialog is created. The layout reports selections and close clicks back to this fragment. The
 * fragment passes selections to the registered listener and then dismisses itself, and it forwards
 * cancel and dismiss events to the caller's listeners. The layout instance survives dialog
 * recreation and is detached from its old parent before reuse.
 */
package com.alibaba.intl.android.i18n.country.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.CountryChooserItem;
import com.alibaba.intl.android.i18n.base.ICountryChooser;
import com.alibaba.intl.android.i18n.country.ViewPagerBottomSheetDialog;
import com.alibaba.intl.android.i18n.country.layout.BottomChooserLayout;
import com.alibaba.intl.android.material.vpbs.BottomSheetUtils;

import java.util.Objects;

public class CountryChooserDialogFragment extends ViewPagerBottomSheetDialogFragment
        implements ICountryChooser.OnItemSelectListener, ICountryChooser, BottomChooserLayout.OnCloseClickListener {

    /**
     * Created once in onCreateDialog and kept for later dialog creations.
     */
    private BottomChooserLayout mBottomChooserLayout;

    private boolean isShowLBSLocation = true;
    /**
     * Default depth is COUNTRY. Field initializers run in order, so mSelectPage starts with the
     * same value unless setSelectPage changes it.
     */
    private CountryChooserBuilder.Type mDisplayDeepth = CountryChooserBuilder.Type.COUNTRY;
    private CountryChooserBuilder.Type mSelectPage = mDisplayDeepth;
    private String mSelectedCountry;
    private String mSelectedState;
    private String mSelectedCity;
    private String mScene;
    private boolean mIsFullScreen;
    private String mAddressPageId;

    private View getContentView(Context context) {
        return new BottomChooserLayout(context);
    }

    DialogInterface.OnDismissListener mOnDismissListener;
    DialogInterface.OnCancelListener mCancelListener;
    ICountryChooser.OnItemSelectListener mOnItemSelectListener;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onCloseClick() {
        // The close button cancels rather than dismisses, so onCancel and the cancel listener run
        // as well as onDismiss. Nothing happens when no dialog exists.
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
            mBottomChooserLayout = (BottomChooserLayout) getContentView(getContext());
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
        // Scene "settings" gets the ship-to title. Any other scene, including null, gets the
        // shipping address country title; Objects.equals accepts a null mScene.
        if (Objects.equals(mScene, "settings")) {
            mBottomChooserLayout.setTitle(getResources().getString(R.string.shipto_country));
        } else {
            mBottomChooserLayout.setTitle(getResources()
                    .getString(R.string.shipping_address_chooser_country_title));
        }
        mBottomChooserLayout.setScene(mScene);
        mBottomChooserLayout.setAddressPageId(mAddressPageId);
        // A null select page is passed as null; otherwise the type's ordinal is passed, for
        // example COUNTRY's ordinal.
        mBottomChooserLayout.setInitialDeepest(mSelectPage == null ? null : mSelectPage.ordinal());
        mBottomChooserLayout.setSelectItem(mSelectedCountry, mSelectedState, mSelectedCity);
        mBottomChooserLayout.setDisplayDeepth(mDisplayDeepth);
        mBottomChooserLayout.setShowLBSLocation(isShowLBSLocation);
        viewPagerBottomSheetDialog.setContentView(mBottomChooserLayout);
        BottomSheetUtils.setupViewPager(mBottomChooserLayout.mViewPager);
        Activity activity = getActivity();
        // The main content view is handed to the layout only while the fragment is attached to an
        // activity.
        if (activity != null) {
            mBottomChooserLayout.setDialogContentView(activity.findViewById(R.id.main_content));
        }
        // Called after every setter above, so the layout is fully configured when it starts.
        mBottomChooserLayout.firstRequest();
        // Focus and the soft keyboard are requested 500 ms later through the layout's message
        // queue. showKeyboard returns early if the search field is not found.
        mBottomChooserLayout.postDelayed(() -> showKeyboard(mBottomChooserLayout.findViewById(R.id.fragment_shipping_address_country_search_et)), 500);
        return viewPagerBottomSheetDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The layout's search data is cleared first, before super.onDismiss and the caller's
        // dismiss listener run.
        mBottomChooserLayout.cleanSearchData();
        super.onDismiss(dialogInterface);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialogInterface);
        }
    }

    @Override
    public void onItemSelect(CountryChooserItem... items) {
        // The listener receives the items before the fragment dismisses itself.
        // dismissAllowingStateLoss lets the dismissal go ahead even after the host's state has
        // been saved.
        if (mOnItemSelectListener != null) {
            mOnItemSelectListener.onItemSelect(items);
        }
        dismissAllowingStateLoss();
    }

    public void setAddressPageId(String pageId) {
        mAddressPageId = pageId;
    }

    @Override
    public ICountryChooser setDisplayDeepth(CountryChooserBuilder.Type type) {
        // A null type falls back to COUNTRY, so mDisplayDeepth is never null.
        mDisplayDeepth = type == null ? CountryChooserBuilder.Type.COUNTRY : type;
        return this;
    }

    @Override
    public ICountryChooser setIsFullScreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
        return this;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        mCancelListener = cancelListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public void setOnItemSelectListener(ICountryChooser.OnItemSelectListener onItemSelectListener) {
        mOnItemSelectListener = onItemSelectListener;
    }

    public void setScene(String scene) {
        mScene = scene;
    }

    @Override
    public ICountryChooser setSelectPage(CountryChooserBuilder.Type type) {
        // Unlike the depth, a null page is stored as is, and onCreateDialog then passes null as
        // the initial deepest level.
        mSelectPage = type;
        return this;
    }

    @Override
    public ICountryChooser setSelectedCity(String cityId) {
        mSelectedCity = cityId;
        return this;
    }

    @Override
    public ICountryChooser setSelectedCountry(String countryId) {
        mSelectedCountry = countryId;
        return this;
    }

    @Override
    public ICountryChooser setSelectedState(String stateId) {
        mSelectedState = stateId;
        return this;
    }

    @Override
    public ICountryChooser setShowLBSLocation(boolean showLBSLocation) {
        isShowLBSLocation = showLBSLocation;
        return this;
    }

    @Override
    public void show(FragmentManager manager) {
        // Uses the fixed tag "country".
        show(manager, "country");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Pending transactions on this fragment's manager are run first, so isAdded reflects any
        // queued add and a second call does not add the fragment twice. Exceptions are logged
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
            Log.w("CountryChooserDialog", "show failed", e);
        }
    }

    public void showKeyboard(EditText editText) {
        // A null field is ignored. Otherwise the field is made focusable, focused, and the input
        // method service is asked to show the soft keyboard.
        if (editText == null) {
            return;
        }
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

}
