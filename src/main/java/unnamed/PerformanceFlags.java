/*
 * Holds long constants that each have a single bit set (2 through 1024, with no 1 or 64), so they
 * can be combined with bitwise OR and tested with AND.
 */
package unnamed;

public class PerformanceFlags {

    public static final long FLAG_2 = 0x0002;
    public static final long FLAG_4 = 0x0004;
    public static final long FLAG_8 = 0x0008;
    public static final long FLAG_16 = 0x0010;
    public static final long FLAG_32 = 0x0020;
    public static final long FLAG_128 = 0x0080;
    public static final long FLAG_256 = 0x0100;
    public static final long FLAG_512 = 0x0200;
    public static final long FLAG_1024 = 0x0400;

}
