package unnamed;

/**
 * Tag type of SplitInstallRequest.Builder's internal constructor; never made.
 */
public final class InstallBuilderMarker {
    private InstallBuilderMarker() {
    }
}
