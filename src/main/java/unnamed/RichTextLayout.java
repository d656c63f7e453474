/*
 * Measures, truncates and draws a RichText as an Android StaticLayout, with its own paints,
 * paddings and line-height rules. measure() drives the work: prepareText() renders the nodes and
 * configures textPaint, and the width comes from the measure spec or from the text's desired
 * width. buildLayout() then builds a layout or the old one is reused, truncateText() cuts the text
 * to maxLines with an ellipsis, and applyNodeSpans() adds vertical-alignment spans and image
 * offsets before storing displayText. draw() paints the current layout shifted by the paddings,
 * contentTop and offsetY. Call measure before draw or getOffsetAt, since layout, contentTop and
 * offsetY are only set there.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.taobao.android.dinamicx.view.richtext.node.RichText;
import com.taobao.android.dinamicx.view.richtext.node.RichTextNode;
import com.taobao.android.dinamicx.view.richtext.node.a;
import com.taobao.android.dinamicx.view.richtext.node.b;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichTextLayout {

    /**
     * Default ellipsis, and the starting value of ellipsisText; isEllipsized compares ellipsisText
     * against this exact string.
     */
    public static final CharSequence ELLIPSIS = "\u2026";

    // 富文本对象
    public RichText richText;

    // 渲染后的内容文本
    public CharSequence renderedText;

    // 固定行高
    public float fixedLineHeight = -1;

    // 字体大小
    public int textSize = 32;

    // 文本颜色
    public int textColor = 0xff000000;

    // 是否加粗
    public boolean bold = false;

    // 是否斜体
    public boolean italic = false;

    // 背景颜色
    public int bgColor = 0;

    // layout
    public Layout layout;

    // 文本绘制画笔
    public TextPaint textPaint;

    /**
     * Plain Paint created lazily in prepareText and shared by every RoundRectBackground, whose
     * draw overwrites its colour, style and stroke width.
     */
    public Paint paint;

    public int extraSpacing = 0;

    // 文本内边距
    public int innerPadding = 0;

    // 文本阴影颜色
    public int shadowColor = 0;

    // 文本阴影横向位移
    public float shadowDx;

    // 文本阴影纵向位移
    public float shadowDy;

    // 文本阴影
    public float shadowRadius;

    // 最大宽度
    public int maxWidth = Integer.MAX_VALUE;

    // 最大高度
    public int maxHeight = Integer.MAX_VALUE;

    public int extraWidth;

    // 最大行数
    public int maxLines = 1;

    // 行间距
    public float spacingAdd = 0;

    // 省略文本内容
    public CharSequence ellipsisText = ELLIPSIS;

    /**
     * Passed to StaticLayout as includepad; buildLayout sets it to false whenever fixed or extra
     * line height is applied, and nothing in this class sets it back to true.
     */
    public boolean includePad = true;


    /**
     * Overwritten with the left padding on every draw; offsetY is set by measure to the vertical
     * centring offset and added to the draw translation.
     */
    public float offsetX;
    public float offsetY;


    // 文本展示的上下左右间距
    public int topPadding;
    public int rightPadding;
    public int leftPadding;
    public int bottomPadding;

    /**
     * Space above and below the text: the plain paddings, widened by buildLayout with the extra
     * line-height space. getOffsetAt, computeVerticalOffset, measure and draw all read them, so
     * they are valid only after a layout has been built.
     */
    public int contentTop, contentBottom;

    // 是否要在重新绘制前重新计算布局
    public boolean dirty = false;

    // 要渲染的文本
    public CharSequence displayText;

    public int alignmentMode;

    // 文本布局对齐方式
    public Layout.Alignment alignment;

    // 布局方向
    // 0: ltr
    // 1: rtl
    public int layoutDirection;

    // 省略模式
    public int ellipsizeMode;

    // 省略模式
    public TextUtils.TruncateAt ellipsize;

    // 是否添加下划线
    public int underline;

    // 是否添加删除线
    public int strikeThrough;


    public int decoration;

    public Integer tintColor;

    /**
     * One of the VerticalAlignMode values; applyNodeSpans reads it to pick baseline-shift spans
     * for text nodes and top margins for image nodes.
     */
    public int verticalAlign;

    // 对齐方式
    public int gravity;

    // 字母间距
    public float letterSpacing;

    /**
     * When positive, prepareText wraps the rendered text in a LeadingMarginSpan that indents the
     * first line of each paragraph by this many pixels and the other lines by zero.
     */
    public int leadingMargin;

    // 字体文件路径
    public String fontAssetPath;

    // 行高
    public float lineHeight = -1;

    public List<RoundRectBackground> backgrounds;

    // 渲染的行数
    public int lineCount = 0;

    /**
     * Needed only when fontAssetPath is set, since createTypeface loads the font from this
     * context's assets.
     */
    public Context context;

    public RichTextLayout() {
    }

    /**
     * Clearing renderedText makes prepareText adopt the new rendering. Because measure compares
     * the previous rendered text with the new one, a non-null displayText then forces the next
     * measure to rebuild the layout.
     */
    public void setRichText(RichText richText) {
        renderedText = null;
        this.richText = richText;
    }

    public RichText getRichText() {
        return richText;
    }

    public CharSequence getRenderedText() {
        return renderedText;
    }

    public void setFixedLineHeight(float fixedLineHeight) {
        this.fixedLineHeight = fixedLineHeight;
    }

    public float getFixedLineHeight() {
        return fixedLineHeight;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isBold() {
        return bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setExtraSpacing(int extraSpacing) {
        this.extraSpacing = extraSpacing;
    }

    public int getExtraSpacing() {
        return extraSpacing;
    }

    /**
     * Negative values are clamped to zero because innerPadding is counted twice, once per side, in
     * widths, heights and the draw translation.
     */
    public void setInnerPadding(int innerPadding) {
        this.innerPadding = Math.max(innerPadding, 0);
    }

    public int getInnerPadding() {
        return innerPadding;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowDx(float shadowDx) {
        this.shadowDx = shadowDx;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public void setShadowDy(float shadowDy) {
        this.shadowDy = shadowDy;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    /**
     * Setters that set dirty force the next measure to rebuild the layout, even when the old
     * layout still fits the width.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        dirty = true;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        dirty = true;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setExtraWidth(int extraWidth) {
        this.extraWidth = extraWidth;
    }

    public int getExtraWidth() {
        return extraWidth;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        dirty = true;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setEllipsisText(CharSequence ellipsisText) {
        this.ellipsisText = ellipsisText;
        dirty = true;
    }

    /**
     * Does not mark the layout dirty: contentTop is recomputed from this value only inside
     * buildLayout, so a change shows after the next rebuild; bottom padding behaves the same way.
     */
    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
        dirty = true;
    }

    public int getRightPadding() {
        return rightPadding;
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
        dirty = true;
    }

    public int getLeftPadding() {
        return leftPadding;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public void setLayoutDirection(int layoutDirection) {
        this.layoutDirection = layoutDirection;
    }

    public int getLayoutDirection() {
        return layoutDirection;
    }

    public void setEllipsizeMode(int ellipsizeMode) {
        this.ellipsizeMode = ellipsizeMode;
    }

    public int getEllipsizeMode() {
        return ellipsizeMode;
    }

    public TextUtils.TruncateAt getEllipsize() {
        return ellipsize;
    }

    public int getAlignmentMode() {
        return alignmentMode;
    }

    public void setUnderline(int underline) {
        this.underline = underline;
    }

    public int getUnderline() {
        return underline;
    }

    public void setStrikeThrough(int strikeThrough) {
        this.strikeThrough = strikeThrough;
    }

    public int getStrikeThrough() {
        return strikeThrough;
    }

    public void setDecoration(int decoration) {
        this.decoration = decoration;
    }

    public int getDecoration() {
        return decoration;
    }

    public void setTintColor(Integer tintColor) {
        this.tintColor = tintColor;
    }

    /**
     * Unboxes tintColor, so it throws NullPointerException until setTintColor has been called with
     * a non-null value.
     */
    public int getTintColor() {
        return tintColor;
    }

    public void setVerticalAlign(int verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public int getVerticalAlign() {
        return verticalAlign;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        dirty = true;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public void setLeadingMargin(int leadingMargin) {
        this.leadingMargin = leadingMargin;
    }

    public int getLeadingMargin() {
        return leadingMargin;
    }

    public void setFontAssetPath(String fontAssetPath) {
        this.fontAssetPath = fontAssetPath;
    }

    public String getFontAssetPath() {
        return fontAssetPath;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getLineCount() {
        return lineCount;
    }

    /**
     * Turns a touch point into a character offset, or returns -1 before any layout exists. The
     * line is found from y minus contentTop, and the offset from x minus leftPadding. The result
     * is nudged one character toward the touch side and then clamped to that line's start and end.
     * Example: x = 50 with leftPadding 10 gives 40; if the offset found sits at 36 px, left of 40,
     * it moves one character forward.
     */
    public int getOffsetAt(float x, float y) {
        int offsetX = (int) x;
        int offsetY = (int) y;
        if (layout == null) {
            return -1;
        }

        int left = offsetX - leftPadding;
        int line = layout.getLineForVertical(offsetY - contentTop);

        int offset = layout.getOffsetForHorizontal(line, left);
        if (layout.getPrimaryHorizontal(offset) < x - leftPadding) {
            offset += 1;
        } else {
            offset -= 1;
        }

        int lineStart = layout.getLineStart(line);
        int lineEnd = layout.getLineEnd(line);

        if (offset < lineStart) {
            return lineStart;
        }

        if (offset > lineEnd) {
            return lineEnd;
        }

        return offset;
    }

    /**
     * Compares the line count taken before truncation with the current layout's count. It returns
     * false while ellipsisText still equals the default ELLIPSIS string, so it reports truncation
     * only when a custom ellipsis is set.
     */
    public boolean isEllipsized() {
        return !ellipsisText.equals(ELLIPSIS) &&
                (layout != null && lineCount > layout.getLineCount());
    }

    /**
     * For truncated END text, ranges inside the trailing ellipsis return every span of a spanned
     * ellipsisText, because those characters are not part of the rendered rich text. Example: a
     * 20-character displayText with a 2-character ellipsis makes 18 to 20 that range. All other
     * ranges query a fresh renderText() result. The method returns null when there is no RichText
     * or when the rendering carries no spans.
     */
    @Nullable
    public <T> T[] getSpansInRange(int start, int end, Class<T> type) {
        if (richText == null) {
            return null;
        }
        if (ellipsisText instanceof Spannable && displayText != null && ellipsizeMode == EllipsizeMode.END) {
            int ellipsisStart = displayText.length() - ellipsisText.length();
            int ellipsisEnd = displayText.length();
            if (start >= ellipsisStart && end <= ellipsisEnd && (layout != null && lineCount > layout.getLineCount())) {
                return ((Spannable) ellipsisText).getSpans(0, ellipsisText.length(), type);
            }
        }

        CharSequence content = richText.renderText();
        if (!(content instanceof Spannable)) {
            return null;
        }
        return ((Spannable) content).getSpans(start, end, type);
    }

    /**
     * Matches any surrogate pair with high surrogate D83C or D83D and low surrogate DC00 to DFFF,
     * that is, code points U+1F000 to U+1F7FF. The pattern is recompiled on each call.
     * truncateText passes two characters so it can tell whether a break index sits on the low half
     * of such a pair.
     */
    public final boolean containsEmoji(String source) {
        String exp = "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]";
        Pattern pattern = Pattern.compile(exp);
        Matcher matcher = pattern.matcher(source);
        return matcher.find();
    }

    /**
     * Single UTF-16 units from U+2600 to U+27FF; truncateText breaks right at them without the
     * emoji two-step check.
     */
    public final boolean isSymbolChar(char c) {
        return c >= 0x2600 && c <= 0x27FF;
    }

    /**
     * Cuts text so that it fits in maxLines lines. It needs a layout built for the full text with
     * more than maxLines lines, plus textPaint and richText. Only END ellipsizing appends
     * ellipsisText; other modes and one-character text get a plain cut. For END it walks the nodes
     * from last to first, searching the last kept line backwards for the first point where the
     * text before it plus the ellipsis fits the layout width.
     */
    public final CharSequence truncateText(CharSequence text) {
        // The end offset of line maxLines − 1, the last line kept, serves as both the plain cut
        // point and the limit for the ellipsis search.
        int ellipsisStart = layout.getLineEnd(maxLines - 1);
        try {
            if (ellipsize != null && ellipsize == TextUtils.TruncateAt.END) {
                if (text.length() == 1) {
                    return text.subSequence(0, ellipsisStart);
                }
                // Spanned ellipses are measured with Layout.getDesiredWidth so their own spans
                // count; plain ones use textPaint directly. outOfBoundLength is the width the last
                // line may keep, for example 300 − 20 = 280.
                float ellipsisWidth = ellipsisText instanceof Spannable ? Layout.getDesiredWidth(ellipsisText, 0, ellipsisText.length(), textPaint) : textPaint.measureText(ellipsisText, 0, ellipsisText.length());
                float outOfBoundLength = layout.getWidth() - ellipsisWidth;
                int lineIndex = maxLines - 1;
                int lineStart = layout.getLineStart(lineIndex);
                Iterator<RichTextNode> iterator = richText.descendingIterator();
                // textLen starts at the full origin length and drops by each scanned node's text
                // length, so it marks the end offset of the node being visited.
                int textLen = richText.originText().length();
                TextPaint workPaint = new TextPaint();
                workPaint.setLetterSpacing(textPaint.getLetterSpacing());

                // ellipsisText最后一行后面部分的长度
                float remainLength = Math.min(Math.max(0, layout.getLineWidth(maxLines - 1)), (float) layout.getWidth());

                RichTextNode node;

                int breakPoint = 0;

                b bNode = null;
                while (iterator.hasNext()) {
                    node = iterator.next();
                    // The node's start is clipped to the start of the last kept line, so the
                    // backwards scan never reaches into earlier lines.
                    int start = Math.max(textLen - node.getText().length(), lineStart);

                    int end = textLen;
                    // When the node ends past the cut, nodes lying wholly beyond the last kept
                    // line are stepped over unless no node is left, and image nodes are skipped. A
                    // text node straddling the cut is scanned only up to ellipsisStart.
                    if (textLen > ellipsisStart) {
                        int lineOnEnd = layout.getLineForOffset(textLen);
                        int lineOnStart = layout.getLineForOffset(textLen - node.getText().length());

                        if (lineOnEnd > maxLines - 1) {
                            if (iterator.hasNext() && lineOnStart > maxLines - 1) {
                                textLen -= node.getText().length();
                                continue;
                            }
                        }

                        if (node instanceof a) {
                            continue;
                        }

                        end = ellipsisStart;
                    }

                    if (start < lineStart) {
                        break;
                    }

                    if (node instanceof b) {
                        b textNode = (b) node;
                        bNode = textNode;
                        // A node size X() of 0 falls back to textSize. workPaint copies only the
                        // letter spacing from textPaint, so widths are measured with the node's
                        // size and the default typeface.
                        workPaint.setTextSize(textNode.X() == 0 ? textSize : textNode.X());
                        float currentDraw = remainLength;
                        // end becomes the index of the node's last character, and trailing spaces
                        // are then stepped over so they don't count toward the width that has to
                        // be removed.
                        end--;

                        // 跳过末尾的空格
                        boolean isSpace = text.charAt(end) == ' ';
                        while (end >= start) {
                            if (text.charAt(end) == ' ' && isSpace) {
                                end--;
                            } else {
                                break;
                            }
                        }
                        int endIndex = end + 1;

                        boolean canBreak = false;
                        // Walks back one character at a time; currentDraw is the last-line width
                        // left after removing text from i to endIndex, and the first i where it
                        // drops below outOfBoundLength is the cut. Example: with 280 available on
                        // a 295 px line, removing 10 px leaves 285, still too wide. Removing 20 px
                        // leaves 275, so the cut lands there, and 275 plus 20 px of ellipsis fits
                        // in 300.
                        for (int i = end; i >= start; i--) {
                            currentDraw = remainLength - workPaint.measureText(text, i, endIndex);
                            if (currentDraw < outOfBoundLength) {
                                if (isSymbolChar(text.charAt(i))) {
                                    breakPoint = i;
                                } else {
                                    if (i - 1 >= start) {
                                        CharSequence seq = text.subSequence(i - 1, i + 1);
                                        if (containsEmoji(seq.toString())) {
                                            // 判断是不是emoji表情，如果是，就要走两次才能回到eoji表情的可以断的起点
                                            i--;
                                            breakPoint = i;
                                        } else {
                                            breakPoint = i;
                                        }
                                    } else {
                                        breakPoint = i;
                                    }
                                }
                                canBreak = true;
                                break;
                            }
                        }

                        if (canBreak) {
                            break;
                        }
                        // No cut was found inside this node, so the width of its whole scanned
                        // part is taken off and the previous node starts from what remains.
                        remainLength = currentDraw;
                    } else if (node instanceof a) {
                        a imgNode = (a) node;

                        // An image node can't be split: its width w() is subtracted, and if that
                        // makes enough room the cut falls just before the image, dropping it
                        // whole.
                        remainLength -= imgNode.w();
                        if (remainLength < outOfBoundLength) {
                            // 图片节点处可以断开，截掉整个图片
                            breakPoint = end - imgNode.getText().length();
                            break;
                        }
                    }
                    textLen -= node.getText().length();
                }

                // A breakPoint still at 0 falls back to lineStart, so the whole last line is
                // replaced by the ellipsis.
                if (breakPoint == 0) {
                    breakPoint = lineStart;
                }

                CharSequence outEllipsis = ellipsisText;
                // A plain ellipsis takes the colour W() of the last text node visited, so it
                // matches the text it follows.
                if (!(outEllipsis instanceof Spannable) && bNode != null && bNode.W() != null) {
                    SpannableString spannableEllipsis = new SpannableString(outEllipsis);
                    spannableEllipsis.setSpan(new ForegroundColorSpan(bNode.W()), 0, outEllipsis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    outEllipsis = spannableEllipsis;
                }

                // TextUtils.concat keeps the spans of both the kept prefix and the ellipsis.
                return TextUtils.concat(text.subSequence(0, breakPoint), outEllipsis);
            } else {
                // START, MIDDLE and no ellipsizing all end here, cut at the end of the last
                // allowed line with nothing appended; any exception on the END path falls back to
                // the same cut.
                return text.subSequence(0, ellipsisStart);
            }
        } catch (Exception e) {
            return text.subSequence(0, ellipsisStart);
        }
    }

    /**
     * Readies renderedText and textPaint before measuring. It re-renders the RichText on each call
     * and creates the paints on first use. It reapplies size, colour, typeface, shadow, letter
     * spacing, underline and strike-through to textPaint. It also resolves ellipsize and alignment
     * from ellipsizeMode, gravity and layoutDirection, so changes to those fields show up at the
     * next measure. With no RichText and no earlier rendering, it returns before touching the
     * paints.
     */
    public final void prepareText() {
        if (richText != null) {
            CharSequence temp = richText.renderText();

            // equals keeps the existing object when the new rendering has the same content.
            if (!temp.equals(renderedText)) {
                renderedText = temp;
            }
        }

        if (renderedText == null) {
            return;
        }

        if (textPaint == null) {
            textPaint = new TextPaint();
        }

        if (paint == null) {
            paint = new Paint();
        }

        textPaint.setAntiAlias(true);

        // A negative textSize leaves the paint's current size in place; a negative letterSpacing
        // is skipped the same way further down.
        if (textSize >= 0) {
            textPaint.setTextSize(textSize);
        }

        textPaint.setColor(textColor);
        textPaint.setTypeface(createTypeface());
        this.ellipsize = ellipsizeFromMode(this.ellipsizeMode);
        this.alignment = resolveAlignment(this.gravity);

        textPaint.bgColor = bgColor;

        // The shadow applies only when both radius and colour are non-zero; otherwise an earlier
        // shadow is cleared.
        if (shadowRadius != 0 && shadowColor != 0) {
            textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        } else {
            textPaint.clearShadowLayer();
        }

        if (letterSpacing >= 0) {
            textPaint.setLetterSpacing(letterSpacing);
        }

        // renderedText becomes a SpannableStringBuilder here, which applyNodeSpans later treats as
        // already spanned and edits in place.
        if (leadingMargin > 0) {
            SpannableStringBuilder spannableBuilder = SpannableStringBuilder.valueOf(renderedText);
            spannableBuilder.setSpan(new LeadingMarginSpan.Standard(leadingMargin, 0),
                    0, spannableBuilder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            renderedText = spannableBuilder;
        }

        // Only the value 1 turns underline or strike-through on; any other value turns it off.
        textPaint.setUnderlineText(underline == 1);

        textPaint.setStrikeThruText(strikeThrough == 1);
    }

    /**
     * Maps EllipsizeMode values to TruncateAt; NONE and unknown values give null, which
     * truncateText treats as a plain cut with no ellipsis.
     */
    public final TextUtils.TruncateAt ellipsizeFromMode(int mode) {
        switch (mode) {
            case EllipsizeMode.START:
                return TextUtils.TruncateAt.START;
            case EllipsizeMode.END:
                return TextUtils.TruncateAt.END;
            case EllipsizeMode.MIDDLE:
                return TextUtils.TruncateAt.MIDDLE;
            default:
                return null;
        }
    }

    /**
     * Maps gravity, given as AlignmentMode values, to a Layout.Alignment. For right-to-left layout
     * (layoutDirection 1) the start and end sides swap: DEFAULT and unknown values give
     * ALIGN_OPPOSITE, and OPPOSITE gives ALIGN_NORMAL. CENTER is the same in both directions.
     * Example: gravity 2 in RTL yields ALIGN_NORMAL.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Layout.Alignment resolveAlignment(int gravity) {
        boolean layoutRtl = (getLayoutDirection()) == 1;

        if (layoutRtl) {
            switch (gravity) {
                case AlignmentMode.CENTER:
                    return Layout.Alignment.ALIGN_CENTER;
                case AlignmentMode.OPPOSITE:
                    return Layout.Alignment.ALIGN_NORMAL;
                default:
                    return Layout.Alignment.ALIGN_OPPOSITE;
            }
        } else {
            switch (gravity) {
                case AlignmentMode.CENTER:
                    return Layout.Alignment.ALIGN_CENTER;
                case AlignmentMode.OPPOSITE:
                    return Layout.Alignment.ALIGN_OPPOSITE;
                default:
                    return Layout.Alignment.ALIGN_NORMAL;
            }
        }
    }

    /**
     * A set fontAssetPath wins over bold and italic and needs context to be set, since the font is
     * loaded from its assets on every call; otherwise one of four default styles is picked from
     * the two flags.
     */
    public final Typeface createTypeface() {
        Typeface result;
        if (fontAssetPath != null) {
            result = Typeface.createFromAsset(getContext().getAssets(), fontAssetPath);
        } else if (bold && italic) {
            result = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
        } else if (bold) {
            result = Typeface.defaultFromStyle(Typeface.BOLD);
        } else if (italic) {
            result = Typeface.defaultFromStyle(Typeface.ITALIC);
        } else {
            result = Typeface.defaultFromStyle(Typeface.NORMAL);
        }
        return result;
    }

    /**
     * Returns the offset that centres the layout vertically, used only when the height mode is
     * EXACTLY and the layout is shorter than the space left after contentTop, contentBottom and
     * both inner paddings. Example: height 200, contentTop 10, contentBottom 10 and innerPadding 5
     * leave 170, so a 100 px layout gets (170 − 100) >> 1 = 35. No layout, non-positive sizes or
     * any other mode give 0.
     */
    public final float computeVerticalOffset(int maxHeight, int heightMode) {
        int height = layout != null ? layout.getHeight() : 0;
        int contentHeight = maxHeight - contentTop - contentBottom - innerPadding * 2;
        if (height <= 0 || contentHeight <= 0) {
            return 0;
        }
        if (height < contentHeight && heightMode == View.MeasureSpec.EXACTLY) {
            return (contentHeight - height) >> 1;
        }
        return 0;
    }

    /**
     * Builds a StaticLayout of text at contentWidth, with negative widths clamped to 0 and a
     * line-spacing multiplier of 1. contentTop and contentBottom are reset to the plain paddings
     * on each call. Only when shouldConfig is true are spacingAdd, includePad and the extra top
     * and bottom space derived from lineHeight and fixedLineHeight. Otherwise the values from the
     * last configured build are reused, which keeps truncated and spanned rebuilds spaced like the
     * full text.
     */
    public final Layout buildLayout(int contentWidth, CharSequence text,
                                    boolean shouldConfig) {
        if (contentWidth < 0) {
            contentWidth = 0;
        }
        boolean hasFixedLineHeight = fixedLineHeight >= 0;
        float fontSize = textSize;
        // naturalLineHeight is the font's descent minus ascent; natural height minus fontSize is
        // the font's extra height beyond its size.
        float naturalLineHeight = textPaint.descent() - textPaint.ascent();
        boolean needExtraLineSpacing = lineHeight >= naturalLineHeight;
        contentTop = getTopPadding();
        contentBottom = getBottomPadding();
        if (shouldConfig) {
            if (hasFixedLineHeight && !needExtraLineSpacing) {
                // With only fixedLineHeight set, the spacing is fixedLineHeight minus the font's
                // extra height, never negative. Example: size 32, natural height 38 and fixed 10
                // give 10 − 6 = 4.
                spacingAdd = Math.max(fixedLineHeight - (naturalLineHeight - fontSize), 0.0f);
                includePad = false;
            }

            if (needExtraLineSpacing) {
                // A lineHeight at least the natural height splits the surplus into space above and
                // below, shifted toward the bottom by the font's extra height. The line spacing
                // adds both, plus fixedLineHeight when set. Example: lineHeight 60, natural height
                // 38 and size 32 give top (60 − 38 − 6) / 2 = 8 and bottom (60 − 38 + 6) / 2 = 14,
                // so spacingAdd is 22.
                int topSpace = Math.max((int) ((lineHeight - naturalLineHeight - (naturalLineHeight - fontSize)) / 2f), 0);
                int bottomSpace = Math.max((int) ((lineHeight - naturalLineHeight + (naturalLineHeight - fontSize)) / 2f), 0);
                contentTop = getTopPadding() + topSpace;
                contentBottom = getBottomPadding() + bottomSpace;
                if (hasFixedLineHeight) {
                    spacingAdd = topSpace + bottomSpace + fixedLineHeight;
                } else {
                    spacingAdd = topSpace + bottomSpace;
                }
                includePad = false;
            }
        }

        return new StaticLayout(
                text, textPaint, contentWidth, alignment, 1, spacingAdd, includePad);
    }

    /**
     * Paints inside save and restore so the caller's canvas transform is left as it was. The
     * origin moves right by the left padding plus innerPadding, and down by offsetY, contentTop
     * and innerPadding. Nothing is drawn until measure has produced a layout.
     */
    public void draw(Canvas canvas) {
        offsetX = getLeftPadding();
        canvas.save();
        canvas.translate(offsetX + innerPadding, this.offsetY + contentTop + innerPadding);

        if (layout != null) {
            layout.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Adds vertical-alignment spans for text nodes and sets the top offset of image nodes, walking
     * richText in order with index as each node's start offset in text. Text nodes get spans only
     * when verticalAlign is not DEFAULT, one span per layout line they cover; image nodes are
     * adjusted in every mode. Line numbers come from the current layout, so it must be the layout
     * built for this text.
     */
    public final CharSequence applyNodeSpans(CharSequence text, int contentWidth) {
        boolean noAligned = verticalAlign == VerticalAlignMode.DEFAULT;
        SpannableStringBuilder spannableBuilder = SpannableStringBuilder.valueOf(text);
        // The text counts as truncated when it is shorter than renderedText and the mode is END;
        // count then excludes the appended ellipsis, so node spans stop before it.
        boolean displayEllipsis = spannableBuilder.length() < renderedText.length() && this.ellipsize == TextUtils.TruncateAt.END;
        int count = spannableBuilder.length() - (displayEllipsis ? ellipsisText.length() : 0);
        int index = 0;

        for (int i = 0; i < richText.size(); i++) {
            int lineNum = layout.getLineForOffset(index);
            RichTextNode node = richText.get(i);

            // A text node starting at or past count lies beyond the visible text and ends the
            // walk.
            if (node instanceof b && !noAligned) {
                if (index >= count) {
                    break;
                }
                int bEndIndex = Math.min(node.getText().length() + index, count);

                int endLine = layout.getLineForOffset(bEndIndex - 1);

                for (int j = lineNum; j <= endLine; j++) {
                    int lineTopForBaseline = layout.getLineTop(j) - layout.getLineBaseline(j);
                    int lineBottomForBaseline = layout.getLineBottom(j) - layout.getLineBaseline(j);
                    // The last line's bottom is extended by spacingAdd so that the added spacing
                    // counts toward its height.
                    if (j == layout.getLineCount() - 1) {
                        lineBottomForBaseline = (int) (lineBottomForBaseline + layout.getSpacingAdd());
                    }
                    // CENTER uses BaselineShiftSpan with half the spacing, and BOTTOM uses
                    // BaselineShiftSpan2. Each span covers only the part of the node on line j;
                    // for example, a node spanning 5 to 25 over lines ending at 12 and 30 gets
                    // spans 5 to 12 and 12 to 25.
                    spannableBuilder.setSpan(verticalAlign == VerticalAlignMode.CENTER ? new BaselineShiftSpan(
                                    lineTopForBaseline,
                                    lineBottomForBaseline,
                                    (int) layout.getSpacingAdd() / 2) :
                                    new BaselineShiftSpan2(
                                            lineTopForBaseline,
                                            lineBottomForBaseline),
                            Math.max(index, layout.getLineStart(j)),
                            Math.min(bEndIndex, layout.getLineEnd(j)),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            if (node instanceof a) {
                a nodeWithDraw = (a) node;
                int lineTop = layout.getLineTop(lineNum);
                int lineBottom = layout.getLineBottom(lineNum);
                int lineHeight = lineBottom - lineTop;

                int targetTopMargin = 0;

                if (verticalAlign == VerticalAlignMode.CENTER) {
                    // CENTER centres the image height q() in the line and moves it down by half
                    // the spacing, except on the last line. Example: a 50 px line, a 30 px image
                    // and spacing 10 give (20 >> 1) + 5 = 15, or 10 on the last line.
                    int middleTopMargin = (lineHeight - nodeWithDraw.q()) >> 1;
                    targetTopMargin = middleTopMargin + (int) (layout.getSpacingAdd() / 2);
                    if (lineNum == layout.getLineCount() - 1) {
                        targetTopMargin = (int) (targetTopMargin - layout.getSpacingAdd() / 2);
                    }
                }

                // BOTTOM aligns the image's bottom with the line bottom, while DEFAULT below uses
                // the whole spacingAdd.
                if (verticalAlign == VerticalAlignMode.BOTTOM) {
                    int bottomTopMargin = lineHeight - nodeWithDraw.q();
                    targetTopMargin = bottomTopMargin;
                }

                if (verticalAlign == VerticalAlignMode.DEFAULT) {
                    targetTopMargin = (int) layout.getSpacingAdd();
                }

                nodeWithDraw.z(-targetTopMargin);
            }
            index += node.getText().length();
        }

        // The appended ellipsis gets the same kind of span as text on the last line, with the
        // spacing always added to its bottom.
        if (displayEllipsis && !noAligned) {
            int ellipsisLineNum = layout.getLineCount() - 1;
            // 改变省略好所在的布局，换成和文本所在布局一样
            int lineTopForBaseline = layout.getLineTop(ellipsisLineNum) - layout.getLineBaseline(ellipsisLineNum);
            int lineBottomForBaseline = layout.getLineBottom(ellipsisLineNum) - layout.getLineBaseline(ellipsisLineNum) + (int) layout.getSpacingAdd();
            spannableBuilder.setSpan(verticalAlign == VerticalAlignMode.CENTER ? new BaselineShiftSpan(lineTopForBaseline, lineBottomForBaseline, (int) layout.getSpacingAdd() / 2)
                            : new BaselineShiftSpan2(lineTopForBaseline,
                            lineBottomForBaseline),
                    Math.max(spannableBuilder.length() - ellipsisText.length(), 0),
                    spannableBuilder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // When text was not already a SpannableStringBuilder, valueOf made a new builder that now
        // carries the spans, so the layout is rebuilt from it without reconfiguring the spacing,
        // and the builder is returned. Otherwise valueOf returned the same object and the spans
        // were added in place; the layout is kept, and null tells measure to use text itself.
        if (!(text instanceof SpannableStringBuilder)) {
            layout = buildLayout(
                    contentWidth - getLeftPadding() - getRightPadding() - (innerPadding * 2),
                    spannableBuilder, false);
            return spannableBuilder;
        }
        return null;
    }

    /**
     * Computes the view size from the two MeasureSpecs and leaves layout, lineCount, offsetY and
     * displayText ready for draw. The steps run in a fixed order: width, then building or reusing
     * the layout, truncation, height and finally spans. Each step reads fields set by the one
     * before it.
     */
    public MeasuredSize measure(int widthMeasureSpec, int heightMeasureSpec) {
        // 测量前先准备画笔和文本
        CharSequence previousText = renderedText;
        prepareText();

        CharSequence text = renderedText;

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int contentWidth;
        if (widthMode == View.MeasureSpec.EXACTLY) {
            contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        } else {
            // AT_MOST and UNSPECIFIED are treated alike: the paddings plus the desired width of
            // the widest unwrapped paragraph, capped by the spec size and maxWidth. Example: a
            // desired 180.3 rounds up to 181, and paddings of 10 and 10 with innerPadding 4 make
            // 209, which a spec of 300 keeps.
            contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            if (text != null) {
                int textContentWidth = (int) Math.ceil(Layout.getDesiredWidth(text, 0, text.length(), textPaint));
                contentWidth = getLeftPadding() + getRightPadding() + textContentWidth + (innerPadding * 2);
                contentWidth = Math.min(contentWidth, View.MeasureSpec.getSize(widthMeasureSpec));
                contentWidth = Math.min(contentWidth, maxWidth);
            }
        }

        if (contentWidth != 0 && !TextUtils.isEmpty(text)) {
            int textWidth = contentWidth - getLeftPadding() - getRightPadding() - (innerPadding * 2);
            // A text change is detected only once a displayText exists, that is, after a measure
            // has completed; before that the layout is still null and gets built anyway.
            boolean textNotSynchronized = false;
            if (displayText != null) {
                textNotSynchronized = !TextUtils.equals(previousText, text);
            }

            if (layout != null) {
                // The layout is rebuilt when the old one is wider than allowed, the text changed
                // or a dirty setter ran; a narrower layout is widened in place instead.
                if (layout.getWidth() > textWidth || textNotSynchronized || dirty) {
                    layout = buildLayout(textWidth, text, true);
                    dirty = false;
                } else if (layout.getWidth() < textWidth) {
                    // Easy increase layout width, so you don't have to rebuild the layout
                    layout.increaseWidthTo(textWidth);
                }
            } else {
                layout = buildLayout(textWidth, text, true);
            }

            // lineCount keeps the count from before truncation; isEllipsized and getSpansInRange
            // compare it with the truncated layout's count to tell that text was cut.
            lineCount = layout.getLineCount();

            if (layout.getLineCount() > maxLines) {
                text = SpannableStringBuilder.valueOf(truncateText(renderedText));
                // The rebuild passes shouldConfig false, so the spacingAdd and includePad of the
                // full layout are kept. The truncated builder also makes applyNodeSpans add its
                // spans in place.
                layout = buildLayout(textWidth, text, false);
            } else {
                //如果没有被省略的文本用原文本
                if (displayText != null && !textNotSynchronized) {
                    // When nothing was truncated and the text is unchanged, the previously spanned
                    // displayText is reused.
                    text = displayText;
                }
            }
        }

        // Without a layout or text, the height is 0 while the computed width is still reported.
        if (layout == null || text == null) {
            return new MeasuredSize(contentWidth, 0);
        }

        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int contentHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == View.MeasureSpec.EXACTLY) {
            contentHeight = contentHeight;
        } else if (TextUtils.isEmpty(text)) {
            contentHeight = 0;
        } else {
            // The height is the layout plus contentTop, contentBottom and both inner paddings,
            // capped by the spec size and maxHeight.
            contentHeight = layout.getHeight() + contentTop + contentBottom + (innerPadding * 2);
            contentHeight = Math.min(contentHeight, View.MeasureSpec.getSize(heightMeasureSpec));
            contentHeight = Math.min(contentHeight, maxHeight);
        }

        offsetY = computeVerticalOffset(contentHeight, heightMode);

        // Spans are added last because they read line positions from the final layout; displayText
        // takes the spanned copy, or text itself when the spans were added in place.
        CharSequence rst = applyNodeSpans(text, contentWidth);
        displayText = rst != null ? rst : text;

        return new MeasuredSize(contentWidth, contentHeight);
    }


    public static class MeasuredSize {

        public MeasuredSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width;
        public int height;

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * Values for ellipsizeMode, mapped by ellipsizeFromMode; only END makes truncateText append
     * ellipsisText.
     */
    public static class EllipsizeMode {
        public static final int NONE = 0;
        public static final int START = 1;
        public static final int MIDDLE = 2;
        public static final int END = 3;
    }

    public static class TextDecoration {
        public static final int NONE = 0;
        public static final int UNDERLINE = 1;
        public static final int STRIKE_THROUGH = 2;
        public static final int OVERLINE = 3;
    }

    /**
     * Values for gravity, read by resolveAlignment; DEFAULT means the start side of the current
     * layout direction.
     */
    public static class AlignmentMode {

        public static final int DEFAULT = 0;

        public static final int CENTER = 1;

        public static final int OPPOSITE = 2;
    }

    /**
     * Values for verticalAlign, read by applyNodeSpans for both text spans and image margins.
     */
    public static class VerticalAlignMode {

        public static final int DEFAULT = 0;

        public static final int CENTER = 1;

        public static final int BOTTOM = 2;
    }

    public static class GradientMode {

        public static final int NONE = 0;

        public static final int FIRST = 1;

        public static final int SECOND = 2;

        public static final int THIRD = 3;
    }

    /**
     * An inner, non-static class, so draw uses the enclosing layout's shared paint, which exists
     * only after prepareText has run.
     */
    public class RoundRectBackground {

        public RoundRectBackground(RectF rectF, int color, float rx, float ry, Paint.Style style, float strokeWidth) {
            this.color = color;
            this.rect = rectF;
            this.radiusX = rx;
            this.radiusY = ry;
            this.style = style;
            this.strokeWidth = strokeWidth;
        }

        public RectF rect;

        public float radiusX;

        public float radiusY;

        public int color;

        public Paint.Style style;

        public float strokeWidth;

        /**
         * Overwrites the shared paint's colour, style and stroke width on every call, so those
         * paint settings do not survive a background draw.
         */
        public void draw(Canvas canvas) {
            paint.setColor(color);
            paint.setStyle(style);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRoundRect(rect, radiusX, radiusY, paint);
        }
    }
}
