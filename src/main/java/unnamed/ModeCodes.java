/*
 * Three consecutive integer mode codes, 30 through 32.
 */
package unnamed;

public class ModeCodes {

    public static final int MODE_FIRST = 30;

    public static final int MODE_SECOND = 31;

    public static final int MODE_THIRD = 32;

}
