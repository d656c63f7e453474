/*
 * Encodes text as a PDF417 barcode into a BitMatrix. encode checks the format, reads optional
 * hints into the encoder and local settings, and passes them to encodeMatrix. encodeMatrix builds
 * the symbol, rotates it when the requested shape disagrees with it, picks the largest whole scale
 * that fits, and hands the grid to toBitMatrix to add margins. Without hints, error correction
 * level 2, a margin of 30 and no automatic ECI are used.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

public final class Pdf417Writer implements Writer {

  public static final int DEFAULT_ERROR_CORRECTION = 2;
  public static final int DEFAULT_MARGIN = 30;

  public Pdf417Writer() {
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                          Map<EncodeHintType, ?> hints) throws WriterException {
    
    if (format != BarcodeFormat.PDF_417) {
      throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
    }
    
    PDF417 encoder = new PDF417();
    int margin = DEFAULT_MARGIN;
    int errorCorrectionLevel = DEFAULT_ERROR_CORRECTION;
    boolean autoECI = false;

    // Hint values are read through toString and parsed, so both typed values and strings such as
    // "true" or "4" work. A non-numeric margin or error correction, or an unknown compaction name,
    // throws.
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
        encoder.setCompact(Boolean.parseBoolean(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
      }
      if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
        encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
      }
      if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
        // This hint must hold a Dimensions object, or the cast fails.
        Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
        encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
      }
      if (hints.containsKey(EncodeHintType.MARGIN)) {
        margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
      }
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        Charset charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
        encoder.setEncoding(charset);
      }
      if (hints.containsKey(EncodeHintType.PDF417_AUTO_ECI)) {
        autoECI = Boolean.parseBoolean(hints.get(EncodeHintType.PDF417_AUTO_ECI).toString());
      }
    }
    
    return encodeMatrix(encoder, contents, errorCorrectionLevel, width, height, margin, autoECI);
  }

  public static BitMatrix encodeMatrix(PDF417 encoder, String contents, int errorCorrectionLevel, int width, int height,
      int margin, boolean autoECI) throws WriterException {
    encoder.generateBarcodeLogic(contents, errorCorrectionLevel, autoECI);
    // Modules are one unit wide and four tall at scale 1; the same 1:4 ratio is kept when scaling
    // below.
    byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
    boolean rotated = false;
    // Rotate when the requested orientation differs from the symbol's orientation
    if ((height > width) != (originalScale[0].length < originalScale.length)) { 
      originalScale = rotate(originalScale); 
      rotated = true;
    }

    // Example: a 100-row, 120-column grid for width 400 and height 300 needs no rotation. scaleX
    // and scaleY are both 3, so the symbol is rebuilt at 3 by 12, giving 360 by 300.
    int scaleX = width / originalScale[0].length;
    int scaleY = height / originalScale.length;
    int scale = Math.min(scaleX, scaleY);

    // At scale 1 or less, including 0 when the request is too small, the 1:4 grid is used as is
    // even if it exceeds the requested size; only the margin is added.
    if (scale > 1) {
      byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale * 4);
      if (rotated) scaledMatrix = rotate(scaledMatrix);
      return toBitMatrix(scaledMatrix, margin);
    }
    return toBitMatrix(originalScale, margin);
  }
  
  /**
   * Turns row i into column length-1-i and swaps dimensions: a 2-by-3 array becomes 3-by-2, and
   * array[0][0] lands at temp[0][1].
   */
  public static byte[][] rotate(byte[][] array) {
    byte[][] temp = new byte[array[0].length][array.length];
    for (int i = 0; i < array.length; i++) {
      int newY = array.length - i - 1;
      for (int x = 0; x < array[0].length; x++) {
        temp[x][newY] = array[i][x];
      }
    }
    return temp;
  }
  
  /**
   * Adds the margin on all four sides and writes input rows bottom-up, setting only cells equal to
   * 1. Example: 10 rows with margin 30 give height 70, input row 0 goes to y 39 and row 9 to y 30.
   */
  public static BitMatrix toBitMatrix(byte[][] input, int margin) {
    int scaledWidth = input[0].length + 2 * margin;
    int scaledHeight = input.length + 2 * margin;
    BitMatrix output = new BitMatrix(scaledWidth, scaledHeight);
    output.clear();
    int yOutput = output.getHeight() - margin - 1;
    for(int y = 0; y < input.length; y++) {
      byte[] inputY = input[y];
      for(int x = 0; x < input[0].length; x++) {
        if (inputY[x] == 1) {
          output.set(x + margin, yOutput);
        }
      }
      yOutput--;
    }
    return output;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
    return encode(contents, format, width, height, null);
  }
}
