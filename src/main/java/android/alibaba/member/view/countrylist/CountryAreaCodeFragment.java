/*
 * Shows a country list in a bottom sheet fixed at half the screen height and reports the entry the
 * user taps. The list and initial selection given to the constructor feed the adapter built in
 * onViewCreated. onStart then sizes the dialog window and the sheet, because both only exist once
 * the dialog has started. A tap goes through onItemClick, which passes the entry to the registered
 * listener, stores its country code in MemberManager.selectedCountryCode and closes the sheet.
 * show and dismiss swallow the window-token and state exceptions they can raise, so callers see no
 * error when the host can no longer take the dialog.
 */
package android.alibaba.member.view.countrylist;

import android.alibaba.member.MemberManager;
import android.alibaba.member.sdk.pojo.CountryCodeInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import unnamed.DisplayMetricsUtil;
import unnamed.CountryCodeAdapter;

public class CountryAreaCodeFragment extends BottomSheetDialogFragment implements OnItemClickListener {

    public static final String TAG = "CountryAreaCodeFragment";

    /**
     * The fragment owns this copy of the entries and hands it to the adapter; it stays empty when
     * the no-argument constructor is used.
     */
    private final ArrayList<CountryCodeInfo> mCountryAreaList = new ArrayList<>();
    private Window mWindow;
    /**
     * Starts as the selection passed in, which may be null, and is replaced by each tap.
     */
    private CountryCodeInfo mSelectSmsCountryInfo;
    private OnCountryCodeSelectListener mOnCountryCodeSelectListener;
    private CountryCodeAdapter mCountryAreaAdapter;

    /**
     * Copies the caller's entries rather than keeping the reference, so later changes to the
     * caller's list do not reach the sheet.
     */
    public CountryAreaCodeFragment(@NonNull ArrayList<CountryCodeInfo> countryList, CountryCodeInfo selectCountryInfo) {
        super();
        mCountryAreaList.clear();
        mCountryAreaList.addAll(countryList);
        mSelectSmsCountryInfo = selectCountryInfo;
    }

    /**
     * The framework uses this when it recreates the fragment. The list is then empty, the
     * selection is null, and any listener set on the old instance is gone.
     */
    public CountryAreaCodeFragment() {
        super();
    }

    /**
     * Half the screen height; a 2400 px screen gives 1200 px. The same value sizes the window, the
     * sheet and the peek height.
     */
    private int getHeight() {
        return DisplayMetricsUtil.getScreenHeight(getActivity()) / 2;
    }

    /**
     * Does nothing until onStart has captured the window.
     */
    private void setMaxHeight() {
        if (mWindow != null) {
            mWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getHeight());
            mWindow.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Gives the sheet a height and a peek height of the same half-screen value, opens it expanded
     * and turns off hiding. As a result, dragging can neither grow it past half the screen nor
     * collapse it lower.
     */
    private void setPeekHeight() {
        BottomSheetDialog dialog = (BottomSheetDialog) this.getDialog();
        if (dialog != null) {
            FrameLayout bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = getHeight();
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setHideable(false);
                behavior.setPeekHeight(getHeight());
            }
        }
    }

    /**
     * Drops an IllegalStateException, such as the one raised once the host has saved its state, so
     * closing the sheet from a late callback does not crash.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalStateException ignored) { }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_country_area_code_layout, container, false);
    }

    @Override
    public void onItemClick(View view, int position) {
        // With no adapter yet, the previous selection is kept and reported again.
        if (mCountryAreaAdapter != null) {
            mSelectSmsCountryInfo = (CountryCodeInfo) mCountryAreaAdapter.getItem(position);
        }
        if (mSelectSmsCountryInfo == null) {
            return;
        }
        if (mOnCountryCodeSelectListener != null) {
            mOnCountryCodeSelectListener.onCountryCodeSelect(mSelectSmsCountryInfo);
        }
        // Shared static value, written after the listener has run and before the sheet closes.
        MemberManager.selectedCountryCode = mSelectSmsCountryInfo.getCountryCode();
        dismiss();
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog and its window only exist from this point, so all sizing happens here.
        BottomSheetDialog dialog = (BottomSheetDialog) this.getDialog();
        if (dialog != null) {
            mWindow = dialog.getWindow();
            if (mWindow != null) {
                mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                View bottomSheet = mWindow.findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(android.R.color.transparent);
                this.setPeekHeight();
                this.setMaxHeight();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeyboardUtil.hideKeyboard(view);
        view.findViewById(R.id.country_area_list_close).setOnClickListener(v -> dismiss());
        final RecyclerViewExtended smsCountryInfoList = (RecyclerViewExtended) view.findViewById(R.id.country_area_code_recyclerview);
        smsCountryInfoList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the initial selection only here; later taps change just this
        // fragment's field.
        mCountryAreaAdapter = new CountryCodeAdapter(getContext(), mSelectSmsCountryInfo);
        mCountryAreaAdapter.setArrayList(mCountryAreaList);
        mCountryAreaAdapter.setOnItemClickListener(this);
        smsCountryInfoList.setAdapter(mCountryAreaAdapter);
    }

    public void setOnCountryCodeSelect(OnCountryCodeSelectListener onCountryCodeSelectListener) {
        mOnCountryCodeSelectListener = onCountryCodeSelectListener;
    }

    /**
     * Returns -1 instead of a back stack id when the window token is no longer valid, for example
     * while the activity is finishing.
     */
    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        try {
            return super.show(transaction, tag);
        } catch (WindowManager.BadTokenException badToken) {
            return -1;
        }
    }

    /**
     * Swallows the same invalid-token case as the transaction variant; there is no return value to
     * report it.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            super.show(manager, tag);
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    public interface OnCountryCodeSelectListener {
        void onCountryCodeSelect(CountryCodeInfo countryCodeInfo);
    }
}
