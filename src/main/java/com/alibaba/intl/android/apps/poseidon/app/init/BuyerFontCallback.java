/*
 * A singleton FontCompatCallback that always enables font compat and picks the typeface from the
 * app's language setting key on every call. The typeface is System when the key's first two
 * letters are in SYSTEM_FONT_LANGUAGES and Roboto otherwise. Font errors go to a warning log and
 * debug messages to the debug log, with debug mode read from the runtime context.
 */
package com.alibaba.intl.android.apps.poseidon.app.init;

import android.util.Log;

import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.font.FontCompatCallback;
import com.alibaba.intl.android.font.FontTypeface;
import com.alibaba.intl.android.i18n.base.LanguageInterface;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's font settings for FontCompat: Roboto for the app languages written in Latin, Cyrillic
 * or Greek script, the system's own fonts for the others (CJK, Thai, Arabic, Hindi, ...), whose
 * glyphs Roboto lacks.
 */
public class BuyerFontCallback implements FontCompatCallback {

    private static final String TAG = "BuyerFontCallback";
    private static final BuyerFontCallback INSTANCE = new BuyerFontCallback();
    /**
     * Matched on the first two letters only, so a script or region suffix makes no difference,
     * e.g. "zh-Hans" gives "zh". Both "he" and "iw" are listed for Hebrew.
     */
    private static final Set<String> SYSTEM_FONT_LANGUAGES = new HashSet<>(Arrays.asList(
            "zh", "ja", "ko", "th", "ar", "he", "iw", "hi", "bn", "fa", "ur"));

    public static BuyerFontCallback getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isEnableFontCompat() {
        return true;
    }

    @Override
    public FontTypeface getFontTypeface() {
        String language = LanguageInterface.getInstance().getAppLanguageSettingKey();
        // A null or one-letter key gets Roboto, and the match is case-sensitive, so "ZH" also gets
        // Roboto.
        if (language != null && language.length() >= 2
                && SYSTEM_FONT_LANGUAGES.contains(language.substring(0, 2))) {
            return FontTypeface.System;
        }
        return FontTypeface.Roboto;
    }

    @Override
    public void onFontError(String what, @Nullable Throwable e) {
        Log.w(TAG, "font error in " + what, e);
    }

    @Override
    public boolean isDebug() {
        return SourcingBase.getInstance().getRuntimeContext().isDebug();
    }

    @Override
    public void debug(String message) {
        Log.d(TAG, message);
    }
}
