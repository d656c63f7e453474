/*
 * Lays out MdTableCell children as a grid built from an MdTableItem, one child per cell in
 * row-major order. bindData reuses existing children by index, creates missing cells, and recycles
 * and removes extras, so child i sits at row i / tableColumnCount and column i % tableColumnCount.
 * onMeasure derives columnWidths and rowHeights from the children's sizes, and onLayout positions
 * children from those arrays, so layout depends on a measure pass after each bind. maxCellWidth
 * changes reach existing cells at once, while the link listener reaches cells at the next
 * bindData.
 */
package com.galnetra.work.aichat.components.markdown.items.table

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.galnetra.android.markdown.span.LinkSpan
import kotlin.math.max

/**
 * Table 布局，结合 [MdTableCell]
 */
class MdTableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    // 表格列数
    var tableColumnCount: Int = 0
        private set
    // 表格行数（含表头）
    var tableRowCount: Int = 0
        private set
    // 每一列的最终宽度
    var columnWidths: IntArray = IntArray(0)
        private set
    // 每行的最终高度
    var rowHeights: IntArray = IntArray(0)
        private set
    // 是否有表格头部
    var hasHeader: Boolean = false

    // 最大单元格宽度
    var maxCellWidth: Int = MdTableCell.getDefaultMaxCellWidth()
        set(value) {
            // Skipping an equal value avoids a needless relayout; a change is pushed to existing
            // cells here, and cells created later in bindData copy the current value.
            if (field == value) {
                return
            }
            field = value

            // 透传动态宽度到每个已创建的 MdTableCell
            for (i in 0 until childCount) {
                (getChildAt(i) as? MdTableCell)?.maxCellWidth = value
            }
            // 重新布局
            requestLayout()
        }

    /**
     * Held here so bindData can hand it to each cell; setting it leaves existing cells unchanged
     * until the next bindData.
     */
    private var onLinkClickListener: LinkSpan.OnLinkClickListener? = null

    /**
     * 绑定数据到当前已有的子 View，不一定是新制作，有可能使用之前已经创建的 MdTableCell，对其进行 bind
     */
    fun bindData(item: MdTableItem) {
        // 行数
        tableRowCount = item.rows.size
        // 列数（以 MdTableItem.columnCount 为准）
        tableColumnCount = item.columnCount
        hasHeader = item.hasHeader

        val context = item.itemContext

        // 为各行绑定数据
        var viewIndex = 0
        item.rows.indices.forEach { rowIndex ->
            // 每列绑定数据
            for (colIndex in 0 until tableColumnCount) {
                // getOrElse covers rows shorter than columnCount by binding an empty text cell.
                val cellText = item.rows[rowIndex].getOrElse(colIndex) { TableCellContent.empty }

                // bind cell
                var cell = getChildAt(viewIndex) as? MdTableCell
                // Missing cells get the current maxCellWidth and are appended, so on a fresh
                // layout children are added in the same row-major order that viewIndex follows.
                if (cell == null) {
                    cell = MdTableCell(this.context)
                    cell.maxCellWidth = maxCellWidth
                    addView(cell)
                }

                cell.onLinkClickListener = onLinkClickListener
                cell.bind(cellText, context)

                viewIndex++
            }
        }

        // 删除多余的子 Views
        if (childCount > viewIndex) {
            // Extra cells are recycled before removal; for example, a table going from 3x3 to 2x2
            // (9 to 4 children) recycles and removes the last 5.
            for (i in viewIndex until childCount) {
                (getChildAt(i) as? MdTableCell)?.recycle()
            }
            removeViews(viewIndex, childCount - viewIndex)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // columnWidths and rowHeights come from onMeasure, and a zero column count would break the
        // division below.
        if (tableColumnCount == 0) {
            return
        }

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Example with 3 columns: child 4 lands at row 1, column 1, with left =
            // columnWidths[0] and top = rowHeights[0].
            val rowIndex = i / tableColumnCount
            val colIndex = i % tableColumnCount

            // 计算子元素左上坐标
            var childLeft = 0
            for (j in 0 until colIndex) {
                childLeft += columnWidths[j]
            }

            var childTop = 0
            for (j in 0 until rowIndex) {
                childTop += rowHeights[j]
            }

            // layout 子元素的位置
            child.layout(childLeft, childTop, childLeft + columnWidths[colIndex], childTop + rowHeights[rowIndex])
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (tableColumnCount == 0 || tableRowCount == 0) {
            setMeasuredDimension(0, 0)
            return
        }

        columnWidths = IntArray(tableColumnCount)
        rowHeights = IntArray(tableRowCount)

        for (i in 0 until childCount) {
            val child = getChildAt(i)

            // Each child is measured with the parent's full specs, not a per-column share, so the
            // column widths follow the children's own measured widths.
            measureChild(child, widthMeasureSpec, heightMeasureSpec)

            val rowIndex = i / tableColumnCount
            val colIndex = i % tableColumnCount

            // A column takes the width of its widest cell and a row the height of its tallest;
            // cells 80 and 120 wide in one column give 120.
            columnWidths[colIndex] = max(columnWidths[colIndex], child.measuredWidth)
            rowHeights[rowIndex] = max(rowHeights[rowIndex], child.measuredHeight)
        }

        // 以可用宽度为准，将多出来的空间添加到最后一列
        val marginWidth = MeasureSpec.getSize(widthMeasureSpec)
        val totalColumnWidths = columnWidths.sum()
        // Example: columns 100 and 150 with 400 available widen the last column by 150 to 300.
        // When the content is already wider than the spec size, nothing shrinks, and the measured
        // width exceeds it.
        if (marginWidth > 0 && totalColumnWidths < marginWidth && tableColumnCount > 0) {
            columnWidths[tableColumnCount - 1] += (marginWidth - totalColumnWidths)
        }

        // 设置整体的测量尺寸
        setMeasuredDimension(columnWidths.sum(), rowHeights.sum())
    }

    /**
     * 回收所有 tableCell
     */
    fun recycle() {
        // Cells are only recycled, not removed, so the child count stays the same for a later
        // bindData to reuse.
        for (i in 0 until childCount) {
            (getChildAt(i) as? MdTableCell)?.recycle()
        }
    }

    fun setOnLinkClickListener(listener: LinkSpan.OnLinkClickListener?) {
        onLinkClickListener = listener
    }
}
