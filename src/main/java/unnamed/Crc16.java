/*
 * Computes a reflected CRC-16 with polynomial 0x8408 and start value 0xFFFF over the first count
 * bytes, and verify compares the result with EXPECTED_CRC.
 */
package unnamed;

/**
 * Checks correctness of a CRC-16
 */
public class Crc16 {
    public static final short EXPECTED_CRC = -3912;

    public Crc16() {
        throw new IllegalStateException(); // Suppress default constructor for noninstantiability
    }

    public static short computeCrc16(byte[] bytes, int con) {
        int crc = 0xFFFF;

        for (int i = 0; i < con; i++) {
            byte b = bytes[i];
            crc = crc ^ (b & 0xFF);
            for (int j = 0; j < 8; j++) {
                // Shift right and XOR when the dropped bit was 1; for byte 0x00 the first step
                // turns 0xFFFF into 0x7FFF ^ 0x8408 = 0xFBF7.
                int a = crc & 0x01;
                crc = crc >> 1;
                if (a == 1)
                    crc = crc ^ 0x8408;
            }
        }
        return (short) (crc & 0xFFFF);
    }

    public static boolean verify(byte[] bytes, int count) {
        return computeCrc16(bytes, count) == EXPECTED_CRC;
    }
}
