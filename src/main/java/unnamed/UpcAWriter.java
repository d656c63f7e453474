/*
 * Encodes UPC-A barcodes by turning them into EAN-13 and delegating to one EAN13Writer; the
 * four-argument encode just passes null hints.
 */
package unnamed;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.util.Map;

public final class UpcAWriter implements Writer {
    
  public final EAN13Writer ean13Writer;
  
  public UpcAWriter() {
    ean13Writer = new EAN13Writer();
  }
  
  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null); 
  }
  
  @Override
  public BitMatrix encode(String contents, 
                          BarcodeFormat format, 
                          int width, 
                          int height, 
                          Map<EncodeHintType,?> hints) {
    if (format != BarcodeFormat.UPC_A) {
      throw new IllegalArgumentException("Can only encode UPC-A, but got " + format);
    }
    // Prefixing '0' gives the EAN-13 form, e.g. 036000291452 becomes 0036000291452. Length and
    // digit checks are left to EAN13Writer.
    return ean13Writer.encode('0' + contents, BarcodeFormat.EAN_13, width, height, hints);
  }

}
