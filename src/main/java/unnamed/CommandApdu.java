package unnamed;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * A class that represents a command APDU.
 *
 */
public class CommandApdu {
    public final byte cla;
    public final byte ins;
    public final byte p1;
    public final byte p2;
    public final byte[] data;
    /**
     * Le is not range-checked. Constructors without an le argument use 0.
     */
    public final int le;

    /**
     * Constructs a {@code CommandApdu} with a specified CLA, INS, P1, P2, data
     * and Ne values.
     *
     * @param cla The CLA value
     * @param ins The INS value
     * @param p1  The P1 value
     * @param p2  The P2 value
     * @param data The data. May be {@code null} in which case an
     *             empty array will be used.
     * @param le  The Le value
     */
    public CommandApdu(byte cla, byte ins, byte p1, byte p2, @Nullable byte[] data, int le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        // A null data argument becomes an empty array. A non-null array is stored as given, while
        // getData hands out copies.
        this.data = data != null ? data : new byte[0];
        this.le = le;
    }

    /**
     * Accepts -128..255, so both signed and unsigned forms pass. For example, 200 becomes (byte)
     * -56, while 256 or -129 throws.
     */
    public static byte checkByte(int value, String valueName) {
        if (value > 255 || value < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("Invalid value for " + valueName + ", must fit in a byte");
        }
        return (byte) value;
    }

    /**
     * Returns the CLA value
     * @return the CLA value
     */
    public byte getCla() {
        return cla;
    }

    /**
     * Returns a copy of the data
     * @return a copy of the data
     */
    public byte[] getData() {
        return Arrays.copyOf(data, data.length);
    }

    /**
     * Returns the INS value
     * @return the INS value
     */
    public byte getIns() {
        return ins;
    }

    /**
     * Returns the Le value
     * @return the Le value
     */
    public int getLe() {
        return le;
    }

    /**
     * Returns the P1 value
     * @return the P1 value
     */
    public byte getP1() {
        return p1;
    }

    /**
     * Returns the P2 value
     * @return the P2 value
     */
    public byte getP2() {
        return p2;
    }

    /**
     * Constructs a {@code CommandApdu} with a specified CLA, INS, P1, P2 and data values
     * but with an Ne value equal to 0.
     *
     * @param cla The CLA value
     * @param ins The INS value
     * @param p1  The P1 value
     * @param p2  The P2 value
     * @param data The data. May be {@code null} in which case an
     *             empty array will be used.
     */
    public CommandApdu(byte cla, byte ins, byte p1, byte p2, @Nullable byte[] data) {
        this(cla, ins, p1, p2, data, 0);
    }

    /**
     * Constructs a {@code CommandApdu} with a specified CLA, INS, P1, P2, data
     * and Ne values.
     *
     * @param cla The CLA value
     * @param ins The INS value
     * @param p1  The P1 value
     * @param p2  The P2 value
     * @param data The data. May be {@code null} in which case an
     *             empty array will be used.
     * @param le  The Le value
     * @throws IllegalArgumentException If any of cla, ins, p1 or p2, values do not fit
     *                                  within one byte.
     */
    public CommandApdu(int cla, int ins, int p1, int p2, @Nullable byte[] data, int le) {
        // The checks run in order CLA, INS, P1, P2, so the message names the first value that is
        // out of range.
        this(checkByte(cla, "CLA"), checkByte(ins, "INS"), checkByte(p1, "P1"),
                checkByte(p2, "P2"), data, le);
    }

    /**
     * Constructs a {@code CommandApdu} with a specified CLA, INS, P1, P2 and data values
     * but with an Ne value equal to 0.
     *
     * @param cla The CLA value
     * @param ins The INS value
     * @param p1  The P1 value
     * @param p2  The P2 value
     * @param data The data. May be {@code null} in which case an
     *             empty array will be used.
     * @throws IllegalArgumentException If any of cla, ins, p1 or p2 values do not fit
     *                                  within one byte
     */
    public CommandApdu(int cla, int ins, int p1, int p2, @Nullable byte[] data) {
        this(cla, ins, p1, p2, data, 0);
    }
}
