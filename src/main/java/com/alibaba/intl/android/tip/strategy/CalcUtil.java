package com.alibaba.intl.android.tip.strategy;

/**
 * 根据提示框箭头方向计算提示框及箭头的显示位置
 */
public class CalcUtil {

    /**
     * 计算向下箭头的提示框和箭头的坐标
     *
     * @param dialogWidth  提示框宽度
     * @param dialogHeight 提示框高度
     * @param targetWidth  提示框弹出的目标View宽度
     * @param targetHeight 提示框弹出的目标View高度
     * @param positions    目标View的坐标
     * @param scrollY      纵向偏移
     * @param scrollX      横向偏移
     * @return 向下时的提示框和箭头的坐标，分别为 x1, y1, x2, y2, x1和y1表示提示框的坐标，x2和y2表示箭头的坐标，为了保证箭头在指定控件中间，对x1, x2会有校正
     */
    public static int[] calcLocationTriangleDown(int dialogWidth, int dialogHeight, int targetWidth, int targetHeight, int[] positions, int scrollY, int scrollX) {
        // A null positions array, or one with fewer than two entries, yields {0,0,0,0}, and any
        // extra entries are ignored. Nothing is clamped to the screen, so x1 or y1 can come out
        // negative. For example, with the target at (100,500), 60 wide, a 200x80 box and no
        // scroll, the box is at (30,420) and the arrow at (130,500). That puts the arrow at the
        // target's top center and the box's bottom edge on the target's top edge.
        if (positions != null && positions.length >= 2) {
            int[] location = new int[4];
            // The two halves are truncated separately, so with odd widths the arrow can sit one
            // pixel off the box's exact center.
            location[0] = positions[0] + (targetWidth / 2) - dialogWidth / 2 + scrollX;
            location[1] = positions[1] - dialogHeight + scrollY;
            location[2] = positions[0] + (targetWidth / 2) + scrollX;
            // The scroll offsets are added to every coordinate, never subtracted.
            location[3] = positions[1] + scrollY;
            return location;
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * 计算向上箭头的提示框和箭头的坐标
     *
     * @param dialogWidth  提示框宽度
     * @param dialogHeight 提示框高度
     * @param targetWidth  提示框弹出的目标View宽度
     * @param targetHeight 提示框弹出的目标View高度
     * @param positions    目标View的坐标
     * @param scrollY      纵向偏移
     * @param scrollX      横向偏移
     * @return 向上时提示框和箭头的坐标，分别为 x1, y1, x2, y2, x1和y1表示提示框的坐标，x2和y2表示箭头的坐标，为了保证箭头在指定控件中间，对x1, x2会有校正
     */
    public static int[] calcLocationTriangleUp(int dialogWidth, int dialogHeight, int targetWidth, int targetHeight, int[] positions, int scrollY, int scrollX) {
        if (positions != null && positions.length >= 2) {
            int[] location = new int[4];
            location[0] = positions[0] + (targetWidth / 2) - (dialogWidth / 2) + scrollX;
            // The box's top edge and the arrow tip both sit on the target's bottom edge. A target
            // at y 500 that is 40 tall gives y1 = y2 = 540.
            location[1] = positions[1] + targetHeight + scrollY;

            location[2] = positions[0] + (targetWidth / 2) + scrollX;
            location[3] = positions[1] + targetHeight + scrollY;
            return location;
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * 计算向左箭头的提示框和箭头的坐标
     *
     * @param dialogWidth  提示框宽度
     * @param dialogHeight 提示框高度
     * @param targetWidth  提示框弹出的目标View宽度
     * @param targetHeight 提示框弹出的目标View高度
     * @param positions    目标View的坐标
     * @param scrollY      纵向偏移
     * @param scrollX      横向偏移
     * @return 向左时提示框和箭头的坐标，分别为 x1, y1, x2, y2, x1和y1表示提示框的坐标，x2和y2表示箭头的坐标，为了保证箭头在指定控件中间，对y1, y2会有校正
     */
    public static int[] calcLocationTriangleStart(int dialogWidth, int dialogHeight, int targetWidth, int targetHeight, int[] positions, int scrollY, int scrollX) {
        if (positions != null && positions.length >= 2) {
            int[] location = new int[4];
            // The arrow points left, so the box starts at the target's right edge and x1 equals
            // x2. With the target at (100,500) and 60x40, and a 200x80 box, the box is at
            // (160,480) and the arrow at (160,520).
            location[0] = positions[0] + targetWidth + scrollX;
            location[1] = positions[1] + (targetHeight / 2) - (dialogHeight / 2) + scrollY;

            location[2] = positions[0] + targetWidth + scrollX;
            location[3] = positions[1] + (targetHeight / 2) + scrollY;
            return location;
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * 计算向右箭头的提示框和箭头的坐标
     *
     * @param dialogWidth  提示框宽度
     * @param dialogHeight 提示框高度
     * @param targetWidth  提示框弹出的目标View宽度
     * @param targetHeight 提示框弹出的目标View高度
     * @param positions    目标View的坐标
     * @param scrollY      纵向偏移
     * @param scrollX      横向偏移
     * @return 向右时提示框和箭头的坐标，分别为 x1, y1, x2, y2, x1和y1表示提示框的坐标，x2和y2表示箭头的坐标，为了保证箭头在指定控件中间，对y1, y2会有校正
     */
    public static int[] calcLocationTriangleEnd(int dialogWidth, int dialogHeight, int targetWidth, int targetHeight, int[] positions, int scrollY, int scrollX) {
        if (positions != null && positions.length >= 2) {
            int[] location = new int[4];
            // The box ends at the target's left edge. A target at x 100 with a 200-wide box gives
            // x1 = -100 with no scroll; it is not clamped.
            location[0] = positions[0] - dialogWidth + scrollX;
            location[1] = positions[1] + (targetHeight / 2) - (dialogHeight / 2) + scrollY;

            location[2] = positions[0] + scrollX;
            location[3] = positions[1] + (targetHeight / 2) + scrollY;
            return location;
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * 左上，计算向左箭头的提示框和箭头的坐标
     *
     * @param dialogWidth  提示框宽度
     * @param dialogHeight 提示框高度
     * @param targetWidth  提示框弹出的目标View宽度
     * @param targetHeight 提示框弹出的目标View高度
     * @param positions    目标View的坐标
     * @param scrollY      纵向偏移
     * @param scrollX      横向偏移
     * @return 提示框和箭头的坐标，分别为 x1, y1, x2, y2, x1和y1表示提示框的坐标，x2和y2表示箭头的坐标
     */
    public static int[] calcLocationTriangleStartUp(int dialogWidth, int dialogHeight, int targetWidth, int targetHeight, int[] positions, int scrollY, int scrollX) {
        if (positions != null && positions.length >= 2) {
            int[] location = new int[4];
            // The box's left edge lines up with the target's left edge and the box is placed below
            // the target. The arrow sits at the target's bottom-left corner, so there is no
            // centering correction.
            location[0] = positions[0] + scrollX;
            location[1] = positions[1] + targetHeight + scrollY;

            location[2] = positions[0] + scrollX;
            location[3] = positions[1] + targetHeight + scrollY;
            return location;
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * 左下，计算向左箭头的提示框和箭头的坐标
     *
     * @param dialogWidth  提示框宽度
     * @param dialogHeight 提示框高度
     * @param targetWidth  提示框弹出的目标View宽度
     * @param targetHeight 提示框弹出的目标View高度
     * @param positions    目标View的坐标
     * @param scrollY      纵向偏移
     * @param scrollX      横向偏移
     * @return 提示框和箭头的坐标，分别为 x1, y1, x2, y2, x1和y1表示提示框的坐标，x2和y2表示箭头的坐标
     */
    public static int[] calcLocationTriangleStartDown(int dialogWidth, int dialogHeight, int targetWidth, int targetHeight, int[] positions, int scrollY, int scrollX) {
        if (positions != null && positions.length >= 2) {
            int[] location = new int[4];
            location[0] = positions[0] + scrollX;
            // Same left alignment, but the box is above the target and the arrow is on the
            // target's top-left corner.
            location[1] = positions[1] - dialogHeight + scrollY;

            location[2] = positions[0] + scrollX;
            location[3] = positions[1] + scrollY;
            return location;
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * 右上，计算向右箭头的提示框和箭头的坐标
     *
     * @param dialogWidth  提示框宽度
     * @param dialogHeight 提示框高度
     * @param targetWidth  提示框弹出的目标View宽度
     * @param targetHeight 提示框弹出的目标View高度
     * @param positions    目标View的坐标
     * @param scrollY      纵向偏移
     * @param scrollX      横向偏移
     * @return 提示框和箭头的坐标，分别为 x1, y1, x2, y2, x1和y1表示提示框的坐标，x2和y2表示箭头的坐标
     */
    public static int[] calcLocationTriangleEndUp(int dialogWidth, int dialogHeight, int targetWidth, int targetHeight, int[] positions, int scrollY, int scrollX) {
        if (positions != null && positions.length >= 2) {
            int[] location = new int[4];
            // The right edges line up and the box is below the target. A target at x 100, 60 wide,
            // with a 200-wide box gives x1 = -40 and x2 = 160.
            location[0] = positions[0] + targetWidth - dialogWidth + scrollX;
            location[1] = positions[1] + targetHeight + scrollY;

            location[2] = positions[0] + targetWidth + scrollX;
            location[3] = positions[1] + targetHeight + scrollY;
            return location;
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * 右下，计算向右箭头的提示框和箭头的坐标
     *
     * @param dialogWidth  提示框宽度
     * @param dialogHeight 提示框高度
     * @param targetWidth  提示框弹出的目标View宽度
     * @param targetHeight 提示框弹出的目标View高度
     * @param positions    目标View的坐标
     * @param scrollY      纵向偏移
     * @param scrollX      横向偏移
     * @return 提示框和箭头的坐标，分别为 x1, y1, x2, y2, x1和y1表示提示框的坐标，x2和y2表示箭头的坐标
     */
    public static int[] calcLocationTriangleEndDown(int dialogWidth, int dialogHeight, int targetWidth, int targetHeight, int[] positions, int scrollY, int scrollX) {
        if (positions != null && positions.length >= 2) {
            int[] location = new int[4];
            // The right edges line up and the box is above the target; the arrow is on the
            // target's top-right corner.
            location[0] = positions[0] + targetWidth - dialogWidth + scrollX;
            location[1] = positions[1] - dialogHeight + scrollY;
            location[2] = positions[0] + targetWidth + scrollX;
            location[3] = positions[1] + scrollY;
            return location;
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }
}
