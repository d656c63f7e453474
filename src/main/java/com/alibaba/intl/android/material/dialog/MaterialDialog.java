/*
 * Builds a vertical layout from a Builder's settings: title and content TextViews when their text
 * is non-empty, an optional custom view inside a FrameLayout or ScrollView, then a right-aligned
 * row of three MDButtons. Each button's tag holds its DialogAction, so one onClick can report
 * which button was pressed to the onAny callback. After the callback the dialog is dismissed
 * unless autoDismiss is off. The window gets the background colour, except when a custom view is
 * present, and gets the dim amount when it is not negative.
 */
package com.alibaba.intl.android.material.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.alibaba.intl.android.material.dialog.internal.MDButton;

/**
 * A dialog with an optional title, text or custom view, and up to three action buttons, set up
 * through its {@link Builder}. A click on a button reports it to the callbacks, then dismisses the
 * dialog.
 */
public class MaterialDialog extends Dialog implements View.OnClickListener {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    /**
     * Builder kept after construction because onClick reads onAnyCallback and autoDismiss from it.
     */
    protected final Builder mBuilder;
    private final LinearLayout view;
    /**
     * All three buttons always exist; one with empty text is only set to GONE, so these fields are
     * never null.
     */
    private final MDButton positiveButton;
    private final MDButton neutralButton;
    private final MDButton negativeButton;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        mBuilder = builder;
        Context context = builder.context;
        // Density-scaled padding, for example 24 becomes 48 px at density 2.0.
        int pad = dp(context, 24);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(0, pad, 0, dp(context, 8));
        view.setBackgroundColor(builder.backgroundColor);
        if (!TextUtils.isEmpty(builder.title)) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTextColor(builder.titleColor);
            title.setPadding(pad, 0, pad, dp(context, 12));
            view.addView(title);
        }
        if (!TextUtils.isEmpty(builder.content)) {
            TextView content = new TextView(context);
            content.setText(builder.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            content.setTextColor(builder.contentColor);
            content.setPadding(pad, 0, pad, dp(context, 12));
            view.addView(content);
        }
        if (builder.customView != null) {
            // A View can have only one parent and addView throws if it still has one, so the
            // custom view is first detached from any previous parent, such as a dialog built
            // earlier from the same Builder.
            ViewGroup parent = (ViewGroup) builder.customView.getParent();
            if (parent != null) {
                parent.removeView(builder.customView);
            }
            // ScrollView is a FrameLayout subclass, so either choice fits the same variable; the
            // scroll version lets tall custom content scroll.
            FrameLayout frame = builder.wrapInScrollView ? new ScrollView(context) : new FrameLayout(context);
            frame.addView(builder.customView);
            view.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        // Buttons are added neutral, negative, positive in a row aligned to the end, so the
        // positive one sits at the far end; GONE buttons take no space.
        neutralButton = addButton(buttons, builder.neutralText, builder.neutralColor, DialogAction.NEUTRAL);
        negativeButton = addButton(buttons, builder.negativeText, builder.negativeColor, DialogAction.NEGATIVE);
        positiveButton = addButton(buttons, builder.positiveText, builder.positiveColor, DialogAction.POSITIVE);
        view.addView(buttons);
        setContentView(view);
        setCancelable(builder.cancelable);
        setOnDismissListener(builder.dismissListener);
        setOnCancelListener(builder.cancelListener);
        Window window = getWindow();
        if (window != null) {
            // With a custom view the window background is not set, so the window keeps its default
            // background.
            if (!builder.isDPLDialog()) {
                window.setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
            }
            // The Builder default of -1 means "keep the window's own dim"; any value of 0 or more
            // replaces it.
            if (builder.dimAmount >= 0) {
                window.setDimAmount(builder.dimAmount);
            }
        }
    }

    private MDButton addButton(LinearLayout row, CharSequence text, int color, DialogAction action) {
        MDButton button = new MDButton(getContext());
        button.setTag(action);
        button.setText(text);
        button.setTextColor(color);
        int pad = dp(getContext(), 12);
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(this);
        // An empty or null label hides the button, so a dialog with no button texts shows an empty
        // button row.
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        row.addView(button);
        return button;
    }

    private static int dp(Context context, int value) {
        // The result is rounded to the nearest pixel, for example 12 at density 1.5 gives 18 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onClick(View v) {
        // Only the action buttons register this listener, and addButton sets each tag to a
        // DialogAction, so the cast holds.
        DialogAction which = (DialogAction) v.getTag();
        if (mBuilder.onAnyCallback != null) {
            mBuilder.onAnyCallback.onClick(this, which);
        }
        // With autoDismiss off, the dialog stays open and the callback has to dismiss it.
        if (mBuilder.autoDismiss) {
            dismiss();
        }
    }

    /** The root of the dialog's content. */
    public View getView() {
        return view;
    }

    public MDButton getActionButton(DialogAction which) {
        switch (which) {
            case NEUTRAL:
                return neutralButton;
            case NEGATIVE:
                return negativeButton;
            // Any value other than NEUTRAL and NEGATIVE, which can only be POSITIVE, returns the
            // positive button.
            default:
                return positiveButton;
        }
    }

    public static class Builder {

        protected final Context context;
        /**
         * The default is LIGHT, and the colour fields below start with the matching light values.
         */
        protected Theme theme = Theme.LIGHT;
        protected CharSequence title;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected CharSequence neutralText;
        protected CharSequence negativeText;
        protected int titleColor = Color.BLACK;
        protected int contentColor = Color.DKGRAY;
        protected int positiveColor = Color.BLACK;
        protected int neutralColor = Color.BLACK;
        protected int negativeColor = Color.BLACK;
        protected int widgetColor = Color.BLACK;
        protected int backgroundColor = Color.WHITE;
        /**
         * A negative value is the sentinel for leaving the window's dim amount unchanged.
         */
        protected float dimAmount = -1;
        protected boolean cancelable = true;
        protected boolean autoDismiss = true;
        protected View customView;
        protected boolean wrapInScrollView;
        protected SingleButtonCallback onAnyCallback;
        protected DialogInterface.OnDismissListener dismissListener;
        protected DialogInterface.OnCancelListener cancelListener;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Resolves a colour resource against the Builder's context at the time of the call, not
         * when the dialog is built.
         */
        private int color(@ColorRes int res) {
            return ContextCompat.getColor(context, res);
        }

        /** A dark theme turns the default colours around. */
        public Builder theme(@NonNull Theme theme) {
            this.theme = theme;
            boolean dark = theme == Theme.DARK;
            // Every default colour is overwritten here, so call theme() before any colour setter
            // or those settings are lost.
            backgroundColor = dark ? Color.DKGRAY : Color.WHITE;
            titleColor = positiveColor = neutralColor = negativeColor = dark ? Color.WHITE : Color.BLACK;
            contentColor = dark ? Color.LTGRAY : Color.DKGRAY;
            return this;
        }

        public Builder title(@NonNull CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(@StringRes int titleRes) {
            // getText keeps any styling in the string resource.
            return title(context.getText(titleRes));
        }

        public Builder titleColorRes(@ColorRes int colorRes) {
            titleColor = color(colorRes);
            return this;
        }

        public Builder content(@NonNull CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentColorRes(@ColorRes int colorRes) {
            contentColor = color(colorRes);
            return this;
        }

        public Builder positiveText(@NonNull CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(@NonNull CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder positiveColorRes(@ColorRes int colorRes) {
            positiveColor = color(colorRes);
            return this;
        }

        public Builder negativeColorRes(@ColorRes int colorRes) {
            negativeColor = color(colorRes);
            return this;
        }

        /** The colour of the dialog's own widgets (check boxes, progress). */
        public Builder widgetColorRes(@ColorRes int colorRes) {
            widgetColor = color(colorRes);
            return this;
        }

        public Builder backgroundColor(@ColorInt int color) {
            backgroundColor = color;
            return this;
        }

        public Builder backgroundColorRes(@ColorRes int colorRes) {
            return backgroundColor(color(colorRes));
        }

        public Builder windowDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        /** Whether a button click dismisses the dialog after the callbacks (default true). */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder customView(@NonNull View view, boolean wrapInScrollView) {
            customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder onAny(@NonNull SingleButtonCallback callback) {
            onAnyCallback = callback;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /**
         * A DPL dialog brings its own designed view: its window is left for the caller to style.
         */
        public boolean isDPLDialog() {
            // True exactly when a custom view is set; the constructor then skips the window
            // background.
            return customView != null;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            // Builds a fresh dialog each call and shows it at once.
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
