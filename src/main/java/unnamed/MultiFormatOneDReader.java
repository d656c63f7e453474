/*
 * Builds, once per instance, an ordered array of concrete one-dimensional readers from the decode
 * hints, then hands each row to them in that order. The constructor is the only place the array is
 * chosen; decodeRow and reset just walk it.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A reader that tries each configured one-dimensional barcode reader in turn and returns
 * the first successful result. Without format hints, all supported formats are tried.
 */
public final class MultiFormatOneDReader extends OneDReader {
  
  public static final OneDReader[] EMPTY_READER_ARRAY = new OneDReader[0];
  
  public final OneDReader[] readers;
  
  public MultiFormatOneDReader(Map<DecodeHintType,?> hints) {
    @SuppressWarnings("unchecked")
    Collection<BarcodeFormat> possibleFormats = 
        hints == null ? null : (Collection<BarcodeFormat>) hints.get(DecodeHintType.POSSIBLE_FORMATS);
    // Only the presence of this hint matters: any non-null value, even false, turns on check-digit
    // handling. It reaches only the reader built from an explicit CODE_39 format.
    boolean useCode39CheckDigit = hints != null && 
                                  hints.get(DecodeHintType.ASSUME_CODE_39_CHECK_DIGIT) != null;
    Collection<OneDReader> readers = new ArrayList<OneDReader>();
    if (possibleFormats != null) {
      // Any one of the four UPC/EAN formats adds a single combined reader, so listing all four
      // still yields one entry.
      if (possibleFormats.contains(BarcodeFormat.EAN_13) ||
          possibleFormats.contains(BarcodeFormat.UPC_A) ||
          possibleFormats.contains(BarcodeFormat.EAN_8) ||
          possibleFormats.contains(BarcodeFormat.UPC_E)) {
        readers.add(new MultiFormatUpcEanReader(hints));
      }
      if (possibleFormats.contains(BarcodeFormat.CODE_39)) {
        readers.add(new Code39Reader(useCode39CheckDigit));
      }
      if (possibleFormats.contains(BarcodeFormat.CODE_93)) {
        readers.add(new Code93Reader());
      }
      if (possibleFormats.contains(BarcodeFormat.CODE_128)) {
        readers.add(new Code128Reader());
      }      
      if (possibleFormats.contains(BarcodeFormat.ITF)) {
        readers.add(new ITFReader());
      }      
      if (possibleFormats.contains(BarcodeFormat.CODABAR)) {
        readers.add(new CodaBarReader());
      }
      if (possibleFormats.contains(BarcodeFormat.RSS_14)) {
        readers.add(new RSS14Reader());
      }
      if (possibleFormats.contains(BarcodeFormat.RSS_EXPANDED)) {
        readers.add(new RSSExpandedReader());
      }
    }
    // Falls back to every reader when hints are null, lack POSSIBLE_FORMATS, or list only formats
    // none of the branches above handles, e.g. just a two-dimensional format.
    if (readers.isEmpty()) {
      readers.add(new MultiFormatUpcEanReader(hints));
      readers.add(new Code39Reader());
      readers.add(new CodaBarReader());
      readers.add(new Code93Reader());
      readers.add(new Code128Reader());
      readers.add(new ITFReader());
      readers.add(new RSS14Reader());
      readers.add(new RSSExpandedReader());
    }
    this.readers = readers.toArray(EMPTY_READER_ARRAY);
  }

  @Override
  public BarcodeResult decodeRow(int rowNumber, 
                               BitRow row, 
                               Map<DecodeHintType,?> hints) throws NotFoundException {
    // The first reader to succeed wins, so array order is the priority. A ReaderException from one
    // reader moves on to the next, and a NotFoundException is thrown only after all have failed.
    for (OneDReader reader : readers) {
      try {
        return reader.decodeRow(rowNumber, row, hints);
      } catch (ReaderException re) {
        // continue
      }
    }
    
    throw NotFoundException.getNotFoundInstance();
  }

  @Override
  public void reset() {
    for (OneDReader reader : readers) {
      reader.reset();
    }
  }

}
