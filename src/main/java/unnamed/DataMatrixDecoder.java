/*
 * Decodes a Data Matrix symbol from a BitMatrix or a boolean grid. It reads the version and
 * codeword blocks and runs Reed-Solomon correction on each block over
 * GaloisFields.DATA_MATRIX_FIELD. It then interleaves the corrected data bytes and parses them
 * into an EncodedPayload.
 */
package unnamed;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;
import com.google.zxing.datamatrix.decoder.DecodedBitStreamParser;

public final class DataMatrixDecoder {

    public final ReedSolomonDecoder rsDecoder;

    public DataMatrixDecoder() {
        rsDecoder = new ReedSolomonDecoder(GaloisFields.DATA_MATRIX_FIELD);
    }

    /**
     * Masks each byte with 0xFF so the decoder sees 0 to 255, so byte -1 becomes 255. The
     * error-correction count is total minus data codewords, for example 13 - 5 = 8. Only the first
     * numDataCodewords entries are written back, and a ReedSolomonException is rethrown as
     * ChecksumException.
     */
    public final int correctBlock(byte[] codewordBytes, int numDataCodewords) throws ChecksumException {
        int numCodewords = codewordBytes.length;
        int[] codewordInts = new int[numCodewords];
        for (int i = 0; i < numCodewords; i++) {
            codewordInts[i] = codewordBytes[i] & 0xFF;
        }
        try {
            int errorsCorrected = rsDecoder.decode(codewordInts, codewordBytes.length - numDataCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                codewordBytes[i] = (byte) codewordInts[i];
            }
            return errorsCorrected;
        } catch (ReedSolomonException ignored) {
            throw ChecksumException.getChecksumInstance();
        }
    }

    public EncodedPayload decode(BitMatrix bits) throws FormatException, ChecksumException {
        BitMatrixParser parser = new BitMatrixParser(bits);

        Version version = parser.readVersion();
        DataBlock2[] dataBlocks = DataBlock2.getDataBlocks(parser.readCodewords(), version);

        int totalBytes = 0;
        for (DataBlock2 dataBlock : dataBlocks) {
            totalBytes += dataBlock.getNumDataCodewords();
        }
        byte[] resultBytes = new byte[totalBytes];

        int errorsCorrected = 0;
        int dataBlocksCount = dataBlocks.length;

        for (int j = 0; j < dataBlocksCount; j++) {
            DataBlock2 dataBlock = dataBlocks[j];
            byte[] codewordBytes = dataBlock.getCodewords();
            int numDataCodewords = dataBlock.getNumDataCodewords();
            errorsCorrected += correctBlock(codewordBytes, numDataCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                // Interleaves the blocks: data codeword i of block j lands at i*count+j, so with 2
                // blocks, block 0 fills 0, 2, 4 and block 1 fills 1, 3, 5.
                resultBytes[i * dataBlocksCount + j] = codewordBytes[i];
            }
        }

        EncodedPayload result = DecodedBitStreamParser.decode(resultBytes);
        // The correction counts summed over all blocks are stored through setStartIndex.
        result.setStartIndex(errorsCorrected);
        return result;
    }

    public EncodedPayload decode(boolean[][] image) throws FormatException, ChecksumException {
        return decode(BitMatrix.parse(image));
    }

}
