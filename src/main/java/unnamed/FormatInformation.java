/*
 * Unpacks a QR format-information integer into an error-correction level and a data mask, and
 * counts how many bits two such integers differ by. Value equality and hashing use only the level
 * and the mask.
 */
package unnamed;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Encapsulates a QR Code's format information, including the data mask used and
 * error correction level.
 */
public final class FormatInformation {

  /**
   * Number of set bits in each 4-bit value from 0 to 15, indexed by that value; for example, index
   * 11 (binary 1011) holds 3.
   */
  public static final int[] BITS_SET_IN_HALF_BYTE = new int[]{0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};

  public final ErrorCorrectionLevel errorCorrectionLevel;
  public final byte dataMask;

  public FormatInformation(int formatInfo) {
    // Bits 3–4 select the level and bits 0–2 the mask; for example, 29 (binary 11101) gives level
    // bits 3 and mask 5, and higher bits are ignored.
    this.errorCorrectionLevel = ErrorCorrectionLevel.forBits(formatInfo >> 3 & 3);
    this.dataMask = (byte)(formatInfo & 7);
  }

  public static int countBitDifference(int first, int second) {
    int diff = first ^ second;
    int[] bitsSet = BITS_SET_IN_HALF_BYTE;
    // XOR leaves a 1 wherever the inputs differ, and summing table lookups over all eight nibbles
    // gives the Hamming distance; for example, 1011 vs 0001 gives diff 1010, which counts as 2.
    return ((((bitsSet[diff & 15] + bitsSet[diff >>> 4 & 15]) + bitsSet[diff >>> 8 & 15]) + bitsSet[diff >>> 12 & 15]) + bitsSet[diff >>> 16 & 15]) + bitsSet[diff >>> 20 & 15] + bitsSet[diff >>> 24 & 15] + bitsSet[diff >>> 28 & 15];
  }

  public byte getDataMask() {
    return this.dataMask;
  }

  public ErrorCorrectionLevel getErrorCorrectionLevel() {
    return this.errorCorrectionLevel;
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof FormatInformation)) {
      return false;
    }
    FormatInformation formatInformation = (FormatInformation) object;
    return this.errorCorrectionLevel == formatInformation.errorCorrectionLevel && this.dataMask == formatInformation.dataMask;
  }

  @Override
  public int hashCode() {
    // The mask fits in three bits, so shifting the ordinal past them keeps every distinct
    // level-and-mask pair distinct.
    return this.errorCorrectionLevel.ordinal() << 3 | this.dataMask;
  }
}
