/*
 * Shows a rating-guide dialog that has only a close button and a feedback button, and sends a show
 * event and an event for each tap. The PageTrackInfo comes through a constructor rather than
 * fragment arguments. A fragment rebuilt by the framework through the no-argument constructor
 * therefore tracks nothing. What the feedback button does is left to a listener that the caller
 * registers, and this dialog never dismisses itself on that tap. The show and onStart overrides
 * swallow BadTokenException in the same way as RateDialog.
 */
package android.alibaba.support.util;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;

import unnamed.RatePrompt;

public class RateDialogFeedbackOnly extends DialogFragment implements View.OnClickListener {

    private ImageView mCloseIv;
    private Button mFeedbackBtn;
    private PageTrackInfo mPageTrackInfo;

    public RateDialogFeedbackOnly() {
    }

    /**
     * Neither this value nor the feedback listener is saved in the instance state, so both are
     * lost when the fragment is recreated.
     */
    public RateDialogFeedbackOnly(PageTrackInfo pageTrackInfo) {
        mPageTrackInfo = pageTrackInfo;
    }

    /**
     * Optional callback for the feedback button. If none is set, the tap only sends its event.
     */
    private onFeedbackOnClickListener mOnFeedbackOnClickListener;
    public interface onFeedbackOnClickListener {
        void OnClickFeedback();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            dismiss();
            if (mPageTrackInfo != null) {
                BusinessTrackInterface.getInstance()
                        .trackEvent(
                                "asc_app_rating_guide_android",
                                new TrackMap("type", "normalGuide")
                                        .addMap("action", "close")
                                        .addMap("from", mPageTrackInfo.getPageName())
                        );
            }
        } else if (v.getId() == R.id.btn_feedback) {
            // The dialog stays open after this tap. Closing it is up to the listener.
            if (mOnFeedbackOnClickListener != null) {
                mOnFeedbackOnClickListener.OnClickFeedback();
            }
            if (mPageTrackInfo != null) {
                BusinessTrackInterface.getInstance()
                        .trackEvent(
                                "asc_app_rating_guide_android",
                                new TrackMap("type", "normalGuide")
                                        .addMap("action", "report")
                                        .addMap("from", mPageTrackInfo.getPageName())
                        );
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
        // Marks the rate prompt as displayed on creation, before any tap, just as the other rate
        // dialogs do.
        RatePrompt.setDisplayed(getActivity(), true);
        if (mPageTrackInfo != null) {
            BusinessTrackInterface.getInstance()
                    .trackEvent(
                            "asc_app_rating_guide_android",
                            new TrackMap("type", "normalGuide")
                                    .addMap("action", "show")
                                    .addMap("from", mPageTrackInfo.getPageName())
                    );
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Both views must exist in this layout. A missing id would make the setOnClickListener
        // calls below throw.
        View view = inflater.inflate(R.layout.layout_rate_dialog_feedback_only, container);
        mCloseIv = view.findViewById(R.id.iv_close);
        mFeedbackBtn = view.findViewById(R.id.btn_feedback);
        mCloseIv.setOnClickListener(this);
        mFeedbackBtn.setOnClickListener(this);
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
            // Returns -1 when the window token is invalid. Otherwise it returns the back stack id
            // of the committed transaction.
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

    /**
     * Must be called before the user taps feedback. The listener is read at click time, so it may
     * also be set after the view exists.
     */
    public void setOnFeedbackClickListener(onFeedbackOnClickListener listener) {
        this.mOnFeedbackOnClickListener = listener;
    }
}
