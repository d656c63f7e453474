/*
 * Swaps the platform's default typefaces for a chosen font set and maps TextView typefaces onto
 * that set. The callback chooses the mode (Customer, Roboto or System) and receives errors and
 * debug output. init or changedFontCompat picks a set, and setAndBackupSystemTypeface writes it
 * into Typeface's private sDefaults array and into its DEFAULT, DEFAULT_BOLD and SANS_SERIF static
 * fields. On its first run it also records the platform's own faces as sSystemTypeface so that the
 * system set can be reapplied later. setFontCallback must be called first, because without a
 * callback isEnableFontCompat is false and every mode check fails.
 */
package com.alibaba.intl.android.font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;

/**
 * Replaces the system default typefaces with the configured font and resolves
 * TextView typefaces against it.
 **/
public class FontCompat {
  /**
   * Cached reference to Typeface's private per-style default array, read by reflection once;
   * writing into it replaces the platform defaults in place.
   */
  private static Typeface[] sDefaults;
  /**
   * Platform faces captured on the first apply, before any replacement; changedFontCompat passes
   * this set back to restore the system look.
   */
  private static CustomerTypeface sSystemTypeface;
  /**
   * The set applied last; it stays null after init's system-only call, which makes
   * getCustomerTypeface choose by mode instead.
   */
  private static CustomerTypeface sCurrentTypeface;
  private static CustomerTypeface sRobotoTypeface;
  private static CustomerTypeface sCustomerTypeface;
  private static FontCompatCallback sFontCallback;
  /**
   * Set on the first Roboto read attempt, so a failed read is not retried.
   */
  private static boolean hasReadRoboto;
  private static boolean hasInit;

  /**
   * Returns the old slot value only when backup is true, and null if the array is missing or too
   * short. The slot is overwritten only when the target is non-null and differs, so a null target
   * leaves it untouched.
   */
  private static Typeface backupAndSetDefaults(boolean backup, Typeface[] defaults, int typefaceIndex, Typeface typefaceTarget) {
    Typeface typefaceBackup = null;
    if (defaults == null || defaults.length <= typefaceIndex) {
      return typefaceBackup;
    }

    if (backup) {
      typefaceBackup = defaults[typefaceIndex];
    }

    if (typefaceTarget != null && defaults[typefaceIndex] != typefaceTarget) {
      defaults[typefaceIndex] = typefaceTarget;
    }

    return typefaceBackup;
  }


  /**
   * Reapplies fonts after a mode change; in System mode it writes the captured system set back.
   * Unlike init it catches nothing, so a null customer set throws IllegalStateException here.
   */
  public static void changedFontCompat(Context context) {
    if (isUseCustomerFont()) {
      loadCustomerTypefaceIndex(context);
      setAndBackupSystemTypeface(context, sCustomerTypeface);
    } else if (isUseRobotoFont()) {
      readRobotoTypeface(context);
      setAndBackupSystemTypeface(context, sRobotoTypeface);
    } else {
      setAndBackupSystemTypeface(context, sSystemTypeface);
    }
  }

  /**
   * Typeface.create with a weight and italic flag exists from API 28, so older devices get defType
   * unchanged; any failure returns backupTypeface.
   */
  public static Typeface createTypeface(@NonNull Typeface defType, int weight, boolean italic,
      @NonNull Typeface backupTypeface) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return Typeface.create(defType, weight, italic);
      } else {
        return defType;
      }
    } catch (Throwable e) {
      return backupTypeface;
    }
  }

  /**
   * Each face getter returns the matching face of the active set, or a platform default when no
   * set has been captured yet.
   */
  public static Typeface getBoldItalicTypeface() {
    CustomerTypeface currentTypeface = getCustomerTypeface();
    if (currentTypeface != null) {
      return currentTypeface.boldItalic;
    } else {
      return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
    }
  }

  public static Typeface getBoldTypeface() {
    CustomerTypeface currentTypeface = getCustomerTypeface();
    if (currentTypeface != null) {
      return currentTypeface.bold;
    } else {
      return Typeface.DEFAULT_BOLD;
    }
  }

  @Deprecated
  @Nullable
  public static String getCurrentTypefacePath() {
    FontCompatCallback localCompatCallback = sFontCallback;
    if (!isEnableFontCompat() || localCompatCallback == null) {
      return null;
    }

    return TypefaceReader.getSystemRobotoRegularPath(localCompatCallback);
  }

  /**
   * Prefers the set last applied, then the set for the current mode, then the captured system set;
   * all three may be null before the first apply.
   */
  private static CustomerTypeface getCustomerTypeface() {
    CustomerTypeface currentTypeface = sCurrentTypeface;
    if (currentTypeface == null) {
      if (isUseCustomerFont()) {
        currentTypeface = sCustomerTypeface;
      } else if (isUseRobotoFont()) {
        currentTypeface = sRobotoTypeface;
      }
      if (currentTypeface == null) {
        currentTypeface = sSystemTypeface;
      }
    }
    return currentTypeface;
  }

  /**
   * Returns 0 below API 28 or for a null typeface.
   */
  public static int getFontWeight(Typeface typeface, int weight) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return typeface == null ? 0 : typeface.getWeight();
    } else {
      return 0;
    }
  }

  public static Typeface getItalicTypeface() {
    CustomerTypeface currentTypeface = getCustomerTypeface();
    if (currentTypeface != null) {
      return currentTypeface.italic;
    } else {
      return Typeface.defaultFromStyle(Typeface.ITALIC);
    }
  }

  public static Typeface getRegularTypeface() {
    CustomerTypeface currentTypeface = getCustomerTypeface();
    if (currentTypeface != null) {
      return currentTypeface.regular;
    } else {
      return Typeface.DEFAULT;
    }
  }

  public static Typeface getSemiboldItalicTypeface() {
    CustomerTypeface currentTypeface = getCustomerTypeface();
    if (currentTypeface != null) {
      return currentTypeface.semiboldItalic;
    } else {
      return TypefaceReader.createSemiboldTypeface(Typeface.DEFAULT, true, Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
    }
  }

  public static Typeface getSemiboldTypeface() {
    CustomerTypeface currentTypeface = getCustomerTypeface();
    if (currentTypeface != null) {
      return currentTypeface.semibold;
    } else {
      Typeface semiBoldTypeface = TypefaceReader.createSemiboldTypeface(Typeface.DEFAULT, false, Typeface.DEFAULT_BOLD);
      return semiBoldTypeface;
    }
  }

  /**
   * Maps the same 1–5 type codes that getTextViewTypeface accepts onto style constants: semibold
   * (2) counts as BOLD, and semibold italic (5) counts as BOLD_ITALIC.
   */
  public static int getTextStyleByWeight(int fontWeight, int defaultStyle) {
    switch (fontWeight) {
      case 1:
      case 2: {
        return Typeface.BOLD;
      }
      case 3: {
        return Typeface.ITALIC;
      }
      case 4:
      case 5: {
        return Typeface.BOLD_ITALIC;
      }
      default: {
        return defaultStyle;
      }
    }
  }

  /**
   * Weight 0 makes the four-argument overload read the weight from the typeface itself.
   */
  public static Typeface getTextViewTypeface(@Nullable Typeface typeface) {
    return getTextViewTypeface(typeface, typeface == null ? Typeface.NORMAL : typeface.getStyle(), 0, 0);
  }

  /**
   * 初始化
   */
  public static synchronized void init(Context context) {
    // Returns at once if a previous call has set hasInit.
    if (hasInit) {
      return;
    }
    try {
      // In Customer or Roboto mode, a set that fails to load leaves the platform fonts untouched
      // and sSystemTypeface uncaptured.
      if (isUseCustomerFont()) {
        loadCustomerTypefaceIndex(context);
        if (sCustomerTypeface == null) {
          return;
        }
        setAndBackupSystemTypeface(context, sCustomerTypeface);
        return;
      }
      if (isUseRobotoFont()) {
        readRobotoTypeface(context);
        if (sRobotoTypeface == null) {
          return;
        }
        setAndBackupSystemTypeface(context, sRobotoTypeface);
        return;
      }

      // A null target captures the platform set and the defaults array without replacing anything.
      setAndBackupSystemTypeface(context, null);
    } catch (Throwable e) {
      if (sFontCallback != null) {
        if (sFontCallback.isDebug()) {
          throw e;
        } else {
          sFontCallback.onFontError("InitFontCompatError", e);
        }
      }
    }

  }

  /**
   * System mode counts as disabled, so compat mode is on only for Customer or Roboto.
   */
  public static boolean isEnableFontCompat() {
    FontCompatCallback localCompatCallback = sFontCallback;
    if (localCompatCallback == null) {
      return false;
    }
    return localCompatCallback.isEnableFontCompat() && localCompatCallback.getFontTypeface() != FontTypeface.System;
  }

  private static boolean isUseCustomerFont() {
    if (!isEnableFontCompat()) {
      return false;
    }

    return FontTypeface.Customer.equals(sFontCallback.getFontTypeface());

  }

  private static boolean isUseRobotoFont() {
    if (!isEnableFontCompat()) {
      return false;
    }
    return FontTypeface.Roboto.equals(sFontCallback.getFontTypeface());
  }

  private static void loadCustomerTypefaceIndex(Context context) {
    if (sFontCallback == null || !isUseCustomerFont()) {
      return;
    }

    // A Customer mode without a set is a configuration error, and the code reports it by throwing.
    CustomerTypeface customerTypeface = sFontCallback.getCustomerTypeface();
    if (customerTypeface == null) {
      throw new IllegalStateException("Use FontTypeface.Customer need getCustomerTypeface is not null !");
    }
    sCustomerTypeface = customerTypeface;
  }

  private static void readRobotoTypeface(Context context) {
    if (!hasReadRoboto) {
      hasReadRoboto = true;
    } else {
      return;
    }

    if (sRobotoTypeface != null) {
      return;
    }

    // Reads the system Roboto regular and bold paths given by the callback into a set labelled
    // "RobotoFont".
    String fontRoboto = TypefaceReader.getSystemRobotoRegularPath(sFontCallback);
    sRobotoTypeface = TypefaceReader.readTypefaceByPath(context,
        "RobotoFont",
        fontRoboto,
        TypefaceReader.getSystemRobotoBoldPath(sFontCallback),
        sFontCallback
    );

    // Both success and failure are reported through onFontError; a failure with a null or empty
    // regular path reports nothing.
    if (sFontCallback != null) {
      if (sRobotoTypeface != null) {
        sFontCallback.onFontError("ReadRobotoSuccess", null);
      } else if (!(fontRoboto == null || fontRoboto.isEmpty())) {
        sFontCallback.onFontError("ReadRobotoReadError", null);
      }
    }
  }

  /**
   * Overwrites a public static Typeface field by reflection, so code that reads Typeface.DEFAULT
   * and similar fields afterwards gets the new face; a failure is reported as
   * replace_<name>_error.
   */
  private static void replaceFont(String staticTypefaceFieldName, final Typeface typeface) {
    try {
      Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
      staticField.setAccessible(true);
      staticField.set(null, typeface);
    } catch (Throwable e) {
      if (sFontCallback != null) {
        sFontCallback.onFontError("replace_" + staticTypefaceFieldName + "_error", e);
      }
    }
  }

  /**
   * Backup and replace system fonts
   */
  private static synchronized void setAndBackupSystemTypeface(Context context,
      @Nullable CustomerTypeface targetTypefaceIndex) {
    // An equal set is already applied, so nothing is rewritten; two null values do not match here.
    if (sCurrentTypeface != null && sCurrentTypeface.equals(targetTypefaceIndex)) {
      if (sFontCallback != null && sFontCallback.isDebug()) {
        sFontCallback.debug("setAndBackupSystemTypeface with typefaceIndex is same with sCurrentTypeface!!!!");
      }
      return;
    }

    if (sFontCallback != null && sFontCallback.isDebug()) {
      sFontCallback.debug("setAndBackupSystemTypeface with targetTypefaceIndex {" + targetTypefaceIndex + "}");
    }
    sCurrentTypeface = targetTypefaceIndex;
    CustomerTypeface.Builder systemTypefaceBuilder = null;

    // Typeface.DEFAULT and DEFAULT_BOLD must be captured here, before replaceFont overwrites them
    // at the end of this method.
    if (sSystemTypeface == null) {
      systemTypefaceBuilder = new CustomerTypeface.Builder("SystemDefault");
      systemTypefaceBuilder.setRegular(Typeface.DEFAULT);
      systemTypefaceBuilder.setBold(Typeface.DEFAULT_BOLD);
    }

    // The array is fetched only if something will be written or captured, and then it is cached
    // for later calls.
    if ((targetTypefaceIndex != null || systemTypefaceBuilder != null) && sDefaults == null) {
      try {
        Field sDefaultsField = Typeface.class.getDeclaredField("sDefaults");
        sDefaultsField.setAccessible(true);
        sDefaults = (Typeface[]) sDefaultsField.get(null);
      } catch (Throwable e) {
        sDefaults = null;
        if (sFontCallback != null) {
          sFontCallback.onFontError("DefaultsFontReadError", e);
        }
      }
    }

    if (sDefaults == null) {
      if (sFontCallback != null) {
        sFontCallback.onFontError("DefaultsFontIsNull", null);
      }
    } else {
      try {
        // Slots 0–3 take regular, bold, italic and bold italic, matching the values of
        // Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC.
        backupAndSetDefaults(false, sDefaults, 0, targetTypefaceIndex == null ? null : targetTypefaceIndex.regular);
        backupAndSetDefaults(false, sDefaults, 1, targetTypefaceIndex == null ? null : targetTypefaceIndex.bold);

        // The old italic and bold italic slots are kept only during the first capture, so
        // sSystemTypeface holds the platform's faces rather than replaced ones.
        Typeface backupTypeface = backupAndSetDefaults(systemTypefaceBuilder != null, sDefaults, 2,
            targetTypefaceIndex == null ? null : targetTypefaceIndex.italic);
        if (systemTypefaceBuilder != null && backupTypeface != null) {
          systemTypefaceBuilder.setItalic(backupTypeface);
        }

        backupTypeface = backupAndSetDefaults(systemTypefaceBuilder != null, sDefaults, 3,
            targetTypefaceIndex != null ? targetTypefaceIndex.boldItalic : null);
        if (systemTypefaceBuilder != null && backupTypeface != null) {
          systemTypefaceBuilder.setBoldItalic(backupTypeface);
        }
      } catch (Throwable e) {
        if (sFontCallback != null) {
          sFontCallback.onFontError("SetBackupSystemTypefaceError", e);
        }
      }

    }

    // build derives the system semibold faces from the captured regular, bold and bold italic
    // faces.
    if (systemTypefaceBuilder != null) {
      sSystemTypeface = systemTypefaceBuilder.build();
    }

    // SANS_SERIF also gets the regular face, so the sans-serif family follows the applied set.
    if (targetTypefaceIndex != null) {
      replaceFont("DEFAULT", targetTypefaceIndex.regular);
      replaceFont("DEFAULT_BOLD", targetTypefaceIndex.bold);
      replaceFont("SANS_SERIF", targetTypefaceIndex.regular);

    }

    if (sFontCallback != null && sFontCallback.isDebug()) {
      sFontCallback.debug("CurrentTypeface--------------->>" + sCurrentTypeface);
      sFontCallback.debug("SystemTypeface--------------->>" + sSystemTypeface);

      if (sDefaults != null) {
        sFontCallback.debug("Typeface.DEFAULT--------------->>" + Typeface.DEFAULT);
        sFontCallback.debug("Typeface.DEFAULT_BOLD--------------->>" + Typeface.DEFAULT_BOLD);
        sFontCallback.debug("Typeface.SANS_SERIF--------------->>" + Typeface.SANS_SERIF);
        int index = 0;
        for (Typeface typeface : sDefaults) {
          sFontCallback.debug(index++ + ": typeface--------------->>" + typeface);
        }
      }
    }
  }

  public static void setFontCallback(FontCompatCallback fontCallback) {
    sFontCallback = fontCallback;
  }

  /**
   * Keeps the TextView's current typeface if the mapping yields null.
   */
  public static void setTextViewTypeface(TextView textView) {
    if (textView == null || !isEnableFontCompat()) {
      return;
    }
    Typeface originTypeface = textView.getTypeface();
    Typeface typeface = getTextViewTypeface(originTypeface);
    textView.setTypeface(typeface != null ? typeface : originTypeface);
  }

  public static Typeface getTextViewTypeface(Typeface typeface, int style) {
    return getTextViewTypeface(typeface, style, 0, 0);
  }

  /**
   * 获取带fontCompat字体，不改变字体的style
   *
   * @param originTypeface 原始typeface
   * @return 修改后的typeface
   */
  public static Typeface getTextViewTypeface(@Nullable Typeface originTypeface, int style, int fontWeightType, int fontWeight) {
    // Maps a requested style and weight onto the active set. A fontWeightType of 0 means the style
    // and numeric weight decide: bold style or a weight of 700 or more gives bold, 600–699 gives
    // semibold, and 401–599 gives a regular face with that weight applied. A weight of 400 or less
    // gives regular, or italic when the style is italic. For example, NORMAL style at weight 500
    // gives createTypeface(regular, 500, false, regular), which is plain regular below API 28. A
    // nonzero type selects a face directly.
    if (!isEnableFontCompat()) {
      return originTypeface;
    }

    CustomerTypeface currentTypeface = getCustomerTypeface();
    if (currentTypeface == null) {
      return originTypeface;
    }

    // A style of -1 means "take the origin's style", and NORMAL is used when the origin is null.
    if (style == -1) {
      style = originTypeface == null ? Typeface.NORMAL : originTypeface.getStyle();
    }
    // A weight of zero or less is read from the origin on API 28 and above; otherwise it becomes
    // 0, which counts as regular.
    if (fontWeight <= 0) {
      fontWeight = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (originTypeface != null) ? originTypeface.getWeight() : 0;
    }

    boolean isItalic = (style & Typeface.ITALIC) != 0;
    //Normal Default
    if (fontWeightType == 0
        && style == Typeface.NORMAL
        && fontWeight < 400
    ) {
      return isItalic ? currentTypeface.italic : currentTypeface.regular;
    }
    if (fontWeightType == 0) {
      //Bold and Heavy=>Bold Style
      if ((style & Typeface.BOLD) != 0 || fontWeight >= 700) {
        return isItalic ? currentTypeface.boldItalic : currentTypeface.bold;
      }
      //SemiBold = > SemiBold Style
      if (fontWeight >= 600) {
        return isItalic ? currentTypeface.semiboldItalic : currentTypeface.semibold;
      }
      //Font Weight
      if (fontWeight > 400) {
        Typeface defaultTypeface = currentTypeface.regular;
        return createTypeface(defaultTypeface, fontWeight, isItalic, defaultTypeface);
      }
      return isItalic ? currentTypeface.italic : currentTypeface.regular;
    }

    // Codes 1–5 select bold, semibold, italic, bold italic and semibold italic directly and ignore
    // the style.
    switch (fontWeightType) {
      case 1:
        return currentTypeface.bold;
      case 2:
        return currentTypeface.semibold;
      case 3:
        return currentTypeface.italic;
      case 4:
        return currentTypeface.boldItalic;
      case 5:
        return currentTypeface.semiboldItalic;
      // Unknown codes fall back to the style bits alone and ignore the numeric weight.
      default: {
        if ((style & Typeface.BOLD) != 0) {
          return isItalic ? currentTypeface.boldItalic : currentTypeface.bold;
        } else {
          return isItalic ? currentTypeface.italic : currentTypeface.regular;
        }
      }
    }
  }

  /**
   * When compat mode is off, originTypeface is applied as given, even if it is null.
   */
  public static void setTextViewTypeface(TextView textView, Typeface originTypeface) {
    if (textView == null) {
      return;
    }

    if (isEnableFontCompat()) {
      textView.setTypeface(getTextViewTypeface(originTypeface == null ? textView.getTypeface() : originTypeface));
    } else {
      textView.setTypeface(originTypeface);
    }
  }
}
