/*
 * Holds one process-wide boolean, false until set, through static accessors.
 */
package unnamed;

public class FlagHolder {

    private static boolean flag = false;

    public static boolean isFlag() {
        return flag;
    }

    public static void setFlag(boolean flag) {
        FlagHolder.flag = flag;
    }
}
