/*
 * Holds the state of one Data Matrix encoding pass: the message narrowed to chars 0–255, a read
 * position, the codewords written so far and the ZXing SymbolInfo chosen for them. Encoders read
 * characters by position up to the visible length, append codewords, signal a mode switch through
 * newEncodingMode, and call updateSymbolInfo so the symbol grows as codewords accumulate.
 */
package unnamed;

import com.google.zxing.Dimension;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.nio.charset.StandardCharsets;

public final class DataMatrixEncoderContext {

  public final String message;
  public SymbolShapeHint shapeHint;
  public Dimension minSize;
  public Dimension maxSize;

  public final StringBuilder codewords;
  /**
   * The value -1 means no pending mode switch; the constructor and clearNewEncodingMode both set
   * it.
   */
  public int newEncodingMode;
  public int position;
  /**
   * This many trailing characters are excluded from the visible length. For example, with a
   * message of length 10, skipAtEnd 2 and position 3, getRemainingCharacters returns 5.
   */
  public int skipAtEnd;
  public SymbolInfo symbolInfo;

  public DataMatrixEncoderContext(String msg) {
    // From this point on Strings are not Unicode anymore!
    byte[] msgBinary = msg.getBytes(StandardCharsets.ISO_8859_1);
    StringBuilder sb = new StringBuilder(msgBinary.length);
    for (int i = 0, c = msgBinary.length; i < c; i++) {
      // Masking with 0xff keeps bytes 0x80–0xFF as chars 128–255 instead of letting the sign
      // extend.
      char ch = (char) (msgBinary[i] & 0xff);
      // The ISO-8859-1 encoder writes '?' for a character it cannot map, so a '?' byte whose
      // source char is not '?' marks an out-of-range character. 'é' becomes 0xE9, while '€' throws
      // here.
      if (ch == '?' && msg.charAt(i) != '?') {
        throw new IllegalArgumentException("Message contains characters outside ISO-8859-1 encoding.");
      }
      sb.append(ch);
    }
    //Not Unicode here!
    this.message = sb.toString();
    this.shapeHint = SymbolShapeHint.FORCE_NONE;
    this.codewords = new StringBuilder(msg.length());
    this.newEncodingMode = -1;
  }

  public int getCodewordCount() {
    return this.codewords.length();
  }

  public StringBuilder getCodewords() {
    return codewords;
  }

  public char getCurrentChar() {
    return this.message.charAt(this.position);
  }

  public char peekCurrentChar() {
    return message.charAt(position);
  }

  /**
   * Returns the message. Note that the message is not Unicode
   * (all chars are in the range 0-FF).
   */
  public String getMessage() {
    return this.message;
  }

  public int getNewEncodingMode() {
    return newEncodingMode;
  }

  public int getRemainingCharacters() {
    return this.getVisibleLength() - this.position;
  }

  public SymbolInfo getSymbolInfo() {
    return symbolInfo;
  }

  /** @return current length of the message to encode, after taking into account any trailing data to ignore */
  public final int getVisibleLength() {
    return this.message.length() - skipAtEnd;
  }

  public boolean hasMoreCharacters() {
    return this.position < getVisibleLength();
  }

  public void clearNewEncodingMode() {
    newEncodingMode = -1;
  }

  public void resetSymbolInfo() {
    symbolInfo = null;
  }

  public void setSizeConstraints(Dimension minSize, Dimension maxSize) {
    this.minSize = minSize;
    this.maxSize = maxSize;
  }

  public void setSkipAtEnd(int count) {
    this.skipAtEnd = count;
  }

  /**
   * @param shapeHint requested symbol dimensions
   */
  public void setShapeHint(SymbolShapeHint shapeHint) {
    this.shapeHint = shapeHint;
  }

  public void setNewEncodingMode(int newEncodingMode) {
    this.newEncodingMode = newEncodingMode;
  }

  public void updateSymbolInfo() {
    updateSymbolInfoFor(getCodewordCount());
  }

  public void updateSymbolInfoFor(int len) {
    // A lookup happens only when no symbol is chosen yet or the count exceeds its data capacity,
    // so the symbol never shrinks here; resetSymbolInfo forces a fresh lookup. With a capacity of
    // 8, a count of 9 triggers a lookup and a count of 5 keeps the symbol. Passing true makes
    // lookup fail rather than return null when nothing fits.
    if (this.symbolInfo == null || len > this.symbolInfo.getDataCapacity()) {
      this.symbolInfo = SymbolInfo.lookup(len, this.shapeHint, this.minSize, this.maxSize, true);
    }
  }

  public void writeChar(char c) {
    codewords.append(c);
  }

  public void writeString(String s) {
    codewords.append(s);
  }

}
