/*
 * Finds and decodes a QR code in a binarized image and packages it as a BarcodeResult. With the
 * PURE_BARCODE hint the image is sampled directly as an unrotated grid; otherwise MultiReaderBase
 * detection yields a sampled matrix and corner points. The matrix goes to the single reused
 * QrCodeDecoder, a PointOrderAdjuster tag may reorder the points, and text, bytes, points and
 * metadata from the payload are copied into the result.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.ResultMetadataType;

import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode QR Codes in an image.
 *
 */
public class QrCodeReader implements Reader {

	/**
	 * Shared empty array used for pure-path results, which report no corner points.
	 */
	public static final Point2F[] NO_POINTS = new Point2F[0];

	public final QrCodeDecoder decoder = new QrCodeDecoder();

	public final QrCodeDecoder getDecoder() {
		return decoder;
	}

	/**
	 * Locates and decodes a QR code in an image.
	 */
	@Override
	public BarcodeResult decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
		return decode(image, null);
	}

	@Override
	public final BarcodeResult decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
			throws NotFoundException, ChecksumException, FormatException {

		EncodedPayload decoderResult;
		Point2F[] points;
		// Only presence of the key matters; its value is ignored, so even a false value selects
		// the pure path.
		if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
			BitMatrix bits = sampleGrid(image.getBlackMatrix());
			decoderResult = decoder.decode(bits, hints);
			points = NO_POINTS;
		} else {
			MultiResult result = new MultiReaderBase(image.getBlackMatrix()).detect(hints);
			decoderResult = decoder.decode(result.getBits(), hints);
			points = result.getPoints();
		}

		// Points are reordered in place only when the decoder attached a PointOrderAdjuster tag.
		if (decoderResult.getTag() instanceof PointOrderAdjuster) {
			((PointOrderAdjuster) decoderResult.getTag()).swapFirstAndThird(points);
		}

		BarcodeResult result = new BarcodeResult(decoderResult.getLabel(), decoderResult.getData(), points,
				BarcodeFormat.QR_CODE);
		List<byte[]> byteSegments = decoderResult.getByteSegments();
		if (byteSegments != null) {
			result.putResultMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
		}
		String ecLevel = decoderResult.getEcLevel();
		if (ecLevel != null) {
			result.putResultMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
		}
		if (decoderResult.hasDimensions()) {
			result.putResultMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE,
					decoderResult.getHeight());
			result.putResultMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY,
					decoderResult.getWidth());
		}
		result.putResultMetadata(ResultMetadataType.ERRORS_CORRECTED, decoderResult.getStartIndex());
		// The identifier is "]Q" followed by the payload's mode, e.g. mode 1 gives "]Q1".
		result.putResultMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]Q" + decoderResult.getMode());

		return result;
	}

	@Override
	public void reset() {
		// do nothing
	}

	/**
	 * Samples the code from a "pure" image -- that is, one which contains only an
	 * unrotated, unskewed image of a code.
	 */
	private static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {

		// The first and last set bits bound the code; an image with no set bit gives null and
		// nothing is found.
		int[] leftTopBlack = image.getTopLeftOnBit();
		int[] rightBottomBlack = image.getBottomRightOnBit();
		if (leftTopBlack == null || rightBottomBlack == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		float moduleSize = computeModuleSize(leftTopBlack, image);
		int top = leftTopBlack[1];
		int bottom = rightBottomBlack[1];
		int left = leftTopBlack[0];
		int right = rightBottomBlack[0];
		if (left >= right || top >= bottom) {
			throw NotFoundException.getNotFoundInstance();
		}
		// When the bounds are not square, the height is trusted: e.g. top 10, bottom 109, left 20
		// gives right 119, and a right past the image edge means no code.
		if (bottom - top != right - left) {
			// Not square: take the width from the height
			right = left + (bottom - top);
			if (right >= image.getWidth()) {
				throw NotFoundException.getNotFoundInstance();
			}
		}

		// Module counts round the inclusive span over the module size, e.g. 100 pixels at size 4
		// gives 25.
		int matrixWidth = Math.round((float) (right - left + 1) / moduleSize);
		int matrixHeight = Math.round((float) (bottom - top + 1) / moduleSize);
		if (matrixWidth <= 0 || matrixHeight <= 0) {
			throw NotFoundException.getNotFoundInstance();
		}
		if (matrixHeight != matrixWidth) {
			throw NotFoundException.getNotFoundInstance();
		}

		// Samples each module near its centre by moving top and left half a module, e.g. 2 pixels
		// for size 4.
		int nudge = (int) (moduleSize / 2.0f);
		top += nudge;
		left += nudge;

		// Now just read off the bits
		int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
		// If the last sample column would fall past right, left is pulled back by the excess, but
		// only when that excess is at most half a module.
		if (nudgedTooFarRight > 0) {
			if (nudgedTooFarRight > nudge) {
				// Off by more than half a module
				throw NotFoundException.getNotFoundInstance();
			}
			left -= nudgedTooFarRight;
		}
		int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
		// Same correction vertically for the last sample row against bottom.
		if (nudgedTooFarDown > 0) {
			if (nudgedTooFarDown > nudge) {
				// Off by more than half a module
				throw NotFoundException.getNotFoundInstance();
			}
			top -= nudgedTooFarDown;
		}

		// Now read the matrix
		BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
		for (int y = 0; y < matrixHeight; y++) {
			int iOffset = top + (int) (y * moduleSize);
			// Each bit is read at the nudged corner plus the index times module size, truncated to
			// whole pixels.
			for (int x = 0; x < matrixWidth; x++) {
				if (image.get(left + (int) (x * moduleSize), iOffset)) {
					bits.set(x, y);
				}
			}
		}
		return bits;
	}

	/**
	 * Walks diagonally from the top-left set bit counting colour changes and stops at the fifth;
	 * the distance is divided by 7, so a 28-pixel walk gives module size 4.
	 */
	public static float computeModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
		int height = image.getHeight();
		int width = image.getWidth();
		int x = leftTopBlack[0];
		int y = leftTopBlack[1];
		boolean inBlack = true;
		int transitions = 0;
		while (x < width && y < height) {
			if (inBlack != image.get(x, y)) {
				if (++transitions == 5) {
					break;
				}
				inBlack = !inBlack;
			}
			x++;
			y++;
		}
		// Hitting the right or bottom edge before the fifth change means no code is found.
		if (x == width || y == height) {
			throw NotFoundException.getNotFoundInstance();
		}
		return (x - leftTopBlack[0]) / 7.0f;
	}

}
