package unnamed;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

/**
 * <p>
 * The main class which implements MaxiCode decoding -- as opposed to locating and extracting the
 * MaxiCode from an image.
 * </p>
 */
public final class MaxiCodeDecoder {

    /**
     * Values for the mode argument of correctInterleaved. Counting from startIndex, EVEN takes
     * positions 0, 2, 4… and ODD takes 1, 3, 5….
     */
    public static final int ALL = 0;
    public static final int EVEN = 1;
    public static final int ODD = 2;

    public final ReedSolomonDecoder reedSolomonDecoder;

    public MaxiCodeDecoder() {
        reedSolomonDecoder = new ReedSolomonDecoder(GaloisFields.MAXICODE_FIELD_64);
    }

    /**
     * <p>
     * Decodes a MaxiCode represented as a {@link BitMatrix}. A 1 or "true" is taken
     * to mean a black module.</p>
     *
     * @param bits booleans representing white/black MaxiCode modules
     * @return text and bytes encoded within the MaxiCode
     * @throws FormatException  if the MaxiCode cannot be decoded
     * @throws ChecksumException if error correction fails
     */
    public EncodedPayload decode(BitMatrix bits) throws ChecksumException, FormatException {
        return decode(bits, null);
    }

    /**
     * <p>
     * Decodes a MaxiCode represented as a {@link BitMatrix}. A 1 or "true" is taken
     * to mean a black module.</p>
     *
     * @param bits   booleans representing white/black MaxiCode modules
     * @param hints decoding hints that should be used to influence decoding
     * @return text and bytes encoded within the MaxiCode
     * @throws FormatException    if the MaxiCode cannot be decoded
     * @throws ChecksumException if error correction fails
     */
    public EncodedPayload decode(BitMatrix bits, Map<DecodeHintType,?> hints) throws FormatException, ChecksumException {
        byte[] codewords;
        BitMatrixExtractor bitMatrixExtractor = new BitMatrixExtractor(bits);
        codewords = bitMatrixExtractor.readCodewords();

        int numErrorsCorrected = 0;
        int errorCorrectionStartIndex = 0;

        // Codewords 0-19 (10 data, 10 ecc) are corrected first, because codeword 0 holds the mode
        // that decides how the rest is read.
        numErrorsCorrected += correctInterleaved(codewords, errorCorrectionStartIndex, 10, 10, ALL);

        // The mode is the low four bits. Only modes 2 to 5 are accepted; any other value throws
        // FormatException.
        int mode = codewords[0] & 0x0F;
        byte[] datawords;

        switch (mode) {
            case 2:
            case 3:
            case 4:
                // The secondary message starts at codeword 20 and is corrected as two interleaved
                // halves. 84 data plus 40 ecc gives 42 data and 20 ecc per half.
                numErrorsCorrected += correctInterleaved(codewords, 20, 84, 40, EVEN);
                numErrorsCorrected += correctInterleaved(codewords, 20, 84, 40, ODD);
                datawords = new byte[94];
                break;
            case 5:
                // Mode 5 has 68 data plus 56 ecc, which is 34 data and 28 ecc per half.
                numErrorsCorrected += correctInterleaved(codewords, 20, 68, 56, EVEN);
                numErrorsCorrected += correctInterleaved(codewords, 20, 68, 56, ODD);
                datawords = new byte[78];
                break;
            default:
                throw FormatException.getFormatInstance();
        }

        // Skips the 10 primary ecc codewords. Modes 2-4 give 10 + 84 = 94 bytes; mode 5 gives 10 +
        // 68 = 78.
        System.arraycopy(codewords, 0, datawords, 0, 10);
        System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);
        EncodedPayload result = DecodedBitStreamParser2.decode(datawords, mode);
        // The total corrected error count over all blocks is what is stored here.
        result.setStartIndex(numErrorsCorrected);
        return result;
    }

    /**
     * Corrects one block in place. Only data positions are written back; ecc codewords stay as
     * read. A Reed-Solomon failure is rethrown as ChecksumException.
     */
    public final int correctInterleaved(byte[] data, int startIndex, int dataCodewords, int ecCodewords, int mode) throws ChecksumException {
        int codewords = dataCodewords + ecCodewords;
        int divisor = mode == ALL ? 1 : 2;
        // EVEN and ODD each take half the codewords, e.g. 124 / 2 = 62.
        int[] codewordBytes = new int[codewords / divisor];

        for (int i = 0; i < codewords; i++) {
            if (mode == ALL || i % 2 == mode - 1) {
                codewordBytes[i / divisor] = data[i + startIndex] & 0xFF;
            }
        }

        int numErrorsCorrected;
        try {
            numErrorsCorrected = reedSolomonDecoder.b(codewordBytes, ecCodewords / divisor);
        } catch (ReedSolomonException ignored) {
            throw ChecksumException.getChecksumInstance();
        }

        for (int i = 0; i < dataCodewords; i++) {
            if (mode == ALL || i % 2 == mode - 1) {
                data[i + startIndex] = (byte) codewordBytes[i / divisor];
            }
        }

        return numErrorsCorrected;
    }

}
