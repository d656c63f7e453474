/*
 * Decodes as many QR codes as it can in one image. It takes the FinderPattern array that
 * MultiFinderPatternFinder.u returns for the hints, tries decodeFinder on each entry, and returns
 * every success.
 */
package unnamed;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.multi.qrcode.detector.MultiFinderPatternFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MultiQrCodeReader extends MultiReaderBase {

    /**
     * Shared zero-length array, returned when nothing decodes and used as the type template for
     * toArray.
     */
    public static final MultiResult[] EMPTY_RESULTS = new MultiResult[0];

    public MultiQrCodeReader(BitMatrix image) {
        super(image);
    }

    public MultiResult[] decodeMultiple(Map<DecodeHintType,?> hints) throws NotFoundException {
        BitMatrix image = getImage();
        ResultPointCallback resultPointCallback =
                hints == null ? null : (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
        MultiFinderPatternFinder finder = new MultiFinderPatternFinder(image, resultPointCallback);
        FinderPattern[] finderPatterns = finder.u(hints);
        // An empty pattern array ends the call with NotFoundException, whereas patterns that all
        // fail to decode yield EMPTY_RESULTS instead.
        if (finderPatterns.length == 0) {
            throw NotFoundException.getNotFoundInstance();
        }

        List<MultiResult> outputs =
                new ArrayList<>();


        for (FinderPattern finderPattern : finderPatterns) {

            MultiResult multiResult = null;
            try {
                multiResult = decodeFinder(finderPattern);
                outputs.add(multiResult);

            } catch (ReaderException ignored) {
                // patterns that fail to decode are skipped
            }
        }

        if (outputs.isEmpty()) {
            return EMPTY_RESULTS;
        } else {
            return outputs.toArray(EMPTY_RESULTS);
        }
    }


}
