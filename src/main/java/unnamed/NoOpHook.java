/*
 * Hook whose static invoke does nothing, so a call to it has no effect.
 */
package unnamed;

public final class NoOpHook {
    public static void invoke() {}
}
