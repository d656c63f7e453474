/*
 * Turns a scan result into a ProductParsedResult only for UPC-A, UPC-E, EAN-8 and EAN-13 codes
 * made entirely of digits, and returns null for anything else.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.UPCEReader;

/**
 * Parse barcodes as 1D product barcodes (UPC/EAN).
 *
 */
public final class ProductBarcodeParser extends BarcodeParser {
  @Override
  public ProductParsedResult parse(BarcodeResult result) {
    BarcodeFormat format = result.getBarcodeFormat();
    if (!(format == BarcodeFormat.UPC_A || format == BarcodeFormat.UPC_E ||
        format == BarcodeFormat.EAN_8 || format == BarcodeFormat.EAN_13)) {
      // Only normalize these return values
      return null;
    }
    String rawText = extractText(result);
    if (!isStringOfDigits(rawText, rawText.length())) {
      return null;
    }
    String normalizedProductID;
    // An 8-digit UPC-E code is expanded to its UPC-A form for the normalized ID while the raw text
    // is kept as scanned. Other formats use the raw text for both.
    if (format == BarcodeFormat.UPC_E && rawText.length() == 8) {
      normalizedProductID = UPCEReader.convertUPCEtoUPCA(rawText);
    } else {
      normalizedProductID = rawText;
    }
    return new ProductParsedResult(rawText, normalizedProductID);
  }
}
