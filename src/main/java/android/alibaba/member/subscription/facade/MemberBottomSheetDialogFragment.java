/*
 * Shows a bottom-sheet notice whose title, message and cancelable flag come from fragment
 * arguments set by newInstance or Builder. onCreate applies the style and the cancelable flag, and
 * onCreateView inflates the layout. onViewCreated then binds the views before filling them, so
 * content is applied only once the views exist. The confirm and close buttons both dismiss the
 * sheet, and dismissal calls MemberRefresher.refresh().
 */
package android.alibaba.member.subscription.facade;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import unnamed.MemberRefresher;

public class MemberBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private static final String KEY_CANCELABLE = "cancelable";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";

    private TextView tvMessage;
    private TextView tvTitle;

    /**
     * Looks up the views in the inflated layout; both buttons only dismiss the sheet, which leads
     * into onDismiss.
     */
    private void initViews(@NonNull View rootView) {
        tvTitle = rootView.findViewById(R.id.tvDialogTitle);
        tvMessage = rootView.findViewById(R.id.tvDialogMessage);

        View btnConfirm = rootView.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(v -> dismiss());
        View btnClose = rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> dismiss());
    }

    public static MemberBottomSheetDialogFragment newInstance() {
        return new MemberBottomSheetDialogFragment();
    }

    /**
     * With no arguments, as from the no-arg newInstance, the layout keeps its own text. An empty
     * or null title hides the title view, while an empty message leaves the message view's
     * existing text instead of hiding it.
     */
    private void updateContent() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        String title = arguments.getString(KEY_TITLE);
        String message = arguments.getString(KEY_MESSAGE);

        if (tvTitle != null) {
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
        }

        if (tvMessage != null) {
            if (!TextUtils.isEmpty(message)) {
                tvMessage.setText(message);
            }
        }
    }

    public MemberBottomSheetDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Defaults to cancelable when the flag was never stored, as with newInstance(title,
            // message); with no arguments at all, setCancelable is not called.
            setCancelable(arguments.getBoolean(KEY_CANCELABLE, true));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_common_bottom_sheet, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the super call, whichever button closed the sheet.
        MemberRefresher.refresh();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Must run after initViews, because updateContent skips any view field that is still null.
        updateContent();
    }

    /**
     * Stores only the title and the message, so cancelability falls back to true in onCreate.
     */
    public static MemberBottomSheetDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);

        MemberBottomSheetDialogFragment fragment = new MemberBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static class Builder {
        /**
         * Every dialog built from one Builder receives this same Bundle instance.
         */
        public Bundle arguments = new Bundle();

        public Builder setTitle(@Nullable String title) {
            arguments.putString(KEY_TITLE, title);
            return this;
        }

        public Builder setMessage(@Nullable String message) {
            arguments.putString(KEY_MESSAGE, message);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            arguments.putBoolean(KEY_CANCELABLE, cancelable);
            return this;
        }

        public MemberBottomSheetDialogFragment build() {
            MemberBottomSheetDialogFragment dialog = new MemberBottomSheetDialogFragment();
            dialog.setArguments(arguments);
            return dialog;
        }
    }
}
