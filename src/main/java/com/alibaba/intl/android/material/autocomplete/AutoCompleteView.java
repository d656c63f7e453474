/*
 * Keeps a list of items and, after each edit of the attached EditText, asks the process listener
 * whether the typed text should show them; if so it rebuilds one TextView row per item and makes
 * the view visible, otherwise it hides it. Tapping a row writes the listener's beforeSelect text
 * into the field, hides the list and then reports the pick. Long-pressing a row hands that item to
 * the delete listener. The selecting flag stops the field's own TextWatcher from reopening the
 * list while a pick writes into the field.
 */
package com.alibaba.intl.android.material.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A suggestion list under an input field: while the process listener says the typed text wants
 * suggestions, it shows one row per item (the text beforeDisplay gives); a tapped row puts
 * beforeSelect's text into the field and tells the select listener. A long press on a row asks
 * the delete listener to drop that item.
 */
public class AutoCompleteView<T> extends LinearLayout {

    public interface OnProcessListener<T> {
        String beforeDisplay(int position, String input, T item);

        String beforeSelect(int position, String input, T item);

        boolean shouldVisible(String input);
    }

    public interface OnSelectListener<T> {
        void onSelect(int position, T item);
    }

    public interface OnDeleteClickListener<T> {
        void onDelete(int position, T item);
    }

    /**
     * Owned copy of the suggestions; setStringArray replaces its whole contents.
     */
    private final List<T> items = new ArrayList<>();
    private EditText editText;
    private OnProcessListener<T> processListener;
    private OnSelectListener<T> selectListener;
    private OnDeleteClickListener<T> deleteClickListener;
    /**
     * True only while select() writes into the field, so afterTextChanged skips refresh for that
     * write.
     */
    private boolean selecting;

    public AutoCompleteView(Context context) {
        this(context, null);
    }

    public AutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Starts hidden; only refresh() or select() change visibility afterwards.
        setVisibility(GONE);
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without this check, setting the picked text would run refresh() and could show
                // the list again right after a pick.
                if (!selecting) {
                    refresh();
                }
            }
        });
    }

    public void setProcessListener(OnProcessListener<T> listener) {
        this.processListener = listener;
    }

    public void setOnSelectListener(OnSelectListener<T> listener) {
        this.selectListener = listener;
    }

    public void setDeleteClickListener(OnDeleteClickListener<T> listener) {
        this.deleteClickListener = listener;
    }

    /**
     * A null list just clears the items. Rows are rebuilt against the current text, but visibility
     * is not touched, so a hidden list stays hidden until the next edit.
     */
    public void setStringArray(List<T> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        rebuild(input());
    }

    private String input() {
        // With no field attached, the input is taken as the empty string.
        return editText == null ? "" : editText.getText().toString();
    }

    private void refresh() {
        String input = input();
        // The list shows only when a process listener exists, it accepts the input and there is at
        // least one item.
        boolean show = processListener != null && processListener.shouldVisible(input) && !items.isEmpty();
        if (show) {
            // Rows are rebuilt only when shown, since beforeDisplay's text depends on the current
            // input.
            rebuild(input);
        }
        setVisibility(show ? VISIBLE : GONE);
    }

    private void rebuild(String input) {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            // Index and item are captured when the row is built, so the click handlers report the
            // row's own position.
            final int position = i;
            final T item = items.get(i);
            TextView row = new TextView(getContext());
            // Without a process listener the row shows String.valueOf(item), which is "null" for a
            // null item.
            row.setText(processListener != null ? processListener.beforeDisplay(i, input, item) : String.valueOf(item));
            row.setOnClickListener(v -> select(position, item));
            row.setOnLongClickListener(v -> {
                if (deleteClickListener == null) {
                    // Returning false leaves the long press unhandled when no delete listener is
                    // set.
                    return false;
                }
                deleteClickListener.onDelete(position, item);
                return true;
            });
            addView(row);
        }
    }

    private void select(int position, T item) {
        if (editText != null) {
            String text = processListener != null ? processListener.beforeSelect(position, input(), item) : String.valueOf(item);
            // The flag must be set before setText and cleared after it, because the TextWatcher
            // fires synchronously inside setText.
            selecting = true;
            editText.setText(text);
            // Moves the cursor to the end of the newly written text.
            editText.setSelection(editText.getText().length());
            selecting = false;
        }
        // The list is hidden even when no field is attached.
        setVisibility(View.GONE);
        if (selectListener != null) {
            selectListener.onSelect(position, item);
        }
    }
}
