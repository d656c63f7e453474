/*
 * Builds its whole view in code. A vertical root padded by 16dp holds, in this order, the header
 * container, the title, the content, a row of two equal-width buttons and the bottom text. Every
 * part except the header starts GONE. Each setter sets the text and makes its part visible, so no
 * part can be hidden again through this class. Click listeners are read from their fields at tap
 * time, so they may be set before or after the texts. A tap does nothing to the dialog itself; any
 * dismissal is left to the listener.
 */
package android.alibaba.support.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The design-system dialog: an optional header layout, a title, a content text, a left and a right
 * button (each shown once its text is set) and an optional tappable bottom text. Button and
 * bottom listeners get the dialog and DialogInterface.BUTTON_NEGATIVE / BUTTON_POSITIVE /
 * BUTTON_NEUTRAL.
 */
public class DPLDialog extends Dialog {

    private final LinearLayout root;
    private final LinearLayout header;
    private final TextView titleView;
    private final TextView contentView;
    private final Button leftButton;
    private final Button rightButton;
    private final TextView bottomView;
    private DialogInterface.OnClickListener onLeftClickListener;
    private DialogInterface.OnClickListener onRightClickListener;
    private DialogInterface.OnClickListener onBottomClickListener;

    public DPLDialog(Context context) {
        super(context);
        // Converts 16dp to pixels; at a density of 2.0 the padding is 32 px on each side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        // The header stays visible but empty until setHeaderLayout fills it.
        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        titleView = new TextView(context);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);
        contentView = new TextView(context);
        contentView.setVisibility(View.GONE);
        root.addView(contentView);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        leftButton = new Button(context);
        leftButton.setVisibility(View.GONE);
        // Left maps to BUTTON_NEGATIVE, right to BUTTON_POSITIVE and bottom to BUTTON_NEUTRAL; the
        // dialog itself is passed as the DialogInterface.
        leftButton.setOnClickListener(v -> {
            if (onLeftClickListener != null) {
                onLeftClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        rightButton = new Button(context);
        rightButton.setVisibility(View.GONE);
        rightButton.setOnClickListener(v -> {
            if (onRightClickListener != null) {
                onRightClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
        });
        // Width 0 with weight 1 splits the row evenly; when one button is GONE, the other takes
        // the full width.
        buttons.addView(leftButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(rightButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        bottomView = new TextView(context);
        bottomView.setVisibility(View.GONE);
        bottomView.setOnClickListener(v -> {
            if (onBottomClickListener != null) {
                onBottomClickListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
            }
        });
        root.addView(bottomView);
        setContentView(root);
    }

    public void setHeaderLayout(int layoutId) {
        // Clears any earlier header so that repeated calls replace the layout instead of stacking
        // it.
        header.removeAllViews();
        // attachToRoot true adds the inflated views straight into header.
        LayoutInflater.from(getContext()).inflate(layoutId, header, true);
    }

    public void setTitleText(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setContent(CharSequence content) {
        contentView.setText(content);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the view's current text whether or not setContent was called.
     */
    public CharSequence getContent() {
        return contentView.getText();
    }

    public void setLeftButtonText(CharSequence text) {
        leftButton.setText(text);
        leftButton.setVisibility(View.VISIBLE);
    }

    public void setRightButtonText(CharSequence text) {
        rightButton.setText(text);
        rightButton.setVisibility(View.VISIBLE);
    }

    public void setOnLeftClickListener(DialogInterface.OnClickListener listener) {
        this.onLeftClickListener = listener;
    }

    public void setOnRightClickListener(DialogInterface.OnClickListener listener) {
        this.onRightClickListener = listener;
    }

    public void setBottomText(CharSequence text) {
        bottomView.setText(text);
        bottomView.setVisibility(View.VISIBLE);
    }

    public void setOnBottomClickListener(DialogInterface.OnClickListener listener) {
        this.onBottomClickListener = listener;
    }

    /**
     * Gives callers the button itself, to change state beyond its text and listener.
     */
    public Button getRightButton() {
        return rightButton;
    }
}
