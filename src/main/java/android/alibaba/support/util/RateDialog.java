/*
 * Shows the rate-the-app dialog, sends one analytics event for each show and for each button the
 * user taps, and routes those taps to dismissing, the store rating flow or the feedback screen.
 * The page that opened the dialog arrives as a PageTrackInfo under PAGE_INFO in the fragment
 * arguments, and it supplies the "from" field of every event. When it is missing, the dialog still
 * works but sends no events. Remote Orange configs can hide the rate button and can turn the rate
 * tap into a tracked no-op. The show, onStart and dismiss overrides catch window and state
 * exceptions, so a host that is going away does not crash.
 */
package android.alibaba.support.util;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.feedback.Feedback;
import com.alibaba.feedback.bean.SceneParam;
import com.alibaba.intl.android.orange.OrangePlatform;

import java.util.Map;

import unnamed.RatePrompt;

public class RateDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key under which callers put the PageTrackInfo that onCreate reads back.
     */
    public static final String PAGE_INFO = "pageInfo";
    private ImageView mClose;
    private TextView mCancel;
    private Button mFeedback;
    private Button mRateNow;

    /**
     * Read once in onCreate. Every event guards on it, so a null value turns off all tracking for
     * this dialog.
     */
    private PageTrackInfo mPageTrackInfo;

    /**
     * Opens the feedback screen for any scene without needing a dialog instance. The feedback
     * button below builds the same SceneParam with the scene "rate".
     */
    public static void openFeedback(Activity activity, String scene) {
        SceneParam parameter = new SceneParam(activity, scene);
        Feedback.getInstance().open(parameter);
    }

    @Override
    public void dismiss() {
        // If super.dismiss throws IllegalStateException, the throw skips the
        // RatePrompt.setDisplayed call on the next line and the exception is dropped.
        try {
            super.dismiss();
            RatePrompt.setDisplayed(getActivity(), true);
        } catch (IllegalStateException ignored) {
        }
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
        } else if (v.getId() == R.id.tv_rate_mayber_later) {
            dismiss();
            if (mPageTrackInfo != null) {
                BusinessTrackInterface.getInstance()
                        .trackEvent(
                                "asc_app_rating_guide_android",
                                new TrackMap("type", "normalGuide")
                                        .addMap("action", "later")
                                        .addMap("from", mPageTrackInfo.getPageName())
                        );
            }
        } else if (v.getId() == R.id.btn_rate_now) {
            // When the "RatePlayAction" config has play equal to "off" (case ignored), the store
            // flow is not started and the event type is "nothing". A null config or any other
            // value takes the else branch and calls rateApp.
            Map<String, String> config = OrangePlatform.getConfigs("RatePlayAction");
            if (config != null && "off".equalsIgnoreCase(config.get("play"))) {
                if (mPageTrackInfo != null) {
                    BusinessTrackInterface.getInstance()
                            .trackEvent(
                                    "asc_app_rating_guide_android",
                                    new TrackMap("type", "nothing")
                                            .addMap("action", "rate")
                                            .addMap("from", mPageTrackInfo.getPageName())
                            );
                    dismiss();
                }
            } else {
                // Starts the rating flow before dismissing, while getActivity still returns the
                // host.
                RatePrompt.rateApp(getActivity());
                dismiss();
                if (mPageTrackInfo != null) {
                    BusinessTrackInterface.getInstance()
                            .trackEvent(
                                    "asc_app_rating_guide_android",
                                    new TrackMap("type", "normalGuide")
                                            .addMap("action", "rate")
                                            .addMap("from", mPageTrackInfo.getPageName())
                            );
                }
            }
        } else if (v.getId() == R.id.btn_feedback) {
            // The feedback tap does nothing at all, with no dismiss and no event, while the
            // runtime context's isMonkeyEnable returns true.
            if (!SourcingBase.getInstance().getRuntimeContext().isMonkeyEnable()) {
                SceneParam parameter = new SceneParam(getActivity(), "rate");
                Feedback.getInstance().open(parameter);

                // dismissAllowingStateLoss does not throw after the host state is saved. It also
                // bypasses the dismiss override above, so RatePrompt.setDisplayed is not called
                // here, although onCreate has already set it.
                this.dismissAllowingStateLoss();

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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
        // The displayed flag is written as soon as the dialog is created, before the user taps
        // anything.
        RatePrompt.setDisplayed(getActivity(), true);

        // With no arguments, or no PAGE_INFO entry in them, the field stays null. The show event
        // below and every click event are then skipped.
        mPageTrackInfo = (getArguments() != null) ? (PageTrackInfo)(getArguments().get(PAGE_INFO)) : null;
        if (mPageTrackInfo != null) {
            String from = mPageTrackInfo.getPageName();
            BusinessTrackInterface.getInstance().trackEvent(
                    "asc_app_rating_guide_android",
                    new TrackMap("type", "normalGuide")
                            .addMap("action", "show")
                            .addMap("from", from)
            );
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_rate, container);
        mClose = (ImageView) view.findViewById(R.id.iv_close);
        mCancel = (TextView) view.findViewById(R.id.tv_rate_mayber_later);
        mFeedback = (Button) view.findViewById(R.id.btn_feedback);
        mRateNow = (Button) view.findViewById(R.id.btn_rate_now);

        // A "RateVisibility" config with visibility equal to "gone" (case ignored) hides the rate
        // button. A missing config or any other value keeps it visible, so that button's branch in
        // onClick is reachable only in that case.
        Map<String, String> config = OrangePlatform.getConfigs("RateVisibility");
        if (config != null && "gone".equalsIgnoreCase(config.get("visibility"))) {
            mRateNow.setVisibility(View.GONE);
        } else {
            mRateNow.setVisibility(View.VISIBLE);
        }

        mClose.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mRateNow.setOnClickListener(this);
        mFeedback.setOnClickListener(this);

        return view;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // BadTokenException comes from adding the dialog window when the host's window token
            // is no longer valid. It is swallowed, so the dialog simply does not appear.
            super.show(manager, tag);
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        // Stays -1 if showing fails. Otherwise it holds the back stack id from the committed
        // transaction.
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
            // DialogFragment shows its Dialog during onStart, which can throw the same
            // BadTokenException when the host window is gone.
            super.onStart();
        } catch (WindowManager.BadTokenException ignored) {
        }
    }
}
