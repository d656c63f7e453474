/*
 * Reads UPC-A barcodes by running an Ean13Reader and converting what it returns. A UPC-A code is
 * an EAN-13 code whose first digit is 0, so each decode path passes the delegate's result through
 * maybeReturnResult, which strips that digit or rejects the code.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import java.util.Map;

public final class UpcAReader extends BarcodeReader {

    public final BarcodeReader delegate = new Ean13Reader();

    /**
     * For text "0036000291452" it returns "036000291452" with the same result points and metadata,
     * format UPC_A and null as the second constructor argument. Any other first digit throws
     * FormatException.
     */
    public static BarcodeResult maybeReturnResult(BarcodeResult result) throws FormatException {
        String text = result.getText();
        if (text.charAt(0) == '0') {
            BarcodeResult upcaResult =
                    new BarcodeResult(text.substring(1), null, result.getResultPoints(), BarcodeFormat.UPC_A);
            if (result.getResultMetadata() != null) {
                upcaResult.addResultMetadata(result.getResultMetadata());
            }
            return upcaResult;
        } else {
            throw FormatException.getFormatInstance();
        }
    }

    @Override
    public BarcodeResult decodeRow(int rowNumber, BitRow row, Map<DecodeHintType,?> hints)
            throws NotFoundException, FormatException, ChecksumException {
        return maybeReturnResult(delegate.decodeRow(rowNumber, row, hints));
    }

    @Override
    public BarcodeResult decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return maybeReturnResult(delegate.decode(image));
    }

    @Override
    public BarcodeResult decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException, FormatException {
        return maybeReturnResult(delegate.decode(image, hints));
    }

    @Override
    public BarcodeFormat getBarcodeFormat() {
        // Reports UPC_A even though decoding runs through the EAN-13 delegate.
        return BarcodeFormat.UPC_A;
    }

    @Override
    public int decodeMiddle(BitRow row, int[] startRange, StringBuilder resultString) throws NotFoundException {
        // Returns the delegate's value unchanged, without the leading-zero check, since no
        // BarcodeResult exists at this level to convert.
        return delegate.decodeMiddle(row, startRange, resultString);
    }

    @Override
    public BarcodeResult decodeRowWithStart(int rowNumber,
                                               BitRow row,
                                               int[] startGuardRange,
                                               Map<DecodeHintType,?> hints)
            throws NotFoundException, FormatException, ChecksumException {
        return maybeReturnResult(delegate.decodeRowWithStart(rowNumber, row, startGuardRange, hints));
    }

}
