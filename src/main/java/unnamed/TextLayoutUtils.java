/*
 * Width helpers that clamp text-area sizes to a floor built from a fixed padding and a
 * per-character width.
 */
package unnamed;

/** 对文字区域的公共处理方法 */
public final class TextLayoutUtils {
  public static final int CHAR_WIDTH = 12;

  public static final int PADDING = 4;

  /** 文字左越界宽度 */
  public static float leftOverflowWidth(float total, float offset, float base) {
    return Math.max(PADDING + base, total - offset);
  }

  /** 文字剩余宽度 */
  public static float remainingWidth(float contentWidth, float layoutWidth, float leftOverflowOffset) {
    return Math.max(PADDING, contentWidth - layoutWidth - leftOverflowOffset);
  }

  /** 文字区域最小宽度 */
  public static int minTextWidth(int minWidth, int leftOverflowOffset, String content) {
    // For example, a minWidth of 50, an offset of 4 and the content "abc" give 4+4+36 = 44, so 50
    // is returned.
    return Math.max(minWidth, PADDING + leftOverflowOffset + CHAR_WIDTH * content.length());
  }
}
