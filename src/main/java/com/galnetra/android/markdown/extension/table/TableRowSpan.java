package com.galnetra.android.markdown.extension.table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import java.util.List;

import unnamed.TableTheme;

/**
 * Draws one table row in place of the single character it covers: the cells side by side in
 * columns of equal width, header rows bold, every other body row on the stripe colour, with a
 * border line under the row.
 */
public class TableRowSpan extends ReplacementSpan {

    /**
     * One cell: its alignment (0 left, 1 centre, 2 right) and its rendered text.
     */
    public static class Cell {
        public final int align;
        public final SpannableStringBuilder content;

        public Cell(int align, SpannableStringBuilder content) {
            this.align = align;
            this.content = content;
        }
    }

    private final TableTheme theme;
    private final List<Cell> cells;
    private final boolean header;
    private final boolean stripe;

    public TableRowSpan(TableTheme theme, List<Cell> cells, boolean header, boolean stripe) {
        this.theme = theme;
        this.cells = cells;
        this.header = header;
        this.stripe = stripe;
    }

    private float columnWidth(Paint paint) {
        float widest = 0;
        for (Cell cell : cells) {
            widest = Math.max(widest, paint.measureText(cell.content, 0, cell.content.length()));
        }
        return widest + 2 * theme.cellPadding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
            fm.top -= theme.cellPadding;
            fm.ascent -= theme.cellPadding;
            fm.bottom += theme.cellPadding;
            fm.descent += theme.cellPadding;
        }
        return (int) Math.ceil(columnWidth(paint) * cells.size());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        TextPaint cellPaint = new TextPaint(paint);
        cellPaint.setFakeBoldText(header);
        float columnWidth = columnWidth(cellPaint);
        float rowWidth = columnWidth * cells.size();
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (header || stripe) {
            fill.setColor(header ? theme.headerBackgroundColor : theme.stripeBackgroundColor);
            canvas.drawRect(x, top, x + rowWidth, bottom, fill);
        }
        fill.setColor(theme.borderColor);
        canvas.drawRect(x, bottom - theme.borderWidth, x + rowWidth, bottom, fill);
        float available = columnWidth - 2 * theme.cellPadding;
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            CharSequence shown = TextUtils.ellipsize(cell.content, cellPaint, available, TextUtils.TruncateAt.END);
            float width = cellPaint.measureText(shown, 0, shown.length());
            float cellX = x + i * columnWidth + theme.cellPadding;
            if (cell.align == 1) {
                cellX += (available - width) / 2;
            } else if (cell.align == 2) {
                cellX += available - width;
            }
            canvas.drawText(shown, 0, shown.length(), cellX, y, cellPaint);
        }
    }
}
