/*
 * Computes the popup's screen position and size from an anchor's top and bottom edges and the
 * visible area. It chooses above or below the anchor, fits the height to the space on that side,
 * and clamps the origin into the visible bounds. The shadow padding widens the box on both sides
 * so that the drawn content keeps the horizontal margins.
 */
package com.galnetra.work.widget

/** 根据锚点和可见区域计算弹层的位置与尺寸。 */
    internal object PopupPlacer {
        data class Bounds(
            val left: Int,
            val top: Int,
            val right: Int,
            val bottom: Int,
        ) {
            val width: Int get() = (right - left).coerceAtLeast(0)
            val height: Int get() = (bottom - top).coerceAtLeast(0)
        }

        data class Placement(
            val x: Int,
            val y: Int,
            val width: Int,
            val height: Int,
            val showAbove: Boolean,
        )

        @JvmStatic
        fun place(
            visibleBounds: Bounds,
            anchorTop: Int,
            anchorBottom: Int,
            rootWidth: Int,
            desiredHeight: Int,
            shadowPad: Int,
            horizontalMargin: Int,
            verticalGap: Int,
            minHeight: Int,
        ): Placement {
            /**
             * A zero or negative visible width falls back to rootWidth.
             */
            val contentWidth = visibleBounds.width.takeIf { it > 0 } ?: rootWidth
            /**
             * For example, contentWidth 400, margin 16 and shadowPad 8 give 368 + 16 = 384.
             */
            val width = (contentWidth - horizontalMargin * 2).coerceAtLeast(0) + shadowPad * 2

            val availableAbove = (anchorTop - visibleBounds.top - verticalGap).coerceAtLeast(0)
            val availableBelow = (visibleBounds.bottom - anchorBottom - verticalGap).coerceAtLeast(0)

            // 优先放在锚点上方；上方空间小于最小高度且小于下方空间时，才放到下方
            val showAbove = !(availableAbove < minHeight && availableAbove < availableBelow)
            val availableHeight = if (showAbove) availableAbove else availableBelow
            /**
             * The chosen side's space is raised to at least minHeight, capped by the visible
             * height, and then limits desiredHeight. For example, visible height 600, space 50,
             * minHeight 120 and desired 300 give 120, so the popup may overlap the anchor.
             */
            val height = desiredHeight.coerceAtMost(
                availableHeight.coerceAtLeast(minHeight.coerceAtMost(visibleBounds.height))
                    .coerceAtMost(visibleBounds.height),
            ).coerceAtLeast(0)

            val unclampedY = when {
                showAbove -> anchorTop - height - verticalGap
                else -> anchorBottom + verticalGap
            }
            val maxY = visibleBounds.bottom - height
            /**
             * The upper bound is raised to top when the popup is taller than the area, because
             * coerceIn throws when its minimum exceeds its maximum.
             */
            val y = unclampedY.coerceIn(
                visibleBounds.top,
                maxY.coerceAtLeast(visibleBounds.top),
            )

            // 可见左边加上水平边距，再减去阴影留白，使内容本身落在边距之内。
            val unclampedX = visibleBounds.left + horizontalMargin - shadowPad
            val maxX = visibleBounds.right - width
            /**
             * The same raised bound keeps coerceIn valid when the width exceeds the visible width.
             */
            val x = unclampedX.coerceIn(visibleBounds.left, maxX.coerceAtLeast(visibleBounds.left))

            return Placement(x = x, y = y, width = width, height = height, showAbove = showAbove)
        }
    }
