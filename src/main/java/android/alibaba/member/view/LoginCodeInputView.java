/*
 * Renders a numeric login code as a row of boxes drawn beneath a hidden EditText that receives the
 * key input. When inflated from XML, onFinishInflate takes the first EditText child, or creates
 * one, and sets it up. The EditText gets transparent text, no native cursor and a length cap of
 * digitCount. Next it builds one box per digit, each holding a digit TextView and a cursor view,
 * and wires click and focus. Every text change runs renderFromText, which copies one character
 * into each box and activates the next empty box. While the input is focused, a main-thread
 * Handler flips cursorVisible every 500 ms, and refreshCursors shows the cursor only in that same
 * box.
 */
package android.alibaba.member.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录验证码输入框（多位）。
 */
public class LoginCodeInputView extends FrameLayout {
    /**
     * Number of boxes, which is also the maximum input length. digitCount is only ever assigned
     * this value.
     */
    private static final int DEFAULT_COUNT = 6;
    private static final long CURSOR_BLINK_MS = 500;

    private int digitCount = DEFAULT_COUNT;

    /**
     * The real input field. Its text is the only source for what the boxes display.
     */
    private EditText input;
    private final List<TextView> digitViews = new ArrayList<>();
    private final List<View> cursorViews = new ArrayList<>();
    private final List<View> boxViews = new ArrayList<>();

    /**
     * Handler on the main looper, so the blink runnable always touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Current blink phase. It is combined with focus and length in refreshCursors to decide
     * whether a cursor is visible.
     */
    private boolean cursorVisible = false;

    public LoginCodeInputView(@NonNull Context context) {
        super(context);
    }

    public LoginCodeInputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginCodeInputView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // 找到内部 EditText
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof EditText) {
                input = (EditText) v;
                break;
            }
        }
        // Without an EditText in the XML, one is created so the rest of setup always has an input.
        // All of this setup runs only from onFinishInflate, so a view built purely in code has no
        // boxes and getInput returns null.
        if (input == null) {
            input = new EditText(getContext());
            addView(input);
        }

        // Order matters: renderFromText indexes digitViews, cursorViews and boxViews up to
        // digitCount. It therefore has to run after buildBoxes has filled those lists.
        setupInput();
        buildBoxes();
        bindTouchAndFocus();
        renderFromText();
    }

    public void focusAndShowKeyboard() {
        if (input != null) {
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            input.requestFocus();

            // 移动光标到末尾
            input.setSelection(input.getText() != null ? input.getText().length() : 0);

            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flag 0 asks for the keyboard without forcing it.
                imm.showSoftInput(input, 0);
            }
        }
    }

    private void setupInput() {
        input.setBackgroundColor(Color.TRANSPARENT);
        // Transparent text hides the real digits so only the box TextViews show them.
        input.setTextColor(Color.TRANSPARENT); // 不显示原生数字
        input.setCursorVisible(false);         // 不显示原生光标
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The length cap keeps text length at or below digitCount. With 6 boxes, a seventh typed
        // digit is dropped.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(digitCount)});
        // 禁止长按粘贴
        input.setLongClickable(false);
        // The input stretches over the whole view so taps anywhere land on it.
        input.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));

        // 把输入的数字同步到各框
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { renderFromText(); }
        });
    }

    private void buildBoxes() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final int gapPx = dp(8);
        final int boxH  = dp(52);
        final int curW  = dp(2);
        final int curH  = dp(22);

        int digitColor = ContextCompat
                .getColor(getContext(), R.color.accio_on_primary);
        ColorStateList textColor = ColorStateList.valueOf(digitColor);

        for (int i = 0; i < digitCount; i++) {
            // 外框
            FrameLayout box = new FrameLayout(getContext());
            box.setBackgroundResource(R.drawable.bg_login_code_box);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, boxH, 1f);
            // A start margin only from the second box on leaves 8dp between boxes and none at the
            // outer edges.
            if (i > 0) lp.setMarginStart(gapPx);
            box.setLayoutParams(lp);

            // 数字
            TextView num = new TextView(getContext());
            num.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            num.setTextColor(textColor);
            num.setIncludeFontPadding(false);
            box.addView(num);

            // 光标
            View cursor = new View(getContext());
            cursor.setLayoutParams(new LayoutParams(curW, curH, Gravity.CENTER));
            cursor.setBackgroundResource(R.drawable.bg_login_code_cursor);
            // Starts hidden; refreshCursors alone decides when it becomes visible.
            cursor.setVisibility(GONE);
            box.addView(cursor);

            row.addView(box);
            boxViews.add(box);
            digitViews.add(num);
            cursorViews.add(cursor);
        }

        // Index 0 places the row below the input. FrameLayout draws later children on top and
        // hands them touches first.
        addView(row, 0);
    }

    private void bindTouchAndFocus() {
        // 点击控件：焦点 -> 键盘；显示闪烁光标
        setOnClickListener(v -> focusAndShowKeyboard());

        // Focus starts or stops the blink loop, then re-renders so the activated box follows
        // focus.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) startCursorBlink();
            else          stopCursorBlink();
            renderFromText(); // 闪烁是否可见会在 renderFromText 里按焦点/输入情况刷新
        });
    }

    /** 依据输入内容渲染数字和闪烁光标位置。 */
    private void renderFromText() {
        // Reads as empty when there is no input, so every box clears.
        String text = (input != null && input.getText() != null) ? input.getText().toString() : "";
        int len = text.length();
        int activeIndex = Math.min(len, digitCount - 1);
        boolean focused = (input != null && input.hasFocus());

        // Box i shows character i, or blank past the text. Only the box at index len is activated,
        // and only while focused and len < digitCount. For example, with "12" boxes 0 and 1 show
        // digits and box 2 is outlined. With all six digits entered, no box is outlined.
        for (int i = 0; i < digitCount; i++) {
            // 数字
            digitViews.get(i).setText(i < len ? String.valueOf(text.charAt(i)) : "");

            // 仅当：有焦点 且 len < digitCount 且 i == next（空闲框）时，才显示可闪烁的光标
            boolean shouldShowCursor = focused && i == len && len < digitCount;

            // 激活态（描边）在当前空闲框显示
            boxViews.get(i).setActivated(shouldShowCursor);
        }
        // Refreshed right away so the cursor moves with the outline on each text change, not only
        // on the next blink tick.
        refreshCursors();
    }

    /** 刷新闪烁可见性。 */
    private void refreshCursors() {
        String text = (input != null && input.getText() != null) ? input.getText().toString() : "";
        int len = text.length();
        boolean focused = (input != null && input.hasFocus());

        for (int i = 0; i < digitCount; i++) {
            // Uses the same rule as renderFromText, so the cursor always sits in the outlined box.
            // cursorVisible then decides whether it shows in this blink phase.
            boolean shouldShowCursor = focused && i == len && len < digitCount;
            cursorViews.get(i).setVisibility(shouldShowCursor && cursorVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Flips the phase, refreshes and reposts itself, so the cursor toggles every 500 ms (one full
     * cycle per second) until the callbacks are removed.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override public void run() {
            cursorVisible = !cursorVisible;  // 只是“可见性”标志
            refreshCursors();                 // 根据焦点/长度决定谁应该显示，再按可见性闪
            handler.postDelayed(this, CURSOR_BLINK_MS);
        }
    };

    private void startCursorBlink() {
        // Removing any pending post first prevents two copies of the runnable, which would make
        // the blink run twice as fast.
        stopCursorBlink();
        // Starts in the visible phase so the cursor appears immediately on focus.
        cursorVisible = true;
        refreshCursors();
        handler.postDelayed(blinkRunnable, CURSOR_BLINK_MS);
    }

    private void stopCursorBlink() {
        // Removing the callback ends the self-reposting loop.
        handler.removeCallbacks(blinkRunnable);
        cursorVisible = false;
        refreshCursors(); // 立即全部隐藏
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the loop on detach so the runnable no longer reposts itself and keeps a reference
        // to a view that has left the window.
        handler.removeCallbacks(blinkRunnable);
        super.onDetachedFromWindow();
    }

    // ===== 对外 API =====
    public EditText getInput() { return input; }

    // ===== 工具 =====
    private int dp(int v) {
        // Converts dp to pixels for the current density and truncates with the cast. For example,
        // dp(8) at density 2.0 gives 16.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
