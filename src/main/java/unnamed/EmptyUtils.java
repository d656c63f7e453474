/*
 * Holds a single static method that does nothing.
 */
package unnamed;

final public class EmptyUtils {

    public static void noOp() {
    }
}
