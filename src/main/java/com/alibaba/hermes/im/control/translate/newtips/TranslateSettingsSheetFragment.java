/*
 * Shows a bottom sheet with a single padded title whose text depends on the on flag that
 * newInstance stores in the arguments; a null status counts as off.
 */
package com.alibaba.hermes.im.control.translate.newtips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.hermes.im.control.translate.newtips.model.SettingsStatus;
import com.galnetra.android.app.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The chat's translation settings sheet, opened with the current on/off state.
 */
public class TranslateSettingsSheetFragment extends BottomSheetDialogFragment {

    private static final String KEY_ALI_ID = "aliId";
    private static final String KEY_ON = "on";

    public static TranslateSettingsSheetFragment newInstance(String aliId, @Nullable SettingsStatus status) {
        TranslateSettingsSheetFragment fragment = new TranslateSettingsSheetFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ALI_ID, aliId);
        args.putBoolean(KEY_ON, status != null && status.on);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView title = new TextView(inflater.getContext());
        // 16 dp in pixels, rounded, the same padding the receive sheet uses.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        // Read from the arguments rather than a field, so the value survives recreation; missing
        // arguments count as off. When on, the title shows the opened prompt; when off, the plain
        // translate label.
        boolean on = getArguments() != null && getArguments().getBoolean(KEY_ON);
        title.setText(on ? R.string.im_translation_received_opened_prompt : R.string.messenger_toolbar_translate);
        return title;
    }
}
