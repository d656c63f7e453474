/*
 * Builds a bottom sheet whose content is a padded vertical list of text lines, created in code
 * rather than inflated. Once the view exists, onViewCreated calls the listener, and that is the
 * point from which bindData can take effect; before it, bindData does nothing. Each bind replaces
 * all lines: the default pair comes first, then one line for each source language with its
 * targets.
 */
package com.alibaba.hermes.im.control.translate.newtips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.alibaba.hermes.im.control.translate.model.LanguageModel;
import com.alibaba.hermes.im.control.translate.newtips.model.SettingsStatus;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

/**
 * The sheet for translating received messages: once its view exists it tells its listener, which
 * binds the language pairs (source languages and the targets of each) and the default pair.
 */
public class TranslateSettingsReceiveFragment extends BottomSheetDialogFragment {

    public interface OnInitReadyListener {
        void onInitReady();
    }

    private static final String KEY_ALI_ID = "aliId";
    private static final String KEY_ON = "on";
    private OnInitReadyListener mOnInitReadyListener;
    private LinearLayout mContent;

    /**
     * A null status stores false for the on flag. Both values go into the arguments Bundle, so
     * they survive recreation of the fragment.
     */
    public static TranslateSettingsReceiveFragment newInstance(String aliId, @Nullable SettingsStatus status) {
        TranslateSettingsReceiveFragment fragment = new TranslateSettingsReceiveFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ALI_ID, aliId);
        args.putBoolean(KEY_ON, status != null && status.on);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set this before the view is created. The listener is a plain field, so a fragment the system
     * recreates has none until it is set again.
     */
    public void setOnInitReadyListener(OnInitReadyListener listener) {
        mOnInitReadyListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContent = new LinearLayout(inflater.getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels and rounded, for example 44 px at density 2.75.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        mContent.setPadding(padding, padding, padding, padding);
        return mContent;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mOnInitReadyListener != null) {
            mOnInitReadyListener.onInitReady();
        }
    }

    /** Shows the default pair first, then each source language with its targets. */
    public void bindData(ArrayMap<LanguageModel, List<LanguageModel>> data, LanguageModel defaultFrom, LanguageModel defaultTo) {
        // Before onCreateView there is no container, so the call is dropped rather than kept for
        // later.
        if (mContent == null) {
            return;
        }
        mContent.removeAllViews();
        addLine(text(defaultFrom) + " → " + text(defaultTo));
        if (data == null) {
            return;
        }
        // Goes by ArrayMap index, which need not match insertion order. A source English with
        // targets Chinese and French gives "English: Chinese, French"; a null or empty target list
        // leaves "English: ".
        for (int i = 0; i < data.size(); i++) {
            StringBuilder targets = new StringBuilder();
            List<LanguageModel> list = data.valueAt(i);
            if (list != null) {
                for (LanguageModel model : list) {
                    if (targets.length() > 0) {
                        targets.append(", ");
                    }
                    targets.append(text(model));
                }
            }
            addLine(text(data.keyAt(i)) + ": " + targets);
        }
    }

    private void addLine(String line) {
        TextView textView = new TextView(mContent.getContext());
        textView.setText(line);
        mContent.addView(textView);
    }

    private static String text(LanguageModel model) {
        return model != null ? model.getLanguageText() : "";
    }
}
