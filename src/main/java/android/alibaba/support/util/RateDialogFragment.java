/*
 * Shows a three-option rate dialog with rate, feedback and cancel. It marks the rate prompt as
 * displayed when created, and the show overrides swallow BadTokenException. Rate starts
 * RatePrompt.rateApp and closes the dialog, cancel only closes it, and feedback runs a
 * caller-supplied listener.
 */
package android.alibaba.support.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;

import unnamed.RatePrompt;

public class RateDialogFragment extends DialogFragment implements View.OnClickListener {
    TextView mYes;
    TextView mFeedback;
    TextView mCancel;
    /**
     * Read only in onCreateView, so it must be set before the view is built to take effect.
     */
    View.OnClickListener mFeedbackListener = null;

    @Override
    public void onClick(View v) {
        // The first text view is rate and the third is cancel. The second, feedback, has no branch
        // here, so it does nothing unless a listener was supplied.
        if(v.getId() == R.id.id_dialog_fragment_text_1) {
            RatePrompt.rateApp(getActivity());
            dismiss();
        } else if(v.getId() == R.id.id_dialog_fragment_text_3) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
        RatePrompt.setDisplayed(getActivity(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_fragment_rate, container);
        mYes = (TextView) view.findViewById(R.id.id_dialog_fragment_text_1);
        mFeedback = (TextView) view.findViewById(R.id.id_dialog_fragment_text_2);
        mCancel = (TextView) view.findViewById(R.id.id_dialog_fragment_text_3);

        mYes.setOnClickListener(this);
        // Without a listener, the feedback view still gets this class as its listener, and onClick
        // ignores its id.
        if(mFeedbackListener == null) {
            mFeedback.setOnClickListener(this);
        } else {
            mFeedback.setOnClickListener(mFeedbackListener);
        }

        mCancel.setOnClickListener(this);

        return view;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            super.show(manager, tag);
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        int result = -1;
        try {
            result = super.show(transaction, tag);
        } catch (WindowManager.BadTokenException ignored) {
        }
        return result;
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    public void setFeedbackOnClickListener(View.OnClickListener listener) {
        mFeedbackListener = listener;
    }
}
