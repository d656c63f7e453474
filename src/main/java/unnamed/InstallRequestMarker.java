package unnamed;

/**
 * Tag type of SplitInstallRequest's builder-only constructor; never made.
 */
public final class InstallRequestMarker {
    private InstallRequestMarker() {
    }
}
