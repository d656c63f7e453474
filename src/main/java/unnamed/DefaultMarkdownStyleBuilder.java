/*
 * Builds Android spanned text for each Markdown element by wrapping the source in a
 * SpannableStringBuilder and attaching custom spans. The constructor loads colors from resources,
 * mostly the primary accent, and fixed size scales, then calls setup so subclasses can adjust
 * these public fields. Style methods read the fields at call time, so later changes affect later
 * calls. code splits long runs into segments joined by zero-width spaces, and tip builds a
 * labelled block with an accented title row.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;

import androidx.annotation.CallSuper;

import com.galnetra.android.app.R;
import com.galnetra.android.markdown.core.MarkdownStyleBuilder;
import com.galnetra.android.markdown.span.FontSpan;
import com.galnetra.android.markdown.span.LinkSpan;
import com.galnetra.android.markdown.span.MarkDownQuoteBlockSpan;
import com.galnetra.android.markdown.span.OrderedListSpan;
import com.galnetra.android.markdown.span.UnorderedListSpan;

import java.util.ArrayList;

public class DefaultMarkdownStyleBuilder implements MarkdownStyleBuilder {

  /**
   * Title text placed ahead of every tip body.
   */
  public static final String TIP_LABEL = "TIP";
  /**
   * Code up to this length gets one background span; anything longer is split into segments of at
   * most this many characters.
   */
  public static final int MAX_SEGMENT_LENGTH = 24;
  /**
   * Inserted between code segments so a line can break there without a visible character.
   */
  public static final char ZERO_WIDTH_SPACE = '\u200B';
  /**
   * One-character placeholder that inlineMath covers with a LatexSpan.
   */
  public static final String OBJECT_REPLACEMENT = "\uFFFC";

  /**
   * Heading sizes are scale factors passed to FontSpan, not pixel sizes.
   */
  public float heading1Size;
  public float heading2Size;
  public float heading3Size;
  public float heading4Size;
  public float heading5Size;
  public float heading6Size;
  public int heading1Color;
  public int heading2Color;
  public int heading3Color;
  public int heading4Color;
  public int heading5Color;
  public int heading6Color;
  public int defaultColor;
  public int highlightColor;
  public int emphasisColor;
  public int codeColor;
  public int inlineCodeColor;
  public float smallTextScale;
  public int italicColor;
  public int linkHoverColor;
  public float italicScale;
  public int strikeColor;
  public int borderColor;
  public int surfaceColor;
  public int quoteBarColor;
  public int quoteTextColor;
  public int dividerColor;
  public int linkColor;
  public int unorderedListColor;
  public int orderedListColor;
  public int onSecondaryColor;

  public DefaultMarkdownStyleBuilder() {

    // Headers
    int accentPrimary = AppUtils.getColorSafe(R.color.accio_accent_primary);

    heading1Color = accentPrimary;
    heading2Color = accentPrimary;
    heading3Color = accentPrimary;
    heading4Color = accentPrimary;
    heading5Color = accentPrimary;
    heading6Color = accentPrimary;
    // Default text
    defaultColor = accentPrimary;
    highlightColor = ColorHelper.adaptColor(Color.parseColor("#1A1EAD6F"));
    emphasisColor = heading1Color;
    codeColor = heading1Color;
    inlineCodeColor = heading1Color;
    italicColor = heading1Color;
    linkHoverColor = heading1Color;
    strikeColor = heading1Color;

    borderColor = AppUtils.getColorSafe(R.color.accio_outline_light_grey);
    onSecondaryColor = AppUtils.getColorSafe(R.color.accio_on_secondary);
    surfaceColor = AppUtils.getColorSafe(R.color.accio_surface_2);

    // Quote block
    quoteBarColor = surfaceColor;
    quoteTextColor = heading1Color;
    // Link
    linkColor = Color.parseColor("#1EAD6F");
    // List
    unorderedListColor = heading1Color;
    orderedListColor = heading1Color;
    dividerColor = AppUtils.getColorSafe(R.color.accio_outline_light_grey);

    heading1Size = 1.53f;
    heading2Size = 1.23f;
    heading3Size = 1.125f;
    heading4Size = 1f;
    heading5Size = 1f;
    heading6Size = 1f;
    smallTextScale = 0.6f;
    italicScale = 1f;

    // Called last, so an override sees every default already set; subclass instance fields are not
    // yet initialized when it runs, and @CallSuper asks overrides to call super.
    setup();
  }

  @CallSuper
  public void setup() {
  }

  /**
   * Always bold; every heading level goes through here.
   */
  public SpannableStringBuilder sizedText(CharSequence src, float scale, int color) {
    // valueOf returns src itself when it is already a SpannableStringBuilder, so the span is added
    // to the caller's object in that case.
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
    builder.setSpan(new FontSpan(scale, Typeface.BOLD, color),
        0,
        builder.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  /**
   * INCLUSIVE_EXCLUSIVE, used throughout, makes text inserted at the span's start join it while
   * text appended at the end stays outside.
   */
  @Override
  public SpannableStringBuilder orderedList(CharSequence src, int number, int indentationLevel) {
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
    builder.setSpan(new OrderedListSpan(number, orderedListColor, indentationLevel),
        0,
        builder.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder inlineMath(String latex) {
    SpannableStringBuilder builder = new SpannableStringBuilder(OBJECT_REPLACEMENT);
    builder.setSpan(new LatexSpan(latex), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder unorderedList(CharSequence src, int indentationLevel) {
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
    builder.setSpan(new UnorderedListSpan(indentationLevel, unorderedListColor),
        0,
        builder.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder heading(CharSequence src, int level) {
    // Any level outside 1–5, such as 0 or 7, falls to the heading-6 style.
    return switch (level) {
      case 1 -> sizedText(src, heading1Size, heading1Color);
      case 2 -> sizedText(src, heading2Size, heading2Color);
      case 3 -> sizedText(src, heading3Size, heading3Color);
      case 4 -> sizedText(src, heading4Size, heading4Color);
      case 5 -> sizedText(src, heading5Size, heading5Color);
      default -> sizedText(src, heading6Size, heading6Color);
    };
  }

  @Override
  public SpannableStringBuilder emphasize(CharSequence src) {
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
    builder.setSpan(new StyleSpan(Typeface.BOLD),
        0,
        src.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder highLight(CharSequence src) {
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
    builder.setSpan(new BackgroundColorSpan(highlightColor), 0, src.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder delete(CharSequence src) {
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
    StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
    ForegroundColorSpan colorSpan = new ForegroundColorSpan(strikeColor);
    builder.setSpan(colorSpan, 0, src.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    builder.setSpan(strikethroughSpan, 0, src.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder code(CharSequence src) {
    // Example: 24 characters get a single span, while 25 go to the splitting path below.
    if (src.length() <= MAX_SEGMENT_LENGTH) {
      SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
      builder.setSpan(
          new RoundedBackgroundSpan(),
          0,
          builder.length(),
          Spanned.SPAN_INCLUSIVE_EXCLUSIVE
      );
      return builder;
    }

    // Split long code at separators or every MAX_SEGMENT_LENGTH chars so it can wrap
    ArrayList<int[]> ranges = new ArrayList<>();
    int start = 0;
    int length = 0;

    for (int i = 0; i < src.length(); i++) {
      char ch = src.charAt(i);
      length++;
      // Cuts after a separator or after 24 characters, but never at the last character, so the
      // tail range below always reaches the end and is never empty. Example: 30 characters with no
      // separators give [0,24] and [24,30]. Example: "abc/..." first yields [0,4], with the slash
      // kept in the first segment.
      if (i < src.length() - 1 && (isSeparator(ch) || length >= MAX_SEGMENT_LENGTH)) {
        int end = i + 1;
        ranges.add(new int[]{start, end});
        start = end;
        length = 0;
      }
    }

    if (start < src.length()) {
      ranges.add(new int[]{start, src.length()});
    }

    SpannableStringBuilder builder = new SpannableStringBuilder();
    for (int i = 0; i < ranges.size(); i++) {
      int[] range = ranges.get(i);
      // The first and last flags tell each RoundedBackgroundSpan its position among the segments.
      appendSegment(builder, src, range[0], range[1], i == 0, i == ranges.size() - 1);
      if (i < ranges.size() - 1) {
        // Spaces go only between segments, so the result is src.length() plus segments minus one
        // characters long.
        builder.append(ZERO_WIDTH_SPACE);
      }
    }
    return builder;
  }

  @Override
  public SpannableStringBuilder link(CharSequence src, String url, String title) {
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
    builder.setSpan(new LinkSpan(url, linkColor), 0, src.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder divider() {
    // A single space acts as the host character the DividerSpan draws over.
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(" ");
    builder.setSpan(new DividerSpan(dividerColor), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder italic(CharSequence src) {
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
    builder.setSpan(new FontSpan(italicScale, android.graphics.Typeface.ITALIC, italicColor),
        0,
        builder.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder quote(CharSequence src) {
    SpannableStringBuilder builder = SpannableStringBuilder.valueOf(src);
    MarkDownQuoteBlockSpan quoteBlockSpan =
        new MarkDownQuoteBlockSpan(quoteBarColor);
    FontSpan sizeSpan = new FontSpan(1f, Typeface.NORMAL, quoteTextColor);
    builder.setSpan(quoteBlockSpan, 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    builder.setSpan(sizeSpan, 0, builder.length(),
        (1 << Spanned.SPAN_PRIORITY_SHIFT) | Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  @Override
  public SpannableStringBuilder tip(CharSequence src) {
    // The body is appended after a newline only when non-empty, so an empty src yields just "TIP";
    // titleEnd is 3 either way.
    SpannableStringBuilder builder = new SpannableStringBuilder(TIP_LABEL);
    int titleEnd = builder.length();
    if (src.length() > 0) {
      builder.append('\n').append(src);
    }
    int titleColor = AppUtils.getColorSafe(R.color.accio_markdown_tip_accent);
    int surfaceColor = AppUtils.getColorSafe(R.color.accio_markdown_tip_background);
    // 13sp is converted with the system display metrics, not the app's resources, and rounded to
    // whole pixels.
    int titleTextSizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, Resources.getSystem().getDisplayMetrics()));
    // The block span receives titleEnd so it can treat the title row separately from the body.
    builder.setSpan(
        new TitleAccentSpan(titleEnd, titleColor, surfaceColor),
        0,
        builder.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    );
    builder.setSpan(new ForegroundColorSpan(titleColor), 0, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(new StyleSpan(Typeface.BOLD), 0, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(new AbsoluteSizeSpan(titleTextSizePx), 0, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    Drawable icon = AppUtils.getDrawableSafe(R.drawable.accio_markdown_tip_bulb);
    // The icon span is added only when the drawable resolves.
    if (icon != null) {
      builder.setSpan(
          new TitleAccentSpan.IconMarginSpan(icon, titleTextSizePx),
          0,
          titleEnd,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      );
    }
    return builder;
  }

  /**
   * Separators stay at the end of the segment they close.
   */
  private boolean isSeparator(char ch) {
    return ch == '/' || ch == '\\' || ch == '-' || ch == '_' || ch == '.';
  }

  public final void appendSegment(
      SpannableStringBuilder builder,
      CharSequence src,
      int start,
      int end,
      boolean isFirst,
      boolean isLast
  ) {
    // An empty range appends nothing. Each segment's span starts at the builder's current end, so
    // earlier segments keep their own spans.
    if (start >= end) {
      return;
    }
    int spanStart = builder.length();
    builder.append(src, start, end);
    builder.setSpan(
        new RoundedBackgroundSpan(isFirst, isLast),
        spanStart,
        builder.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    );
  }
}
