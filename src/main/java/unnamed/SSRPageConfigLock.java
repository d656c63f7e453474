package unnamed;

/**
 * The lock the server-rendered page list configs are created under.
 */
public final class SSRPageConfigLock {
    private SSRPageConfigLock() {
    }
}
