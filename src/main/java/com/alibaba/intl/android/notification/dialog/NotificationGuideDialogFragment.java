/*
 * Shows a dialog that asks the user to turn notifications back on. It lists three bulleted reasons
 * and has a turn-on button whose layout depends on a show type read from the arguments. The host
 * sets a ClickListener before calling show, and the fragment reports each resume, each pause and
 * both button clicks to it, dismissing itself before a click is reported. Show type 1 hides the
 * footnote tip and sets fixed margins on the button, while types 2 and 3 make the tip visible.
 * show adds the fragment through a transaction that tolerates lost state and gives up silently if
 * anything throws.
 */
package com.alibaba.intl.android.notification.dialog;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;

import unnamed.ReflectionUtils;

public class NotificationGuideDialogFragment extends DialogFragment
        implements View.OnClickListener {
    /**
     * Read once in onCreate. It stays 0 when there are no arguments, and then onCreateView changes
     * neither the tip's visibility nor the button's margins.
     */
    private int mShowType;

    public static final String DIALOG_SHOW_TYPE = "dialog_show_type";
    public static final String DIALOG_IS_FIRST_SHOW = "dialog_is_first_show";

    /**
     * Not stored in the arguments, so a fragment recreated by the system has no listener and every
     * callback below is skipped.
     */
    private ClickListener mClickListener;

    /**
     * Converts dp to whole pixels, rounding to the nearest: at density 3.0, 5 dp gives 5 * 3 + 0.5
     * = 15.5, which truncates to 15. Returns 0 when there is no context.
     */
    private int dip2px(Context context, float dpValue) {
        if (context == null) {
            return 0;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public interface ClickListener {
        void onCloseDialog();
        void onOkButtonClick(Activity activity, int showType);
        void onGuideShowed(Fragment fragment);
        void onGuidePaused(Fragment fragment);
    }

    @Override
    public void onClick(View v) {
        // Both buttons dismiss before notifying the listener, and a click on any other view does
        // nothing.
        if (v.getId() == R.id.notice_guide_close_iv) {
            dismiss();
            if (mClickListener != null) {
                mClickListener.onCloseDialog();
            }
        } else if (v.getId() == R.id.notice_guide_turn_on_btn) {
            dismiss();
            if (mClickListener != null) {
                mClickListener.onOkButtonClick(getActivity(), mShowType);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getArguments() != null) {
                // The default 3 applies only when arguments exist but lack the key. An exception
                // while reading them leaves the type as it was, and the event below is tracked in
                // every case with whatever value results.
                mShowType = getArguments().getInt(DIALOG_SHOW_TYPE, 3);
            }
        }catch (Exception e){
        }
        MonitorTrackInterface.getInstance().trackEvent("NotificationGuideDialogFragmentShow",
        new TrackMap("showType", String.valueOf(mShowType)));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notice_guide, null);
        int topMargin = dip2px(view.getContext(), 5);
        int radius = dip2px(view.getContext(), 2);
        int color = getResources().getColor(R.color.color_standard_N2_3);
        // One span object is shared by all three texts, each covering only its first character.
        // The value held in topMargin becomes the span's gap between dot and text, and radius
        // becomes the dot's radius, both converted from dp.
        RadiusBulletSpan bulletSpan = new RadiusBulletSpan(topMargin, color, radius);
        TextView content01 = (TextView) view.findViewById(R.id.notice_guide_content01_tv);
        SpannableString content01SpanStr =
                new SpannableString(getString(R.string.APP_Notification_popup_content01));
        content01SpanStr.setSpan(bulletSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content01.setText(content01SpanStr);
        TextView content02 = (TextView) view.findViewById(R.id.notice_guide_content02_tv);
        SpannableString content02SpanStr =
                new SpannableString(getString(R.string.APP_Notification_popup_content02));
        content02SpanStr.setSpan(bulletSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content02.setText(content02SpanStr);
        TextView content03 = (TextView) view.findViewById(R.id.notice_guide_content03_tv);
        SpannableString content03SpanStr =
                new SpannableString(getString(R.string.APP_Notification_popup_content03));
        content03SpanStr.setSpan(bulletSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content03.setText(content03SpanStr);

        ImageView closeIv = (ImageView) view.findViewById(R.id.notice_guide_close_iv);
        closeIv.setOnClickListener(this);
        Button turnOnButton = (Button) view.findViewById(R.id.notice_guide_turn_on_btn);
        turnOnButton.setOnClickListener(this);
        TextView turnOnTipTv = (TextView) view.findViewById(R.id.notice_guide_turn_on_tip_tv);
        if (mShowType == 1) {
            turnOnTipTv.setVisibility(View.GONE);

            // The cast requires the button's parent in the layout to be a LinearLayout. The
            // margins are 25 dp at each side, 20 dp above and 37 dp below.
            LinearLayout.LayoutParams turnOnButtonLayoutParams =
                    (LinearLayout.LayoutParams) turnOnButton.getLayoutParams();
            turnOnButtonLayoutParams.setMargins(dip2px(getContext(), 25),
                    dip2px(getContext(), 20),
                    dip2px(getContext(), 25),
                    dip2px(getContext(), 37));
            turnOnButton.setLayoutParams(turnOnButtonLayoutParams);
        } else if (mShowType == 2
                || mShowType == 3) {
            turnOnTipTv.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Runs on every pause, not only when the dialog closes, so the listener's page tracking pairs
     * with each resume below.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mClickListener != null) {
            mClickListener.onGuidePaused(NotificationGuideDialogFragment.this);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, including a return from another screen, so the listener's show
        // handling, which counts openings, fires each time.
        super.onResume();
        if (mClickListener != null) {
            mClickListener.onGuideShowed(NotificationGuideDialogFragment.this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            // Replaces the default window background with a transparent one, so only the inflated
            // layout is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window takes the layout's 300dp (inflating without a parent drops it), so the
            // texts are measured at the width they are drawn at and the footnote is not cut.
            window.setLayout(dip2px(getContext(), 300), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Must be called before show for the first resume and the clicks to be reported.
     */
    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // These are the two fields that DialogFragment.show itself sets. Writing them by
            // reflection keeps the dismissal bookkeeping consistent while the commit below uses
            // commitAllowingStateLoss, which does not throw after the host's state is saved. Any
            // failure, including a missing field, means the dialog is simply not shown.
            ReflectionUtils.setFieldValue(this, "mDismissed", false);
            ReflectionUtils.setFieldValue(this, "mShownByMe", true);
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }
}
