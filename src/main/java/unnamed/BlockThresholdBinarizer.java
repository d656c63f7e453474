/*
 * Turns a luminance image into a black/white matrix by local thresholding. calculateBlackPoints
 * gives each 8x8 block a black point. thresholdBlocks then compares every pixel with the mean
 * black point of the 5x5 blocks around its block. getBlackMatrix runs both once and caches the
 * result. Images under 40 pixels on a side go to the parent class, since the window needs five
 * blocks per axis.
 */
package unnamed;

import com.google.zxing.NotFoundException;

/**
 * 基于分块阈值的二值化器.
 */
public final class BlockThresholdBinarizer extends GlobalHistogramBinarizer {

    /**
     * 二值化分块矩阵边长，这个值越小，边缘就越清晰，但也容易失真
     */
    public static final int BLOCK_SIZE = 8;

    /**
     * 利用这个值和 BLOCK_SIZE 进行与操作来判断是少于 BLOCK_SIZE 个像素
     */
    public static final int BLOCK_SIZE_MASK = BLOCK_SIZE - 1;

    /**
     * 限制 5x5 采样窗口中心分块下标时使用的边界
     */
    public static final int SAMPLE_BLOCKS = 3;

    /**
     * 计算每个分块的最小值和最大值之前的最小差值，若小于这个值，则认为是浅灰色或深灰色
     */
    public static final int MIN_DYNAMIC_RANGE = 24;

    /**
     * 低于这个值的就不用处理了，直接交给父类处理
     */
    public static final int MINIMUM_DIMENSION = 40;

    /**
     * Null until the first getBlackMatrix call; later calls return this same object.
     */
    public BitMatrix blackMatrix;

    public BlockThresholdBinarizer(LuminanceSource source) {
        super(source);
    }

    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
        if (blackMatrix != null) {
            return blackMatrix;
        }
        LuminanceSource source = getLuminanceSource();
        int width = source.e();
        int height = source.b();
        if (width >= MINIMUM_DIMENSION && height >= MINIMUM_DIMENSION) {
            byte localLuminances[] = source.getMatrix();
            // Block counts round up: width 45 gives 45 >> 3 = 5, plus one for the 5 leftover
            // pixels, so 6 columns.
            int subWidth = width >> 3;
            if ((width & 7) != 0) {
                subWidth++;
            }
            int subHeight = height >> 3;
            if ((height & 7) != 0) {
                subHeight++;
            }
            int blackPoints[][] = calculateBlackPoints(localLuminances, subWidth, subHeight, width, height);
            BitMatrix blackMatrix = new BitMatrix(width, height);
            thresholdBlocks(localLuminances, subWidth, subHeight, width, height, blackPoints, blackMatrix);
            this.blackMatrix =  blackMatrix;
        } else {
            this.blackMatrix = super.getBlackMatrix();
        }
        return this.blackMatrix;
    }

    public static void thresholdBlocks(byte luminances[], int subWidth, int subHeight, int width, int height,
                                        int blackPoints[][], BitMatrix matrix) {
        // Offsets are capped at size minus 8, so a partial last block reuses the final 8 pixels;
        // with width 45 the sixth block starts at 37, not 40.
        int maxXOffset = width - BLOCK_SIZE;
        int maxYOffset = height - BLOCK_SIZE;
        for(int y = 0; y < subHeight; y++){
            int yoffset = y << 3;
            if (yoffset > maxYOffset) {
                yoffset = maxYOffset;
            }
            // 限制 5x5 采样窗口不越界
            int yy = clampBlockIndex(y, subHeight - SAMPLE_BLOCKS);
            for(int x = 0; x < subWidth; x++) {
                int xoffset = x << 3;
                if (xoffset > maxXOffset) {
                    xoffset = maxXOffset;
                }
                int xx = clampBlockIndex(x, subWidth - SAMPLE_BLOCKS);
                // 根据 5x5 的采样块的阈值进行采样，当采样块的阈值与其中一个块的阈值差距过大时，会导致判断错误
                int sum = 0;
                for(int i = -2; i <= 2; i++){
                    int blackRow[] = blackPoints[yy + i];
                    sum += blackRow[xx - 2] + blackRow[xx - 1] + blackRow[xx] + blackRow[xx + 1] + blackRow[xx + 2];
                }
                int average = sum / 25;
                setBlockBits(luminances, xoffset, yoffset, average, width, matrix);
            }
        }
    }

    /**
     * Indexes below 2 become 2 and larger ones are capped at limit. The result is in range only
     * when limit is at least 2, which the 40-pixel check in getBlackMatrix ensures.
     */
    public static int clampBlockIndex(int index, int limit){
        if (index < SAMPLE_BLOCKS - 1){
            return SAMPLE_BLOCKS - 1;
        }else{
            return Math.min(index, limit);
        }
    }

    /**
     * Walks the 8x8 block in the row-major luminance array and passes each pixel whose unsigned
     * value is at or below average to s, with its image coordinates.
     */
    public static void setBlockBits(byte luminances[], int xoffset, int yoffset,
                                     int average, int width, BitMatrix blackPoints){
        int offset = yoffset * width + xoffset;
        for(int y = 0; y < BLOCK_SIZE; y++){
            for(int x = 0; x < BLOCK_SIZE; x++){
                if((luminances[offset + x] & 0xff) <= average){
                    blackPoints.s(xoffset + x, yoffset + y);
                }
            }
            offset += width;
        }
    }

    /**
     * A block's black point is its pixel mean (sum >> 6 over 64 pixels). For a flat block with a
     * range of 24 or less it is half the minimum instead, raised to the weighted neighbour mean
     * when min is below that mean.
     */
    public static int[][] calculateBlackPoints(byte luminances[], int subWidth, int subHeight, int width, int height){
        int blackPoints[][] = new int[subHeight][subWidth];
        int maxXOffset = width - BLOCK_SIZE;
        int maxYOffset = height - BLOCK_SIZE;
        for(int y = 0; y < subHeight; y++){
            int yoffset = y << 3;
            if (yoffset > maxYOffset) {
                yoffset = maxYOffset;
            }
            for(int x = 0; x < subWidth; x++){
                int xoffset = x << 3;
                if (xoffset > maxXOffset) {
                    xoffset = maxXOffset;
                }

                int sum = 0;
                int min = 0xff;
                int max = 0;
                for(int yy = 0, offset = yoffset * width + xoffset; yy < BLOCK_SIZE; yy++, offset += width){
                    for(int xx = 0; xx < BLOCK_SIZE; xx++){
                        int pixel = luminances[offset + xx] & 0xff;
                        sum += pixel;
                        // still looking for good contrast
                        if (pixel < min) {
                            min = pixel;
                        }
                        if (pixel > max) {
                            max = pixel;
                        }
                    }
                    // 判断 min 和 max 之前的差值是否过大，从而能够排除假设这些点全为黑色或白色可能性
                    // short-circuit min/max test once dynamic range is met
                    if (max - min > MIN_DYNAMIC_RANGE) {
                        // finish the rest of the rows quickly
                        for (yy++, offset += width; yy < BLOCK_SIZE; yy++, offset += width) {
                            for (int xx = 0; xx < BLOCK_SIZE; xx++) {
                                sum += luminances[offset + xx] & 0xFF;
                            }
                        }
                    }
                }
                int average = sum >> 6;
                if(max - min <= MIN_DYNAMIC_RANGE){
                    average = min >> 1;
                    if(y > 0 && x > 0){
                        // The left block counts twice: top 120, left 100, top-left 110 give (120 +
                        // 200 + 110) >> 2 = 107, so a flat block with min 90 takes 107 and one
                        // with min 200 keeps 100.
                        int averageNeighborBlackPoint = (blackPoints[y - 1][x] +
                                (2 * blackPoints[y][x - 1]) + blackPoints[y - 1][x - 1]) >> 2;
                        if (min < averageNeighborBlackPoint){
                            average = averageNeighborBlackPoint;
                        }
                    }
                }
                blackPoints[y][x] = average;
            }
        }
        return blackPoints;
    }

    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        // Each new source gets its own instance and its own cache.
        return new BlockThresholdBinarizer(source);
    }
}
