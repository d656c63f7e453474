/*
 * Builds the editor's controls and routes each button to an abstract hook the subclass implements;
 * the subclass also supplies the image through loadBitmap, and the screen closes when that fails.
 * Pen colour is shared state: a swatch tap stores it in mTextColor and reports it through
 * onColorChanged, and the text dialog gives new text layers that colour. setOpDisplay switches
 * between the mode bar and the clip bar and refreshes the mode highlights whenever the mode bar
 * comes back; updateModeUI reads the mode from the edit view.
 */
package android.alibaba.support.imaging;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.imaging.core.ImgMode;
import android.alibaba.support.imaging.view.ImgView;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.galnetra.android.app.R;

import unnamed.StickerText;

/**
 * The image editor screen: the edit view, a mode bar (pen, mosaic, clip, text) with undo and pen
 * colours, and a clip bar (cancel, rotate, reset, done) shown in place of the mode bar while
 * clipping. Subclasses load the image and act on the buttons.
 */
public abstract class ImageEditBaseActivity extends ParentBaseActivity implements View.OnClickListener {

    /**
     * One swatch is added to the colour row for each entry, in this order.
     */
    private static final int[] PEN_COLORS = {
        Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE
    };

    protected ImgView mImgView;
    private View mModeBar;
    private View mClipBar;
    private View mColorGroup;
    private View mUndo;
    /**
     * Starts as red and is set on the edit view before the image loads; afterwards swatch taps
     * change it, and the edit view hears of that only through onColorChanged.
     */
    private int mTextColor = Color.RED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_image_edit_activity);
        mImgView = findViewById(R.id.image_canvas);
        mModeBar = findViewById(R.id.layout_op_mode);
        mClipBar = findViewById(R.id.layout_op_clip);
        mColorGroup = findViewById(R.id.layout_pen_colors);
        mUndo = findViewById(R.id.btn_undo);
        // Each id must be present in the inflated layout, since a missing view makes
        // setOnClickListener fail with a NullPointerException.
        int[] buttons = {R.id.btn_cancel, R.id.btn_done, R.id.rb_doodle, R.id.rb_mosaic, R.id.btn_clip,
            R.id.btn_text, R.id.btn_undo, R.id.btn_clip_cancel, R.id.btn_clip_rotate, R.id.btn_clip_reset,
            R.id.btn_clip_done};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // The colour group must be a LinearLayout for this cast; swatches are appended after any
        // children it already has.
        LinearLayout colors = (LinearLayout) mColorGroup;
        // Swatches are 32dp squares with side margins of a quarter of that; at density 2.0 that is
        // 64px with 16px margins, so each takes 96px of the row.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        for (final int color : PEN_COLORS) {
            View swatch = new View(this);
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 4, 0, size / 4, 0);
            colors.addView(swatch, params);
            // Each listener captures its own swatch's colour, so a tap sets exactly that colour.
            swatch.setOnClickListener(v -> {
                mTextColor = color;
                onColorChanged(color);
            });
        }
        mImgView.setPenColor(mTextColor);
        // Runs after the listeners and pen colour are set; on false the activity finishes and the
        // bars are never set up.
        if (!loadBitmap(mImgView)) {
            finish();
            return;
        }
        updateModeUI();
        // Opens on the mode bar with the clip bar hidden.
        setOpDisplay(0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids not listed here are ignored; the mode buttons only pass the requested mode to
        // onModeClick, and their highlighting changes only when updateModeUI next reads the edit
        // view's mode.
        if (id == R.id.btn_cancel) {
            onCancelClick();
        } else if (id == R.id.btn_done) {
            onDoneClick();
        } else if (id == R.id.rb_doodle) {
            onModeClick(ImgMode.DOODLE);
        } else if (id == R.id.rb_mosaic) {
            onModeClick(ImgMode.MOSAIC);
        } else if (id == R.id.btn_clip) {
            onModeClick(ImgMode.CLIP);
        } else if (id == R.id.btn_text) {
            // The text button has no hook of its own: a dialog collects the text first and
            // onTextLayerDone receives the result.
            showTextDialog();
        } else if (id == R.id.btn_undo) {
            onUndoClick();
        } else if (id == R.id.btn_clip_cancel) {
            onCancelClipClick();
        } else if (id == R.id.btn_clip_rotate) {
            onRotateClipClick();
        } else if (id == R.id.btn_clip_reset) {
            onResetClipClick();
        } else if (id == R.id.btn_clip_done) {
            onDoneClipClick();
        }
    }

    /** Marks the active mode; colours show with the pen, undo with the pen or mosaic. */
    public void updateModeUI() {
        ImgMode mode = mImgView.getMode();
        findViewById(R.id.rb_doodle).setSelected(mode == ImgMode.DOODLE);
        findViewById(R.id.rb_mosaic).setSelected(mode == ImgMode.MOSAIC);
        findViewById(R.id.btn_clip).setSelected(mode == ImgMode.CLIP);
        mColorGroup.setVisibility(mode == ImgMode.DOODLE ? View.VISIBLE : View.GONE);
        mUndo.setVisibility(mode == ImgMode.DOODLE || mode == ImgMode.MOSAIC ? View.VISIBLE : View.GONE);
    }

    /** 0 shows the mode bar, 1 the clip bar. */
    public void setOpDisplay(int op) {
        // Any value other than 0 or 1 hides both bars; 2, for example, leaves neither visible.
        mModeBar.setVisibility(op == 0 ? View.VISIBLE : View.GONE);
        mClipBar.setVisibility(op == 1 ? View.VISIBLE : View.GONE);
        if (op == 0) {
            updateModeUI();
        }
    }

    private void showTextDialog() {
        final EditText input = new EditText(this);
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
            .setView(input)
            .setPositiveButton(R.string.common_ok, (dialog, which) -> {
                // Text is trimmed and blank input makes no layer; the layer takes the pen colour
                // current when OK is tapped, not when the dialog opened.
                String text = input.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    onTextLayerDone(new StickerText(text, mTextColor));
                }
            })
            .setNegativeButton(R.string.common_cancel, null)
            .show();
    }

    /**
     * Returns whether the image was loaded into the view; false makes onCreate finish the
     * activity.
     */
    public abstract boolean loadBitmap(ImgView imgView);

    public abstract void onCancelClick();

    public abstract void onDoneClick();

    public abstract void onModeClick(ImgMode mode);

    public abstract void onUndoClick();

    public abstract void onColorChanged(int color);

    public abstract void onDoneClipClick();

    public abstract void onResetClipClick();

    public abstract void onCancelClipClick();

    public abstract void onRotateClipClick();

    /**
     * Gets a text layer whose text is non-empty after trimming and whose colour is the current pen
     * colour; placing it on the image is left to the subclass.
     */
    public abstract void onTextLayerDone(StickerText textLayer);
}
