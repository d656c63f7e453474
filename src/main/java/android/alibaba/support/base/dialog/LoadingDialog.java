/*
 * Lays out a horizontal row in code: an optional ProgressBar followed by the message, padded by
 * 24dp. title and setMessage are chained setters, and the message can change while the dialog
 * shows.
 */
package android.alibaba.support.base.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A progress dialog: a spinner (when asked for) beside a message, under an optional title.
 */
public class LoadingDialog extends AppCompatDialog {

    private final TextView messageView;

    public LoadingDialog(Context context, boolean showSpinner) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // 24dp in pixels, used around the row and as the gap before the message; at a density of
        // 3.0 this is 72 px.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        if (showSpinner) {
            content.addView(new ProgressBar(context));
        }
        messageView = new TextView(context);
        // The left padding separates the message from the spinner and is applied even when there
        // is no spinner.
        messageView.setPadding(padding, 0, 0, 0);
        content.addView(messageView);
        setContentView(content);
    }

    public LoadingDialog title(int titleRes) {
        setTitle(titleRes);
        return this;
    }

    public LoadingDialog setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }
}
