/*
 * Pairs an Android Typeface with a style and text size, ensuring the stored typeface carries the
 * requested bold and italic flags. Both constructors go through applyStyle, which keeps the
 * typeface when its flags already match and otherwise derives a restyled one; the family-name
 * constructor first builds the typeface with createTypeface. withStyle and fromTypeface reuse the
 * same path.
 */
package unnamed;

import android.graphics.Typeface;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Locale;

public class TypefaceWrapper {
    public static final int STYLE_NORMAL = Typeface.NORMAL;
    public static final int STYLE_BOLD = Typeface.BOLD;
    public static final int STYLE_ITALIC = Typeface.ITALIC;

    @NonNull
    public final Typeface typeface;
    public float textSize;
    public int style;

    /**
     * The int text size widens to float for the main constructor.
     */
    public TypefaceWrapper(String familyName, int style, int textSize) {
        this(createTypeface(familyName, style), style, textSize);
    }

    public TypefaceWrapper(@NonNull Typeface typeface, int style, float textSize) {
        this.typeface = applyStyle(typeface, style);
        this.style = style;
        this.textSize = textSize;
    }

    @NonNull
    public static Typeface applyStyle(@NonNull Typeface typeface, int style) {
        // Rebuilds the typeface's current style as a bit mask to compare with the request; e.g. a
        // bold typeface (1) asked for bold italic (3) differs and is recreated as bold italic.
        int typefaceStyle = 0x00;
        typefaceStyle |= typeface.isBold() ? Typeface.BOLD : 0x00;
        typefaceStyle |= typeface.isItalic() ? Typeface.ITALIC : 0x00;
        // Exact comparison: style bits other than bold and italic make this fail and force a
        // Typeface.create even though those bits are then dropped.
        if (typefaceStyle == style) return typeface;
        int newStyle = 0x00;
        if ((STYLE_BOLD & style) != 0) newStyle |= Typeface.BOLD;
        if ((STYLE_ITALIC & style) != 0) newStyle |= Typeface.ITALIC;
        return Typeface.create(typeface, newStyle);
    }

    @Deprecated
    public static TypefaceWrapper fromStream(int style, InputStream inputStream) {
        return null;
    }

    @NonNull
    public static TypefaceWrapper fromTypeface(@NonNull Typeface typeface, float textSize) {
        // Uses STYLE_NORMAL, so a bold or italic typeface passed in is recreated without those
        // flags.
        return new TypefaceWrapper(typeface, STYLE_NORMAL, textSize);
    }

    @NonNull
    public static Typeface createTypeface(@NonNull String familyName, int style) {
        // Lower-cases with Locale.US so the family name does not change with the device locale, as
        // with the Turkish dotted i.
        familyName = familyName.toLowerCase(Locale.US);
        Typeface typeface = Typeface.create(familyName, toTypefaceStyle(style));
        // Falls back to Typeface.DEFAULT when create returns null.
        return typeface == null ? Typeface.DEFAULT : typeface;
    }

    public static int toTypefaceStyle(int style) {
        // Maps the bold and italic bits straight onto Typeface constants; any other bits are
        // dropped.
        if (style == STYLE_NORMAL) return Typeface.NORMAL;
        int result = 0x00;
        result |= (STYLE_BOLD & style) != 0 ? Typeface.BOLD : 0x00;
        result |= (STYLE_ITALIC & style) != 0 ? Typeface.ITALIC : 0x00;
        return result;
    }

    /**
     * @param newStyle {@link #STYLE_NORMAL}, {@link #STYLE_BOLD} or {@link #STYLE_ITALIC}
     */
    public TypefaceWrapper withStyle(int newStyle) {
        // Starts from the current typeface, which applyStyle restyles as needed; the text size is
        // kept.
        return new TypefaceWrapper(typeface, newStyle, textSize);
    }

    public boolean isBold() {
        return (style & STYLE_BOLD) != 0;
    }

    public boolean isItalic() {
        return (style & STYLE_ITALIC) != 0;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getStyle() {
        return style;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
