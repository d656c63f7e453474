/*
 * Holds one font family as six typefaces (regular, semibold, bold, italic, semibold italic, bold
 * italic) plus a label and a semibold flag. The Builder needs only the regular face and derives
 * each missing face through TypefaceReader, so a built instance always has all six set. FontCompat
 * compares instances with equals to decide whether a set is already applied, so equals and
 * hashCode cover every field, including the label and the flag.
 */
package com.alibaba.intl.android.font;

import android.graphics.Typeface;

import androidx.annotation.NonNull;

import java.util.Objects;

public class CustomerTypeface {
  public final String label;
  public final Typeface regular;
  public final Typeface semibold;
  public final Typeface bold;
  public final Typeface italic;
  public final Typeface semiboldItalic;
  public final Typeface boldItalic;
  /**
   * Unlike the other fields this flag is not final, so it can change after construction and alter
   * equals and hashCode results.
   */
  public boolean hasSemiboldTypeface;

  public CustomerTypeface(String label, @NonNull Typeface regular, @NonNull Typeface semibold, @NonNull Typeface bold,
      Typeface italic, @NonNull Typeface semiboldItalic, @NonNull Typeface boldItalic, boolean hasSemiboldTypeface) {
    this.label = label;
    this.regular = regular;
    this.semibold = semibold;
    this.bold = bold;
    this.italic = italic;
    this.semiboldItalic = semiboldItalic;
    this.boldItalic = boldItalic;
    this.hasSemiboldTypeface = hasSemiboldTypeface;
  }

  /**
   * Makes a shallow copy that shares the same Typeface objects, so the copy is equal to the
   * original.
   */
  public CustomerTypeface cloneSelf() {
    return new CustomerTypeface(label, regular, semibold, bold, italic, semiboldItalic, boldItalic, hasSemiboldTypeface);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CustomerTypeface that = (CustomerTypeface) o;
    return hasSemiboldTypeface == that.hasSemiboldTypeface && Objects.equals(label, that.label) &&
        Objects.equals(regular, that.regular) && Objects.equals(semibold, that.semibold) &&
        Objects.equals(bold, that.bold) && Objects.equals(italic, that.italic) &&
        Objects.equals(semiboldItalic, that.semiboldItalic) && Objects.equals(boldItalic, that.boldItalic);
  }

  @Override
  public int hashCode() {
    return Objects.hash(label, regular, semibold, bold, italic, semiboldItalic, boldItalic, hasSemiboldTypeface);
  }

  /**
   * 自定义字体Builder
   *
   * regular 为空，为必须输入项
   * bold 为空，则系统根据regular推演
   * semibold 为空，则系统根据regular及bold推演
   * italic 为空，则系统根据regular推演
   * boldItalic 为空，则系统根据bold推演
   * semiboldItalic 为空，则系统根据regular及boldItalic推演
   */
  public static class Builder {
    private String label;
    private Typeface regular;
    private Typeface semibold;
    private Typeface bold;
    private Typeface italic;
    private Typeface semiboldItalic;
    private Typeface boldItalic;
    private boolean hasSemiboldTypeface;

    public Builder(String label) {
      this.label = label;
    }

    /**
     * Faces are derived in dependency order: bold first, because semibold and bold italic are
     * built from it, and bold italic before semibold italic, which uses it. For example, with only
     * regular set, bold is regular with BOLD style, bold italic is that bold with ITALIC style,
     * and semibold italic comes from regular plus bold italic. A missing regular face throws
     * IllegalArgumentException.
     */
    public final CustomerTypeface build() {
      if (regular == null) {
        throw new IllegalArgumentException("regular is null");
      }

      Typeface boldTypeface = bold != null ? bold : TypefaceReader.createTypeface(regular, Typeface.BOLD);
      Typeface semiboldTypeface = semibold != null ? semibold : TypefaceReader.createSemiboldTypeface(regular, false, boldTypeface);
      Typeface italicTypeface = italic != null ? italic : TypefaceReader.createTypeface(regular, Typeface.ITALIC);
      Typeface boldItalicTypeface = boldItalic != null ? boldItalic : TypefaceReader.createTypeface(boldTypeface, Typeface.ITALIC);
      Typeface semiboldItalicTypeface = semiboldItalic != null ? semiboldItalic : TypefaceReader.createSemiboldTypeface(regular, true, boldItalicTypeface);

      return new CustomerTypeface(label, regular, semiboldTypeface, boldTypeface, italicTypeface, semiboldItalicTypeface,
          boldItalicTypeface, hasSemiboldTypeface);
    }

    public Builder setRegular(Typeface regular) {
      this.regular = regular;
      return this;
    }

    public Builder setSemibold(Typeface semibold) {
      this.semibold = semibold;
      return this;
    }

    public Builder setBold(Typeface bold) {
      this.bold = bold;
      return this;
    }

    public Builder setItalic(Typeface italic) {
      this.italic = italic;
      return this;
    }

    public Builder setSemiboldItalic(Typeface semiboldItalic) {
      this.semiboldItalic = semiboldItalic;
      return this;
    }

    public Builder setBoldItalic(Typeface boldItalic) {
      this.boldItalic = boldItalic;
      return this;
    }

    /**
     * Only stores the flag; build does not read it when it derives the semibold faces.
     */
    public Builder setHasSemiboldTypeface(boolean semiboldTypeface) {
      this.hasSemiboldTypeface = semiboldTypeface;
      return this;
    }
  }
}
