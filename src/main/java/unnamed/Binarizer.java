package unnamed;

import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

/**
 * This class hierarchy provides a set of methods to convert luminance data to 1 bit data.
 * 该类提供了一系列的将亮度图转为二进制图的方法
 */
public abstract class Binarizer {

  /**
   * The source is fixed at construction; working on another source needs a new instance from
   * createBinarizer.
   */
  public final LuminanceSource source;

  public Binarizer(LuminanceSource source) {
    this.source = source;
  }

  public final LuminanceSource getLuminanceSource() {
    return source;
  }

  /**
   * Converts one row of luminance data to 1 bit data.
   *  通过某一行的数据，生成bitRow
   *
   * @param y The row to fetch
   * @param row An optional preallocated row
   * @return The bits for this row
   * @throws NotFoundException if row can't be binarized
   */
  public abstract BitArray getBlackRow(int y, BitArray row) throws NotFoundException;

  /**
   * 整张图片的Binarizer.
   * Converts a 2D luminance source to a single bit BitMatrix.
   *
   * @return 根据图片的亮度生成的BitMatrix
   *
   * @throws NotFoundException if subclass can't binarize a 2D image.
   */
  public abstract BitMatrix getBlackMatrix() throws NotFoundException;

  /**
   * Creates a new object with the same type as this Binarizer implementation.
   *
   * @param source the LuminanceSource this Binarizer will operate on
   * @return a new Binarizer for the passed in source.
   */
  public abstract Binarizer createBinarizer(LuminanceSource source);

  /**
   * Width and height come straight from the source; this class keeps no size of its own.
   */
  public final int getWidth() {
    return source.getWidth();
  }

  public final int getHeight() {
    return source.getHeight();
  }
}
