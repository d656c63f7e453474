package com.alibaba.intl.android.font;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

/**
 * Derives styled typefaces and reads font sets from font files.
 */
public class TypefaceReader {

    private static final String SYSTEM_FONTS_DIR = "/system/fonts/";
    private static final int SEMIBOLD_WEIGHT = 600;

    public static Typeface createTypeface(Typeface base, int style) {
        return Typeface.create(base, style);
    }

    /** A weight-600 typeface from regular on API 28+, else the fallback. */
    public static Typeface createSemiboldTypeface(Typeface regular, boolean italic, Typeface fallback) {
        return FontCompat.createTypeface(regular, SEMIBOLD_WEIGHT, italic, fallback);
    }

    public static String getSystemRobotoRegularPath(FontCompatCallback callback) {
        return existingPath(SYSTEM_FONTS_DIR + "Roboto-Regular.ttf", callback);
    }

    public static String getSystemRobotoBoldPath(FontCompatCallback callback) {
        return existingPath(SYSTEM_FONTS_DIR + "Roboto-Bold.ttf", callback);
    }

    private static String existingPath(String path, FontCompatCallback callback) {
        boolean exists = new File(path).isFile();
        if (callback != null && callback.isDebug()) {
            callback.debug(path + (exists ? " found" : " missing"));
        }
        return exists ? path : null;
    }

    /**
     * Builds a set from the regular file (required) and the bold file (optional, derived when absent).
     * Returns null when the regular file is missing or unreadable.
     */
    public static CustomerTypeface readTypefaceByPath(Context context, String label, String regularPath,
        String boldPath, FontCompatCallback callback) {
        if (regularPath == null || regularPath.isEmpty()) {
            return null;
        }
        try {
            Typeface regular = Typeface.createFromFile(regularPath);
            Typeface bold = boldPath == null || boldPath.isEmpty() ? null : Typeface.createFromFile(boldPath);
            return new CustomerTypeface.Builder(label).setRegular(regular).setBold(bold).build();
        } catch (Throwable e) {
            if (callback != null) {
                callback.onFontError("ReadTypefaceError", e);
            }
            return null;
        }
    }
}
