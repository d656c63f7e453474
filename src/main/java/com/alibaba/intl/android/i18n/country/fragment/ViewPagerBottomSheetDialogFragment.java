/*
 * Makes each dialog fragment of this type, and of any subclass that keeps this method, show as a
 * ViewPagerBottomSheetDialog styled with the fragment's theme.
 */
package com.alibaba.intl.android.i18n.country.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.alibaba.intl.android.i18n.country.ViewPagerBottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A dialog fragment shown as a {@link ViewPagerBottomSheetDialog}.
 */
public class ViewPagerBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext() throws if the fragment is not attached, and getTheme() carries any
        // style set on the fragment over to the sheet.
        return new ViewPagerBottomSheetDialog(requireContext(), getTheme());
    }
}
