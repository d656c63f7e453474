/*
 * Lays the bits of a sequence of codewords into a width by height grid of modules, using the Data
 * Matrix diagonal placement walk. The constructor allocates the grid with every module unset.
 * placeCodewords drives the walk: it calls one of the four corner shapes at special start
 * positions and placeStandardModule at every other unfilled position. Every shape writes through
 * placeBit, which wraps off-grid coordinates and calls setBit. Callers read the result through
 * getMatrix or isBlack after placeCodewords has run.
 */
package unnamed;

import java.util.Arrays;

public class DataMatrixPlacer {
    public final CharSequence codewords;
    public final int width;
    public final int height;
    /**
     * One byte per module in row-major order at row * width + col, where -1 means unset, 0 white
     * and 1 black.
     */
    public final byte[] matrix;

    public DataMatrixPlacer(CharSequence codewords, int width, int height) {
        this.codewords = codewords;
        this.width = width;
        this.height = height;
        this.matrix = new byte[width * height];
        // Starting every module at -1 lets isUnset tell the walk which modules a corner shape has
        // already filled.
        Arrays.fill(this.matrix, (byte)-1);
    }

    /**
     * The corner shapes each place the eight bits of one codeword along the bottom-left and
     * top-right edges, where the standard shape would run off the grid.
     */
    public final void placeCorner1(int codewordPosition) {
        this.placeBit(height - 1, 0, codewordPosition, 1);
        this.placeBit(height - 1, 1, codewordPosition, 2);
        this.placeBit(height - 1, 2, codewordPosition, 3);
        this.placeBit(0, width - 2, codewordPosition, 4);
        this.placeBit(0, width - 1, codewordPosition, 5);
        this.placeBit(1, width - 1, codewordPosition, 6);
        this.placeBit(2, width - 1, codewordPosition, 7);
        this.placeBit(3, width - 1, codewordPosition, 8);
    }

    public final void placeCorner2(int codewordPosition) {
        this.placeBit(height - 3, 0, codewordPosition, 1);
        this.placeBit(height - 2, 0, codewordPosition, 2);
        this.placeBit(height - 1, 0, codewordPosition, 3);
        this.placeBit(0, width - 4, codewordPosition, 4);
        this.placeBit(0, width - 3, codewordPosition, 5);
        this.placeBit(0, width - 2, codewordPosition, 6);
        this.placeBit(0, width - 1, codewordPosition, 7);
        this.placeBit(1, width - 1, codewordPosition, 8);
    }

    public final void placeCorner3(int codewordPosition) {
        this.placeBit(height - 3, 0, codewordPosition, 1);
        this.placeBit(height - 2, 0, codewordPosition, 2);
        this.placeBit(height - 1, 0, codewordPosition, 3);
        this.placeBit(0, width - 2, codewordPosition, 4);
        this.placeBit(0, width - 1, codewordPosition, 5);
        this.placeBit(1, width - 1, codewordPosition, 6);
        this.placeBit(2, width - 1, codewordPosition, 7);
        this.placeBit(3, width - 1, codewordPosition, 8);
    }

    public final void placeCorner4(int codewordPosition) {
        this.placeBit(height - 1, 0, codewordPosition, 1);
        this.placeBit(height - 1, width - 1, codewordPosition, 2);
        this.placeBit(0, width - 3, codewordPosition, 3);
        this.placeBit(0, width - 2, codewordPosition, 4);
        this.placeBit(0, width - 1, codewordPosition, 5);
        this.placeBit(1, width - 3, codewordPosition, 6);
        this.placeBit(1, width - 2, codewordPosition, 7);
        this.placeBit(1, width - 1, codewordPosition, 8);
    }

    /**
     * Takes (col, row), the reverse of the argument order in placeBit.
     */
    public final boolean isBlack(int col, int row) {
        return this.matrix[row * this.width + col] == 1;
    }

    public final boolean isUnset(int col, int row) {
        return this.matrix[row * this.width + col] < 0;
    }

    public final byte[] getMatrix() {
        return this.matrix;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * A mask of 1 selects the most significant bit (1 << 7) and 8 the least, so codeword 0x81
     * turns black only for masks 1 and 8. With height 10, row -1 wraps to 9 and col shifts by 4 -
     * 14 % 8 = -2.
     */
    public final void placeBit(int row, int col, int codewordPosition, int mask) {
        // Wrap positions that fall outside the symbol back into it
        if (row < 0) {
            row += this.height;
            col += 4 - (this.height + 4) % 8;
        }

        if (col < 0) {
            col += this.width;
            row += 4 - (this.width + 4) % 8;
        }

        // charAt throws if codewordPosition is past the end, so codewords must hold every codeword
        // the walk consumes.
        this.setBit(col, row, (this.codewords.charAt(codewordPosition) & 1 << 8 - mask) != 0);
    }

    public final void setBit(int col, int row, boolean bit) {
        this.matrix[row * this.width + col] = (byte)(bit ? 1 : 0);
    }

    /**
     * Places one codeword in the standard eight-module shape whose last bit lands at (row, col);
     * negative offsets are wrapped by placeBit.
     */
    public final void placeStandardModule(int row, int col, int codewordPosition) {
        this.placeBit(row - 2, col - 2, codewordPosition, 1);
        this.placeBit(row - 2, col - 1, codewordPosition, 2);
        this.placeBit(row - 1, col - 2, codewordPosition, 3);
        this.placeBit(row - 1, col - 1, codewordPosition, 4);
        this.placeBit(row - 1, col, codewordPosition, 5);
        this.placeBit(row, col - 2, codewordPosition, 6);
        this.placeBit(row, col - 1, codewordPosition, 7);
        this.placeBit(row, col, codewordPosition, 8);
    }

    public final void placeCodewords() {
        // Index of the next codeword; each shape that gets placed consumes one.
        int chr = 0;
        int row = 4;
        int col = 0;

        do {
            if (row == height && col == 0) {
                this.placeCorner1(chr);
                ++chr;
            }

            // width % 4 != 0 and width % 8 == 4 exclude each other, so at most one of these two
            // corners fires.
            if (row == height - 2 && col == 0 && width % 4 != 0) {
                this.placeCorner2(chr);
                ++chr;
            }

            if (row == height - 2 && col == 0 && width % 8 == 4) {
                this.placeCorner3(chr);
                ++chr;
            }

            if (row == height + 4 && col == 2 && width % 8 == 0) {
                this.placeCorner4(chr);
                ++chr;
            }

            // Sweep diagonally up and to the right
            do {
                // Skips start points below the grid or left of it, and positions a corner shape
                // has already filled.
                if (row < height && col >= 0 && this.isUnset(col, row)) {
                    this.placeStandardModule(row, col, chr);
                    ++chr;
                }

                row -= 2;
                col += 2;
            } while(row >= 0 && col < width);

            // Moves from the end of the upward diagonal to the start of the next downward one.
            ++row;
            col += 3;

            // Sweep diagonally down and to the left
            do {
                if (row >= 0 && col < width && this.isUnset(col, row)) {
                    this.placeStandardModule(row, col, chr);
                    ++chr;
                }

                row += 2;
                col -= 2;
            } while(row < height && col >= 0);

            // Moves to the start of the next upward diagonal; the outer loop ends once both row
            // and col have passed the grid.
            row += 3;
            ++col;
        } while (row < height || col < width);

        // If the walk left the lower-right module unfilled, two fixed black modules are set there.
        if (this.isUnset(width - 1, height - 1)) {
            this.setBit(width - 1, height - 1, true);
            this.setBit(width - 2, height - 2, true);
        }

    }
}
