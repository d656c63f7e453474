/*
 * A dialog that cannot be cancelled, builds its own vertical layout in code (spinner, message,
 * primary button, close button) and redraws it from one status field. updateStatus stores the
 * status and calls render. render does nothing until onCreate has built the views, and onCreate
 * calls render itself, so a status set before the dialog is shown takes effect when it first
 * appears. A tap on the primary button reads the status at tap time to pick the listener callback.
 * The buttons only report to the listener and never dismiss the dialog.
 */
package android.alibaba.member.subscription.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnetra.android.app.R;

/**
 * Shows how a paid purchase is being bound to the account: binding (LOADING), done (SUCCESS: continue)
 * or failed (ERROR: retry the bind, or close).
 */
public class SubscriptionStatusDialog extends Dialog {

    public enum Status {
        LOADING,
        SUCCESS,
        ERROR
    }

    /** What the user chose in the dialog. */
    public interface OnStatusActionListener {
        void onClose();

        void onContinue();

        void onRestoreAndContinue();
    }

    /**
     * Starts in LOADING, so a new dialog shows the spinner and no primary button until
     * updateStatus is called.
     */
    private Status currentStatus = Status.LOADING;
    private OnStatusActionListener listener;
    private TextView messageView;
    private ProgressBar progressBar;
    private Button primaryButton;
    private Button closeButton;

    public SubscriptionStatusDialog(Activity activity) {
        super(activity);
        // The back key and outside taps do not close it; closing is left to whoever handles the
        // listener callbacks.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp converted to pixels with the screen density; for example, density 2.0 gives 48 px
        // of padding on each side.
        int pad = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        progressBar = new ProgressBar(getContext());
        messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER);
        primaryButton = new Button(getContext());
        closeButton = new Button(getContext());
        closeButton.setText(R.string.subscription_status_close);
        closeButton.setOnClickListener(v -> {
            // With no listener set, the tap does nothing and the dialog stays open.
            if (listener != null) listener.onClose();
        });
        primaryButton.setOnClickListener(v -> {
            if (listener == null) return;
            // The status is read at tap time, so the same button means continue after SUCCESS and
            // retry after ERROR. In LOADING it is hidden, and a tap would fall through both
            // branches.
            if (currentStatus == Status.SUCCESS) {
                listener.onContinue();
            } else if (currentStatus == Status.ERROR) {
                listener.onRestoreAndContinue();
            }
        });
        root.addView(progressBar);
        root.addView(messageView);
        root.addView(primaryButton);
        root.addView(closeButton);
        setContentView(root);
        // Applies a status that may have been set through updateStatus before the views existed.
        render();
    }

    public void setOnStatusActionListener(OnStatusActionListener listener) {
        this.listener = listener;
    }

    public Status getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Can be called before show; the value is kept and drawn once onCreate runs.
     */
    public void updateStatus(Status status) {
        currentStatus = status;
        render();
    }

    private void render() {
        // All views are created together in onCreate, so a null messageView means none exist yet.
        if (messageView == null) {
            return;
        }
        progressBar.setVisibility(currentStatus == Status.LOADING ? View.VISIBLE : View.GONE);
        switch (currentStatus) {
            case SUCCESS:
                messageView.setText(R.string.subscription_status_success);
                primaryButton.setText(R.string.subscription_status_continue);
                primaryButton.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                messageView.setText(R.string.subscription_status_error);
                primaryButton.setText(R.string.subscription_status_retry);
                primaryButton.setVisibility(View.VISIBLE);
                break;
            // Covers LOADING: only the spinner and the loading message are shown, with no primary
            // action.
            default:
                messageView.setText(R.string.subscription_status_loading);
                primaryButton.setVisibility(View.GONE);
                break;
        }
    }
}
